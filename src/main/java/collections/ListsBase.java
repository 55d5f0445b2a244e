package collections;

/**
 * Base of MutableListsKt; holds no members of its own.
 */
public class ListsBase {}
