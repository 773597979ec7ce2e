package unnamed;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;

/** Ends a run that is still open when the time is up. */
public final class TimeoutTask implements Runnable {

    private final PowerAccessibilityService service;

    public TimeoutTask(PowerAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ScanSession session = service.session;
        if (session != null) service.reportFallback(session, "timeout");
    }
}
