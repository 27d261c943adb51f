// Stand-in for the support library's ArraySet (no registry serves that library): a set kept in
// insertion order.
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * The library's ArraySet iterates in hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
