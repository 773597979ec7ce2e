/*
 * Supplies a new CaptureController, whose stop() clears the held screen-capture grant, each time
 * get() is called.
 */
package unnamed;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;

import java.util.function.Supplier;

/** Makes the service's CaptureController. */
public final class CaptureControllerFactory implements Supplier<CaptureController> {

    public CaptureControllerFactory(PowerAccessibilityService service) {}

    @Override
    public CaptureController get() {
        return new CaptureController();
    }
}
