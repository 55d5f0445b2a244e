/*
 * Adds no members; all of its behaviour comes from CollectionsBase.
 */
package collections;

public class CollectionsUtil extends CollectionsBase {}
