package androidx.appcompat.widget;

import android.graphics.Typeface;

/**
 * Stand-in for a library class: a text view's font state.
 */
public class k_2 {
   // k: a font load is pending; j: the loaded typeface; i: the style to apply it with.
   public boolean k;
   public Typeface j;
   public int i;
}
