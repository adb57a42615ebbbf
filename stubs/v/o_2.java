package v;

/**
 * Stand-in for a library class: a notification person (element type of j_2.c only).
 */
public class o_2 {
}
