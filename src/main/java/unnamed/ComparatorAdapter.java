package unnamed;

import java.util.Comparator;

/** Sorts an Object[] with a typed comparator. */
public final class ComparatorAdapter implements Comparator<Object> {

    private final Comparator comparator;

    public ComparatorAdapter(Comparator comparator) {
        this.comparator = comparator;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object a, Object b) {
        return comparator.compare(a, b);
    }
}
