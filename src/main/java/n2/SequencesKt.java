/*
 * Copies every element of a Kotlin sequence into a list, then returns a list whose kind depends on
 * how many elements there were.
 */
package n2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

public final class SequencesKt extends a2.SequencesKtBase {
    /**
     * An empty source gives the shared EmptyList.INSTANCE, one element gives a singleton list, and
     * more give the ArrayList itself.
     */
    public static final List toList(Sequence source) {
        // The sequence is drained in full before the count is known, so an endless sequence never
        // returns.
        ArrayList arrayList = new ArrayList();
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            arrayList.add(iterator.next());
        }
        int size = arrayList.size();
        if (size != 0) {
            if (size != 1) {
                return arrayList;
            }
            List singletonList = Collections.singletonList(arrayList.get(0));
            // Kotlin's check throws, naming this expression, if it is given null.
            Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(element)");
            return singletonList;
        }
        return EmptyList.INSTANCE;
    }
}
