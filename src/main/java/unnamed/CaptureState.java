package unnamed;

import android.content.Intent;

/** The screen-capture grant: the consent's result code and data. */
public final class CaptureState {

    public static final CaptureState INSTANCE = new CaptureState();

    public volatile int resultCode;
    public volatile Intent data;

    public boolean isReady() {
        return data != null;
    }
}
