/*
 * Runs one end-to-end pick as a console demo. Labels and the action come from system properties,
 * and the labels become the buttons of a hand-built system-UI window. The chosen MainActivity
 * button is then clicked with six seconds of looper time. It prints the global actions and each
 * tap with the label under it. When a fallback toast appeared, it also prints the toast, the
 * notifications and the saved report.
 */
package com.mibetec.powerbutton;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.RectF;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.BackgroundExecutors;
import unnamed.FallbackReporter;

/** The start (see README.md): Robolectric hosts the app, a stand-in window plays the power menu. */
@RunWith(RobolectricTestRunner.class)
public final class StartExample {

    @Test
    public void run() throws Exception {
        // Comma-separated button labels, so -Dlabels=a,b gives two buttons.
        String[] labels = System.getProperty("labels", "").split(",");
        PowerAccessibilityService service = PowerButtonTest.connect();
        PowerButtonTest.showPowerMenu(service, labels);
        // Any action value other than AIRPLANE_MODE picks do not disturb.
        boolean airplane = System.getProperty("action", "AIRPLANE_MODE").equals("AIRPLANE_MODE");
        PowerButtonTest.pick(airplane ? R.id.airplane_mode : R.id.do_not_disturb, 6);

        System.out.println("global actions (6 = power dialog): " + shadowOf(service).getGlobalActionsPerformed());
        // A tap at y = 95 maps back through (95 - 10) / 60 = 1 by integer division, which is the
        // second label.
        for (RectF tap : PowerButtonTest.taps(service)) {
            // The stand-in's buttons are 50 px high, one every 60 px from y = 10.
            System.out.println("tap at (" + tap.left + ", " + tap.top + ") on " + labels[(int) (tap.top - 10) / 60]);
        }
        // No toast means no fallback was reported, so there is nothing more to print.
        if (ShadowToast.getLatestToast() == null) return;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Waits for the background report write before reading the file.
        BackgroundExecutors.IO.submit(() -> {}).get();
        System.out.println("saved report: " + Files.readString(new File(app.getFilesDir(), FallbackReporter.FILE).toPath()));
    }
}
