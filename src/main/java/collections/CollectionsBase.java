package collections;

/**
 * Base of CollectionsUtil; holds no members of its own.
 */
public class CollectionsBase {}
