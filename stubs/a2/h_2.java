package a2;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a library class: c is the shared empty list.
 */
public final class h_2 {
    public static final List c = Collections.emptyList();
}
