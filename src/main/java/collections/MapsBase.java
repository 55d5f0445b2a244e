package collections;

/**
 * Base of PairMapsKt; holds no members of its own.
 */
public class MapsBase {}
