package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/** One run: the action and the texts seen while scanning for its button. */
public final class ScanSession {

    public final PowerAction action;
    public final Set<String> nodeTexts = new LinkedHashSet<>();
    public final Set<String> ocrTexts = new LinkedHashSet<>();

    public ScanSession(PowerAction action) {
        this.action = action;
    }
}
