/*
 * Requests screen-capture consent. On approval it stores the result in CaptureState and records
 * that capture is wanted. It finishes whatever the answer.
 */
package com.mibetec.powerbutton.capture;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import unnamed.CaptureState;

/** Asks for screen-capture consent and holds the grant; shows nothing of its own. */
public final class CaptureGrantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks only on a fresh start, so a recreated activity does not ask a second time.
        if (savedInstanceState == null) {
            startActivityForResult(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            CaptureState.INSTANCE.resultCode = resultCode;
            CaptureState.INSTANCE.data = data;
            // The flag lets later connects below API 30 ask again once the grant is gone.
            getSharedPreferences("capture", MODE_PRIVATE).edit().putBoolean("wanted", true).apply();
        }
        finish();
    }
}
