package v;

/**
 * Stand-in for a library class: a notification action (element type of j_2.b and j_2.d only).
 */
public class g_2 {
}
