package app.data;

import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.k_2$a;

import java.lang.ref.Reference;

import fonts.FontHost;
import support.text.TextViewHolder;

public final class TypefaceUpdater implements Runnable {
   public final FontResultCallback target;
   public final Typeface typeface;

   public TypefaceUpdater(FontResultCallback callback, Typeface typeface) {
      this.target = callback;
      this.typeface = typeface;
   }

   @Override
   public final void run() {
      FontResultCallback callback = this.target;
      Typeface typeface = this.typeface;
      // The target must be a FontHost.FontHostEntry and the holder a k_2$a, or the casts throw.
      TextViewHolder holder = ((FontHost.FontHostEntry) callback).textHolder;
      if (holder != null) {
         k_2$a textCallback = (k_2$a) holder;
         androidx.appcompat.widget.k_2 helper = textCallback.this$0;
         Reference ref = textCallback.val$a;
         // The typeface is stored and applied only when helper.k is set; a collected TextView just
         // gets nothing.
         if (helper.k) {
            helper.j = typeface;
            TextView tv = (TextView) ref.get();
            if (tv != null) {
               tv.setTypeface(typeface, helper.i);
            }
         }
      }

   }

}
