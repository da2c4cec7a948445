// Stand-in for the support.collection library's IntSparseMap (not served): a map keyed by int codes, kept in insertion
// order; here simply a LinkedHashMap.
package support.collection;

import java.util.LinkedHashMap;

public class IntSparseMap<K, V> extends LinkedHashMap<K, V> {
}
