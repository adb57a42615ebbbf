package androidx.appcompat.widget;

import android.graphics.Typeface;

/**
 * Stand-in for a library class: a text view's font state.
 */
public class TextHelper {
   public boolean asyncFontPending;
   public Typeface fontTypeface;
   // The style to apply the loaded typeface with.
   public int style;
}
