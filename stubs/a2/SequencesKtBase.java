package a2;

/**
 * Stand-in for a library class: superclass of n2.SequencesKt only.
 */
public class SequencesKtBase {
}
