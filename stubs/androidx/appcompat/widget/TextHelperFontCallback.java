package androidx.appcompat.widget;

import java.lang.ref.Reference;

import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * Stand-in for a library class: the font callback of a TextHelper for one TextView.
 */
public abstract class TextHelperFontCallback extends ResourcesCompat.FontCallback {
   public TextHelper textHelper;
   public Reference<TextView> textViewWeak;
}
