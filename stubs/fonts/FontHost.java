package fonts;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

/**
 * Stand-in for a library class: only holds FontHostEntry.
 */
public final class FontHost {
   // A font request callback with the font callback of the text view waiting for the font.
   public static class FontHostEntry extends FontsContractCompat.FontRequestCallback {
      public ResourcesCompat.FontCallback fontCallback;
   }
}
