/*
 * An ArrayList kept in ascending order by inserting each element added through add(T) at its
 * binary-search position.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Collections;

public class SortedList<T extends Comparable<T>> extends ArrayList<T> {

    @Override
    public boolean add(T pElement) {
        // A miss returns -(insertion point)-1, which ~ turns back into the index: in [1,3,5],
        // adding 4 gives -3, and ~(-3) is 2.
        int searchIdx = binarySearch(pElement);
        super.add(searchIdx < 0 ? ~searchIdx : searchIdx, pElement);
        return true;
    }

    @Override
    public void removeRange(int pInclusiveStart, int pExclusiveEnd) {
        super.removeRange(pInclusiveStart, pExclusiveEnd);
    }

    public int binarySearch(T pObject) {
        if (!isEmpty()) {
            // quick check
            int last = size() - 1;
            // For an element larger than the last one this returns -(size)-1, so add appends
            // without searching.
            if (get(last).compareTo(pObject) < 0) {
                return -(size()) - 1;
            }
        }
        return Collections.binarySearch(this, pObject);
    }

}
