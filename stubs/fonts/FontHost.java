package fonts;

import app.data.FontResultCallback;
import support.text.TextViewHolder;

/**
 * Stand-in for a library class: only holds FontHostEntry.
 */
public final class FontHost {
   // A font result target with the holder of the text view waiting for the font.
   public static class FontHostEntry implements FontResultCallback {
      public TextViewHolder textHolder;
   }
}
