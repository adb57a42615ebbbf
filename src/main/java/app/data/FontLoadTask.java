package app.data;

import fonts.FontHost;
import support.text.TextViewHolder;

public final class FontLoadTask implements Runnable {
   public final FontResultCallback target;

   public FontLoadTask(FontResultCallback callback, int anotherInt) {
      this.target = callback;
   }

   @Override
   public final void run() {
      // The target must be a FontHost.FontHostEntry, or this cast throws.
      TextViewHolder holder = ((FontHost.FontHostEntry) this.target).textHolder;
   }

}
