/*
 * Copies any collection into a new mutable ArrayList in iteration order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }
}
