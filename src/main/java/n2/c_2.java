package n2;

import a2.h_2;

import i2.e_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class c_2 extends a2.c_2 {
    /**
     * An empty source gives the shared h_2.c, one element gives a singleton list, and more give
     * the ArrayList itself.
     */
    public static final List P(b_2 source) {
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
            e_2.d(singletonList, "singletonList(element)");
            return singletonList;
        }
        return h_2.c;
    }
}
