package v;

import android.os.Bundle;

/**
 * Stand-in for a library class: a notification style linked to its j_2 builder (a); does
 * nothing unless overridden.
 */
public class k_2 {
    public j_2 a;

    // Applies the style to helper's builder before the build.
    public void b(l_2 helper) {
    }

    // Adds the style's extras to the built notification's extras.
    public void a(Bundle extras) {
    }
}
