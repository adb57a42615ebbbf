/*
 * Runnable that keeps a font request callback and, when run, reads that callback's fontCallback
 * field. The reason argument is not stored.
 */
package app.data;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import fonts.FontHost;

public final class FontLoadTask implements Runnable {
   public final FontsContractCompat.FontRequestCallback target;

   public FontLoadTask(FontsContractCompat.FontRequestCallback callback, int reason) {
      this.target = callback;
   }

   @Override
   public final void run() {
      // The target must be a FontHost.FontHostEntry, or this cast throws.
      ResourcesCompat.FontCallback fontCallback = ((FontHost.FontHostEntry) this.target).fontCallback;
   }

}
