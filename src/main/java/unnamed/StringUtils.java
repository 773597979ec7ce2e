/*
 * String helpers. Both comparisons in containsIgnoreCase lowercase with Locale.ROOT, so the result
 * does not depend on the device locale.
 */
package unnamed;

import java.util.Locale;

public final class StringUtils {

    public static CharSequence trim(String value) {
        return value.trim();
    }

    public static boolean containsIgnoreCase(String value, String part) {
        return value.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }
}
