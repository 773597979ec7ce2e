package unnamed;

public final class CaptureController {

    /** Ends capture by releasing the grant. */
    public void stop() {
        CaptureState.INSTANCE.data = null;
        CaptureState.INSTANCE.resultCode = 0;
    }
}
