package app.data;

/**
 * Stand-in for a library class: animation listener whose b() is the start and c() the end;
 * both do nothing unless overridden.
 */
public class n_2 {
   public void b() {
   }

   public void c() {
   }
}
