package n2;

import java.util.Iterator;

/**
 * Stand-in for a library type: a sequence of values read through iterator().
 */
public interface b_2<T> {
    Iterator<T> iterator();
}
