/*
 * Copies an array into an insertion-ordered set, keeping only the first of any duplicates.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sets {

    public static Set<String> of(String[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
