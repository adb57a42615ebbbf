package h0;

/**
 * Stand-in for a library type: listener of an animation set.
 */
public interface ViewPropertyAnimatorListener {
    void onAnimationStart();

    void onAnimationEnd();
}
