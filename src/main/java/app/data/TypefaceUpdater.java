package app.data;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.TextHelperFontCallback;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import java.lang.ref.Reference;

import fonts.FontHost;

public final class TypefaceUpdater implements Runnable {
   public final FontsContractCompat.FontRequestCallback target;
   public final Typeface typeface;

   public TypefaceUpdater(FontsContractCompat.FontRequestCallback callback, Typeface typeface) {
      this.target = callback;
      this.typeface = typeface;
   }

   @Override
   public final void run() {
      FontsContractCompat.FontRequestCallback callback = this.target;
      Typeface typeface = this.typeface;
      // The target must be a FontHost.FontHostEntry and its font callback a TextHelperFontCallback,
      // or the casts throw.
      ResourcesCompat.FontCallback fontCallback = ((FontHost.FontHostEntry) callback).fontCallback;
      if (fontCallback != null) {
         TextHelperFontCallback textCallback = (TextHelperFontCallback) fontCallback;
         androidx.appcompat.widget.TextHelper helper = textCallback.textHelper;
         Reference ref = textCallback.textViewWeak;
         // The typeface is stored and applied only when helper.asyncFontPending is set; a collected
         // TextView just gets nothing.
         if (helper.asyncFontPending) {
            helper.fontTypeface = typeface;
            TextView tv = (TextView) ref.get();
            if (tv != null) {
               tv.setTypeface(typeface, helper.style);
            }
         }
      }

   }

}
