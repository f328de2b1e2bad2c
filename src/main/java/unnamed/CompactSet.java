/*
 * Membership is a linear scan of the list, so add, contains and remove cost O(n), and iteration
 * follows insertion order.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set kept in one array list: small and cheap for the few elements it is meant to hold.
 */
public class CompactSet<E> extends AbstractSet<E> {
    private final ArrayList<E> elements = new ArrayList<>(4);

    @Override
    public boolean add(E element) {
        // Elements equal by equals are refused, which keeps the list a set; null is accepted once,
        // since ArrayList.contains matches null.
        if (elements.contains(element))
            return false;
        return elements.add(element);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
