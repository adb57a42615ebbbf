package h0;

/**
 * Stand-in for a library type: listener of an animation set; b() on start, c() on end.
 */
public interface y_2 {
    void b();

    void c();
}
