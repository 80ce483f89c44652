/*
 * Stand-in for the support library's android.support.v4.util.ArraySet:
 * support-v4 r7 lacks it. A Set handed on to the platform's android.util.ArraySet.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {

  /**
   * Needs API 23, unlike the support ArraySet.
   */
  private final android.util.ArraySet<E> set = new android.util.ArraySet<E>();

  @Override
  public boolean add(E element) {
    return set.add(element);
  }

  @Override
  public boolean remove(Object element) {
    return set.remove(element);
  }

  @Override
  public boolean contains(Object element) {
    return set.contains(element);
  }

  @Override
  public Iterator<E> iterator() {
    return set.iterator();
  }

  @Override
  public int size() {
    return set.size();
  }
}
