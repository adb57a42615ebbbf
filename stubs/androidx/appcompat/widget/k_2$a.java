package androidx.appcompat.widget;

import java.lang.ref.Reference;

import android.widget.TextView;

import support.text.TextViewHolder;

/**
 * Stand-in for a library class: the font callback of k_2 for one TextView.
 */
public class k_2$a implements TextViewHolder {
   public k_2 this$0;
   public Reference<TextView> val$a;
}
