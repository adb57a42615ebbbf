package app.data;

/**
 * Stand-in for a library class: animation listener whose methods do nothing unless
 * overridden.
 */
public class ViewPropertyAnimatorListenerAdapter {
   public void onAnimationStart() {
   }

   public void onAnimationEnd() {
   }
}
