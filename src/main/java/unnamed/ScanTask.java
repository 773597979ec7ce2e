package unnamed;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;

import java.util.List;

/** Scans the windows in place of accessibility events: taps the best match once, or looks again. */
public final class ScanTask implements Runnable {

    private final PowerAccessibilityService service;

    public ScanTask(PowerAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ScanSession session = service.session;
        if (session == null) return;
        List<Candidate> candidates = service.collectCandidates(session);
        if (candidates.isEmpty()) {
            service.mainHandler.postDelayed(this, 300L);
            return;
        }
        service.tapCenter(candidates.get(0).bounds);
        service.resetState();
    }
}
