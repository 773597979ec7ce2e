/*
 * Robolectric tests drive the whole flow through MainActivity's buttons and a connected
 * PowerAccessibilityService. A hand-built system-UI window plays the power menu. Helpers build
 * nodes and windows, read dispatched taps back as points, and advance the main looper so the
 * delayed scan and timeout fire. The tests cover a successful tap and the timeout fallback with
 * its toast, notification and saved report. They also cover a pick made while the service is off,
 * the capture grant, connect and disconnect, and the candidate rules.
 */
package com.mibetec.powerbutton;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.view.accessibility.AccessibilityWindowInfo.TYPE_SYSTEM;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.mibetec.powerbutton.accessibility.PowerAccessibilityService;
import com.mibetec.powerbutton.capture.CaptureGrantActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BackgroundExecutors;
import unnamed.Candidate;
import unnamed.CaptureState;
import unnamed.FallbackReporter;
import unnamed.PowerAction;
import unnamed.ScanSession;

@RunWith(RobolectricTestRunner.class)
public final class PowerButtonTest {

    /**
     * Package given to built nodes, so their windows count as system UI and are not dropped by the
     * package checks shown in scanRules.
     */
    static final String UI = "com.android.systemui";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static state outlives each test in the same JVM. So the service instance, any pending grant
     * callback and the held capture grant are cleared first.
     */
    @Before
    public void reset() {
        PowerAccessibilityService.instance = null;
        PowerAccessibilityService.grantCallback = null;
        CaptureState.INSTANCE.data = null;
    }

    /**
     * Creates the service and calls onServiceConnected directly, as an accessibility connection
     * would. Each call yields a new connected service.
     */
    static PowerAccessibilityService connect() {
        PowerAccessibilityService service = Robolectric.setupService(PowerAccessibilityService.class);
        service.onServiceConnected();
        return service;
    }

    /**
     * Builds a visible node whose left edge is always 10. For example, node(UI, "x", true, 70,
     * 310, 120) spans (10, 70) to (310, 120).
     */
    static AccessibilityNodeInfo node(String pkg, String text, boolean clickable, int top, int right, int bottom) {
        AccessibilityNodeInfo node = new AccessibilityNodeInfo();
        node.setPackageName(pkg);
        node.setText(text);
        node.setClickable(clickable);
        node.setVisibleToUser(true);
        node.setBoundsInScreen(new Rect(10, top, right, bottom));
        return node;
    }

    /**
     * Replaces the service's window list with exactly this one window, so each call hides whatever
     * was shown before.
     */
    static void showWindow(PowerAccessibilityService service, int type, AccessibilityNodeInfo root) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(type);
        shadowOf(window).setRoot(root);
        shadowOf(service).setWindows(List.of(window));
    }

    /** The power menu's stand-in: a system UI window with a clickable button a label, one under another. */
    static void showPowerMenu(PowerAccessibilityService service, String... labels) {
        // The root has no text and is not clickable. Its 470 px height holds up to seven buttons.
        AccessibilityNodeInfo root = node(UI, null, false, 0, 320, 470);
        for (int i = 0; i < labels.length; i++) {
            // Button i spans y from 10 + 60i to 60 + 60i, so its center is (160, 35 + 60i). For i
            // = 1 that is (160, 95).
            shadowOf(root).addChild(node(UI, labels[i], true, 10 + 60 * i, 310, 60 + 60 * i));
        }
        showWindow(service, TYPE_SYSTEM, root);
    }

    /**
     * Reads the first stroke of each dispatched gesture back as its path bounds. A tap yields a
     * zero-size RectF at the tapped point, as the first test expects.
     */
    static List<RectF> taps(PowerAccessibilityService service) {
        List<RectF> taps = new ArrayList<>();
        for (var dispatch : shadowOf(service).getGesturesDispatched()) {
            RectF point = new RectF();
            dispatch.description().getStroke(0).getPath().computeBounds(point, true);
            taps.add(point);
        }
        return taps;
    }

    /**
     * Opens a fresh MainActivity, clicks the button, then runs the main looper for the given
     * seconds. Six seconds lets the 500 ms scan, its 300 ms retries and the 5 s timeout all run.
     * Zero seconds runs only what is due at once.
     */
    static void pick(int buttonId, int seconds) {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Only the second label matches airplane mode, so exactly one tap lands at (160, 95). The
     * session is then cleared, and no fallback toast appears even past the 5 s mark.
     */
    @Test
    public void pickTapsTheActionsButtonOnceAndEndsTheRun() {
        PowerAccessibilityService service = connect();
        showPowerMenu(service, "전원 끄기", "비행기 탑승 모드", "Do not disturb");
        pick(R.id.airplane_mode, 6);
        assertEquals(List.of(GLOBAL_ACTION_POWER_DIALOG), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(List.of(new RectF(160, 95, 160, 95)), taps(service));
        assertNull(service.session);
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * No label matches do not disturb, so the scan retries without tapping until the timeout ends
     * the run with a fallback.
     */
    @Test
    public void timeoutTellsTheUserAndSavesTheReport() throws Exception {
        PowerAccessibilityService service = connect();
        showPowerMenu(service, "전원 끄기", "다시 시작");
        pick(R.id.do_not_disturb, 6);
        assertTrue(taps(service).isEmpty());
        assertNull(service.session);
        assertEquals(app.getString(R.string.toast_press_manually), ShadowToast.getTextOfLatestToast());
        String text = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)
                .extras.getString("android.text");
        // The notification text starts with the action name and the reason and lists the texts
        // seen, here including the second button's.
        assertTrue(text, text.startsWith("DO_NOT_DISTURB 자동 실패(timeout)") && text.contains("다시 시작"));
        // IO runs one task at a time in order, so waiting for an empty task also waits for any
        // report write queued before it.
        BackgroundExecutors.IO.submit(() -> {}).get();
        List<String> lines = Files.readAllLines(new File(app.getFilesDir(), FallbackReporter.FILE).toPath());
        assertEquals(1, lines.size());
        // Exactly one JSON line holds the button texts in the order the scan met them.
        assertTrue(lines.get(0), lines.get(0).contains("\"buttonTexts\":[\"전원 끄기\",\"다시 시작\"]"));
    }

    /**
     * With no service connected, picking opens accessibility settings and stores the run for the
     * next connection.
     */
    @Test
    public void pickWhileOffRunsOnConnectUnlessDisconnectedFirst() {
        pick(R.id.airplane_mode, 0);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        PowerAccessibilityService service = Robolectric.setupService(PowerAccessibilityService.class);
        showPowerMenu(service, "비행기 모드");
        // Connecting runs the stored pick. Idling one second lets its 500 ms scan tap the single
        // matching button.
        service.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(GLOBAL_ACTION_POWER_DIALOG), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(1, taps(service).size());

        // After unbind, a new pick again only stores a callback. Unbinding another,
        // never-connected instance drops it, so the fresh connect below performs no global action.
        service.onUnbind(new Intent());
        pick(R.id.airplane_mode, 0);
        Robolectric.buildService(PowerAccessibilityService.class).create().get().onUnbind(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(connect()).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void captureGrantIsAskedHeldAndReleased() {
        // The capture button starts CaptureGrantActivity, whose intent is reused for both
        // activities below.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.screen_capture).performClick();
        Intent grant = shadowOf(main).getNextStartedActivity();

        Activity activity = Robolectric.buildActivity(CaptureGrantActivity.class, grant).setup().get();
        // The consent request sent by the first activity is reused to deliver both results.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertFalse(CaptureState.INSTANCE.isReady());
        assertTrue(activity.isFinishing());

        // A second activity is built because the first has finished. Its accepted result makes the
        // grant ready.
        activity = Robolectric.buildActivity(CaptureGrantActivity.class, grant).setup().get();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertTrue(CaptureState.INSTANCE.isReady());
        shadowOf(app).clearNextStartedActivities();

        // Below API 30 a connect with capture wanted asks again, only while no grant is held.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to Q, below API 30, and restored in finally so later tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            // With a grant held, connecting asks nothing, and unbinding releases the grant.
            connect().onUnbind(new Intent());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(CaptureState.INSTANCE.isReady());
            // Capture is still wanted but no grant is held, so connecting starts
            // CaptureGrantActivity again.
            connect();
            assertEquals(grant.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void connectAndDisconnectKeepTheServiceStateRight() {
        // A resolvable home activity lets the service record the launcher package that scans must
        // skip.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // The second connect replaces the first as instance, and destroying the older service
        // leaves the newer one in place.
        PowerAccessibilityService old = connect();
        PowerAccessibilityService service = connect();
        assertEquals("com.example.launcher", service.launcherPackage);
        old.onDestroy();
        assertSame(service, PowerAccessibilityService.instance);

        showPowerMenu(service, "비행기 모드");
        // Unbinding right after a pick, before the 500 ms scan, clears the instance. Six seconds
        // later nothing was tapped and no fallback toast appeared.
        pick(R.id.airplane_mode, 0);
        service.onUnbind(new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(PowerAccessibilityService.instance);
        assertTrue(taps(service).isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void scanRules() {
        PowerAccessibilityService service = connect();
        service.launcherPackage = "com.example.launcher";
        ScanSession airplane = new ScanSession(PowerAction.AIRPLANE_MODE);
        // A text match on a clickable node beats a description match; one candidate per bounds.
        AccessibilityNodeInfo root = node(UI, null, false, 0, 320, 470);
        AccessibilityNodeInfo described = node(UI, null, true, 0, 100, 40);
        described.setContentDescription("Airplane mode");
        shadowOf(root).addChild(described);
        // Double spaces and upper case still match, since matching drops whitespace and lowercases
        // first. This node and the next share bounds.
        shadowOf(root).addChild(node(UI, "AIRPLANE  mode", true, 100, 100, 140));
        // A second, non-clickable match at the same bounds adds no candidate, so two remain in
        // total.
        shadowOf(root).addChild(node(UI, "비행기 모드", false, 100, 100, 140));
        showWindow(service, TYPE_SYSTEM, root);
        List<Candidate> found = service.collectCandidates(airplane);
        assertEquals(2, found.size());
        // Results are sorted best first, so index 0 is the clickable text match with score 6.
        assertEquals(6, found.get(0).score);

        // A label climbs to its clickable parent, unless that parent is huge.
        for (int size : new int[]{150, 300}) {
            // The label sits inside a clickable parent of size 150 or 300, starting at x = 10. At
            // 150 the parent's bounds are tapped; at 300 the label's own bounds are.
            AccessibilityNodeInfo parent = node(UI, null, true, 0, size, size);
            shadowOf(parent).addChild(node(UI, "방해금지모드", false, 10, 60, 30));
            showWindow(service, TYPE_SYSTEM, parent);
            Rect tapped = service.collectCandidates(new ScanSession(PowerAction.DO_NOT_DISTURB)).get(0).bounds;
            assertEquals(size == 150 ? new Rect(10, 0, 150, 150) : new Rect(10, 10, 60, 30), tapped);
        }

        // Only system windows count, never this app's own or the launcher's, and the match is exact.
        showWindow(service, AccessibilityWindowInfo.TYPE_APPLICATION, node("com.example.app", "비행기 모드", true, 0, 50, 50));
        // An application window is skipped even though its text matches exactly.
        assertTrue(service.collectCandidates(airplane).isEmpty());
        // System windows owned by this app or by the recorded launcher are skipped too.
        for (String pkg : List.of(service.getPackageName(), "com.example.launcher")) {
            showWindow(service, TYPE_SYSTEM, node(pkg, "비행기 모드", true, 0, 50, 50));
            assertTrue(service.collectCandidates(airplane).isEmpty());
        }
        // The whole normalized text must be in the label set, so one extra word leaves no
        // candidate.
        showWindow(service, TYPE_SYSTEM, node(UI, "비행기 모드 설정", true, 0, 50, 50));
        assertTrue(service.collectCandidates(airplane).isEmpty());
    }
}
