package a2;

/**
 * Stand-in for a library class: superclass of n2.c_2 only.
 */
public class c_2 {
}
