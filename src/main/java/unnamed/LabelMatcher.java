/*
 * Checks whether a node's text names the button of the given action.
 */
package unnamed;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;

import java.util.Locale;

public final class LabelMatcher {

    public static boolean matches(PowerAction action, CharSequence text) {
        if (text == null) return false;
        // Lowercases with the root locale and drops all whitespace, so "AIRPLANE  mode" becomes
        // "airplanemode" before the exact set lookup. Null text never matches.
        String key = text.toString().toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        return (action == PowerAction.AIRPLANE_MODE
                ? PowerAccessibilityService.AIRPLANE_MODE_LABELS
                : PowerAccessibilityService.DO_NOT_DISTURB_LABELS).contains(key);
    }
}
