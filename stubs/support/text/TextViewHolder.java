package support.text;

/**
 * Stand-in for a library type: a font callback for a text view (see androidx.appcompat.widget.k_2$a).
 */
public interface TextViewHolder {
}
