/*
 * Lets the user start an airplane-mode or do-not-disturb run in the accessibility service, or open
 * screen-capture consent. If no service is connected, the pick is stored as the service's grant
 * callback and accessibility settings are opened. Otherwise the run resets the service state, sets
 * a new ScanSession, opens the power dialog, and posts a scan and a timeout on the service's main
 * handler.
 */
package com.mibetec.powerbutton;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;
import com.mibetec.powerbutton.capture.CaptureGrantActivity;

import unnamed.PowerAction;
import unnamed.ScanSession;

/** Picks the power-menu action for the service to press. */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.airplane_mode).setOnClickListener(v -> run(PowerAction.AIRPLANE_MODE));
        findViewById(R.id.do_not_disturb).setOnClickListener(v -> run(PowerAction.DO_NOT_DISTURB));
        findViewById(R.id.screen_capture).setOnClickListener(
                v -> startActivity(new Intent(this, CaptureGrantActivity.class)));
        // The fallback notification needs this from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    private void run(PowerAction action) {
        PowerAccessibilityService service = PowerAccessibilityService.instance;
        // A null instance means the service is not connected yet, so nothing can be pressed.
        if (service == null) {
            // Runs when the user switches the service on.
            PowerAccessibilityService.grantCallback = () -> run(action);
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return;
        }
        service.resetState();
        service.session = new ScanSession(action);
        service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
        // The scan waits 500 ms for the dialog to appear. The timeout reports a fallback after 5 s
        // if the run is still open.
        service.mainHandler.postDelayed(service.scanTask, 500L);
        service.mainHandler.postDelayed(service.timeoutTask, 5000L);
    }
}
