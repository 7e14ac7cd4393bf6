/*
 * Stand-in for the Processing core's IntList, written for Kategorix from its callers: not the
 * real library. A growable list of ints with only the members the sketch uses.
 */
package processing.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class IntList implements Iterable<Integer> {

    private final ArrayList<Integer> values = new ArrayList<Integer>();

    public IntList() {
    }

    public IntList(int... items) {
        for (int item : items) {
            values.add(item);
        }
    }

    public int size() {
        return values.size();
    }

    public void append(int value) {
        values.add(value);
    }

    public boolean hasValue(int value) {
        return values.contains(value);
    }

    /**
     * A copy of the values, in the list's order.
     */
    public int[] array() {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Puts the values in a random order, every value kept.
     */
    public void shuffle() {
        Collections.shuffle(values);
    }

    @Override
    public Iterator<Integer> iterator() {
        return values.iterator();
    }
}
