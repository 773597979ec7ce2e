package unnamed;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;

/** Drops a callback still waiting, so it cannot run on a later connection. */
public final class ServiceCleanupTask implements Runnable {

    @Override
    public void run() {
        PowerAccessibilityService.grantCallback = null;
    }
}
