/*
 * Accessibility service that looks through system windows for a button whose text or content
 * description matches the current scan session's action, ranks the matching screen areas, and can
 * tap the center of one with a dispatched gesture. The connected service publishes itself in a
 * static field and clears it on unbind or destroy. The scan session, the launcher package and two
 * tasks posted on the main-thread handler are the shared state, and resetState clears all of them.
 * When automation gives up, reportFallback shows a notification and a toast and queues a device
 * report for background upload.
 */
package com.mibetec.powerbutton.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import com.mibetec.powerbutton.R;
import com.mibetec.powerbutton.capture.CaptureGrantActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CaptureController;
import unnamed.CaptureGrantCallback;
import unnamed.CaptureState;
import unnamed.Candidate;
import unnamed.FallbackNotifier;
import unnamed.FallbackReporter;
import unnamed.ScanTask;
import unnamed.LabelMatcher;
import unnamed.LazyHolder;
import unnamed.BackgroundExecutors;
import unnamed.CollectionUtils;
import unnamed.PowerAction;
import unnamed.ScanSession;
import unnamed.ScoreComparator;
import unnamed.ServiceCleanupTask;
import unnamed.CaptureControllerFactory;
import unnamed.Sets;
import unnamed.StringUtils;
import unnamed.NodeQueue;
import unnamed.TimeoutTask;

/**
 * 노드 문자열을 스캔해 전원 메뉴 버튼을 탭하는 접근성 서비스.
 * 접근성 이벤트는 처리하지 않는다.
 */
public final class PowerAccessibilityService extends AccessibilityService {

    /**
     * Set on connect and cleared only when it still points to this object, so teardown of an old
     * connection cannot clear the field of a newer one.
     */
    public static volatile PowerAccessibilityService instance;
    /**
     * Read once on connect and invoked only if non-null.
     */
    public static CaptureGrantCallback grantCallback;
    /**
     * Entries are lower case with no spaces, so a comparison against them only works with text
     * normalised the same way.
     */
    public static final Set<String> AIRPLANE_MODE_LABELS = Sets.of(new String[]{"비행기탑승모드",
            "비행기탑재모드", "비행기모드", "비행모드",
            "airplanemode", "aeroplanemode", "flightmode"});
    public static final Set<String> DO_NOT_DISTURB_LABELS = Sets.of(new String[]{"방해금지", "방해금지모드",
            "donotdisturb"});

    /**
     * Null after resetState; collectCandidate, addNodeText and reportFallback read its action and
     * its text sets.
     */
    public ScanSession session;
    /**
     * Used by isOwnPackage so the home screen's own windows are never scanned.
     */
    public String launcherPackage;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LazyHolder<CaptureController> captureController =
            new LazyHolder<>(new CaptureControllerFactory(this));
    public final TimeoutTask timeoutTask = new TimeoutTask(this);
    public final ScanTask scanTask = new ScanTask(this);

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolved = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activityInfo;
        String home;
        if (resolved != null && (activityInfo = resolved.activityInfo) != null) {
            home = activityInfo.packageName;
        } else {
            home = null;
        }
        // A home intent that resolves to the platform package "android" (for example a chooser)
        // counts as having no launcher.
        launcherPackage = home != null && !home.equals("android") ? home : null;
        Log.i("PowerA11y", "connected, launcher=" + launcherPackage);
        // Copies the field into a local first, so the null check and the call use the same value.
        CaptureGrantCallback callback = grantCallback;
        if (callback != null) callback.onGranted();
        // Only below Android 11, when the "capture" preference "wanted" is true and capture is not
        // ready. NEW_TASK is needed because the activity is started from a service context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && getSharedPreferences("capture", MODE_PRIVATE).getBoolean("wanted", false)
                && !CaptureState.INSTANCE.isReady()) {
            try {
                startActivity(new Intent(this, CaptureGrantActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException e) {
                Log.w("PowerA11y", "capture grant", e);
            }
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {}

    /**
     * Safe to call when nothing is pending, because removeCallbacks ignores tasks that are not
     * queued.
     */
    public final void resetState() {
        session = null;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(scanTask);
    }

    /**
     * The log, notification, toast and report all use the session passed in. resetState runs last
     * and is skipped if any earlier step throws.
     */
    public final void reportFallback(ScanSession session, String reason) {
        try {
            Set<String> nodes = session.nodeTexts;
            Set<String> ocr = session.ocrTexts;
            Log.w("PowerA11y", "fallback " + reason + " nodes=" + nodes + " ocr=" + ocr);
            PowerAction action = session.action;
            FallbackNotifier.INSTANCE.show(this,
                    action + " 자동 실패(" + reason + ") · 수동 안내 · 화면 정보=" + nodes + " · OCR=" + ocr);
            Toast.makeText(this, R.string.toast_press_manually, Toast.LENGTH_LONG).show();
            JSONObject report = new JSONObject().put("time", System.currentTimeMillis()).put("action", action.name())
                    .put("reason", reason).put("manufacturer", Build.MANUFACTURER).put("brand", Build.BRAND)
                    .put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT).put("release", Build.VERSION.RELEASE)
                    .put("language", Locale.getDefault().toLanguageTag())
                    .put("buttonTexts", new JSONArray(CollectionUtils.toList(nodes)))
                    .put("ocrTexts", new JSONArray(CollectionUtils.toList(ocr)));
            Log.w("PowerFallback", report.toString());
            // The report is handed to the IO executor, so no upload work runs on the calling
            // thread.
            BackgroundExecutors.IO.execute(new FallbackReporter(report, getApplicationContext()));
            resetState();
        } catch (Throwable e) {
            // JSONObject.put declares the checked JSONException, and this rethrows it without
            // wrapping.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Every node obtained goes into owned, so the finally block recycles all of them, even when
     * the scan throws partway.
     */
    public final ArrayList<Candidate> collectCandidates(ScanSession session) {
        ArrayList<Candidate> out = new ArrayList<>();
        ArrayList<AccessibilityNodeInfo> owned = new ArrayList<>();
        try {
            for (AccessibilityNodeInfo root : collectWindowRoots(owned)) {
                // 너비 우선 탐색, 루트마다 최대 400개 노드.
                NodeQueue queue = new NodeQueue();
                queue.addLast(root);
                // visited++ < 400 lets at most 400 nodes per root be dequeued. Children queued
                // past that point are still in owned and get recycled.
                for (int visited = 0; !queue.isEmpty() && visited++ < 400; ) {
                    AccessibilityNodeInfo node = queue.removeFirst();
                    collectCandidate(session, node, out, owned);
                    for (int i = 0, n = node.getChildCount(); i < n; i++) {
                        AccessibilityNodeInfo child = node.getChild(i);
                        if (child != null) {
                            owned.add(child);
                            queue.addLast(child);
                        }
                    }
                }
            }
        } finally {
            for (AccessibilityNodeInfo n : owned) {
                // recycle()은 API 33부터 필요 없다. 이미 재사용된 노드의
                // IllegalStateException은 무시한다.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    try { n.recycle(); } catch (IllegalStateException ignored) {}
                }
            }
        }
        // 정렬한 뒤 같은 좌표의 후보는 하나만 남긴다.
        ScoreComparator comparator = new ScoreComparator();
        Iterable<Candidate> sorted;
        // Lists of 0 or 1 elements are only copied; longer ones are sorted with ScoreComparator.
        if (out.size() <= 1) {
            sorted = CollectionUtils.toList(out);
        } else {
            Candidate[] array = out.toArray(new Candidate[0]);
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
            sorted = Arrays.asList(array);
        }
        HashSet<String> seen = new HashSet<>();
        ArrayList<Candidate> result = new ArrayList<>();
        for (Candidate candidate : sorted) {
            // Bounds such as "[10,20][110,80]" are the key. Because the list is sorted first, the
            // first candidate the comparator puts at each position wins.
            if (seen.add(candidate.bounds.toShortString())) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Both strings are recorded before matching, so session.nodeTexts also collects labels that do
     * not match.
     */
    public final void collectCandidate(ScanSession session, AccessibilityNodeInfo node, ArrayList<Candidate> out, ArrayList<AccessibilityNodeInfo> owned) {
        CharSequence text = node.getText();
        CharSequence desc = node.getContentDescription();
        addNodeText(session, text);
        addNodeText(session, desc);
        boolean textMatch = LabelMatcher.matches(session.action, text);
        // The description is tested only when the text missed, so the +2 bonus later marks a text
        // match alone.
        boolean descMatch = !textMatch && LabelMatcher.matches(session.action, desc);
        if (!(textMatch || descMatch) || !node.isVisibleToUser()) return;

        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        // 라벨 자체가 탭 불가능하면 최대 3단계 위까지 탭 가능한 상위 노드를 찾는다.
        AccessibilityNodeInfo target = node;
        // For example, a non-clickable label with a clickable parent stops at climb 1. If no
        // clickable ancestor appears within 3 steps, target ends non-clickable and tappable is
        // false. A null parent also ends the climb.
        for (int climb = 0; target != null && !target.isClickable() && climb++ < 3; ) {
            AccessibilityNodeInfo parent = target.getParent();
            if (parent != null) owned.add(parent);
            target = parent;
        }
        boolean tappable = target != null && target.isClickable();
        if (tappable) {
            Rect targetBounds = new Rect();
            target.getBoundsInScreen(targetBounds);
            // 상위 박스가 라벨의 6배와 화면의 1/3 중 큰 값보다 크면 전체 화면
            // 컨테이너로 보고 라벨 위치를 그대로 쓴다.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Long arithmetic avoids int overflow. Example: a 100x40 label gives 24000 and a
            // 1080x2400 screen gives 864000, so a 1080x1000 parent (1080000) is too large and the
            // label's bounds are kept.
            boolean huge = (long) targetBounds.width() * targetBounds.height() > Math.max(
                    (long) bounds.width() * bounds.height() * 6L,
                    (long) dm.widthPixels * dm.heightPixels / 3L);
            if (!targetBounds.isEmpty() && !huge) {
                bounds = targetBounds;
            }
        }
        // Empty bounds cannot be tapped, so the node adds no candidate. Scores can be 0, 2, 4 or
        // 6.
        if (bounds.isEmpty()) return;
        // 탭 가능 노드(+4), 내용 설명이 아닌 텍스트 일치(+2).
        out.add(new Candidate((tappable ? 4 : 0) + (textMatch ? 2 : 0), bounds));
    }

    public final ArrayList<AccessibilityNodeInfo> collectWindowRoots(ArrayList<AccessibilityNodeInfo> owned) {
        ArrayList<AccessibilityNodeInfo> systemRoots = new ArrayList<>();
        List<AccessibilityWindowInfo> windows;
        // If getWindows throws, the list is treated as empty, and only the active-window path
        // below can supply a root.
        try { windows = getWindows(); }
        catch (RuntimeException e) { windows = java.util.Collections.emptyList(); }
        // 시스템 창 타입이거나 시스템 패키지인 창 중 자기 앱·런처가 아닌 것만 고른다.
        for (AccessibilityWindowInfo window : windows) {
            AccessibilityNodeInfo root = window.getRoot();
            if (root == null) continue;
            // Added before filtering, so roots that are skipped are still recycled by the caller.
            owned.add(root);
            if (window.getType() == AccessibilityWindowInfo.TYPE_SYSTEM || isSystemPackage(root.getPackageName())) {
                if (!isOwnPackage(root.getPackageName())) systemRoots.add(root);
            }
        }
        // The active window is used only when no window passed the filter.
        if (systemRoots.isEmpty()) {
            AccessibilityNodeInfo active = getRootInActiveWindow();
            if (active != null) {
                owned.add(active);
                // 활성 창은 시스템 패키지일 때만 쓴다.
                if (isSystemPackage(active.getPackageName()) && !isOwnPackage(active.getPackageName())) {
                    systemRoots.add(active);
                }
            }
        }
        return systemRoots;
    }

    public static boolean isSystemPackage(CharSequence pkg) {
        if (pkg == null) return false;
        String p = pkg.toString();
        if (p == null) return false;
        // "android" must match exactly, while "systemui" and "globalactions" may appear anywhere
        // in the name, in any case.
        return p.equals("android")
                || StringUtils.containsIgnoreCase(p, "systemui")
                || StringUtils.containsIgnoreCase(p, "globalactions");
    }

    public static void addNodeText(ScanSession session, CharSequence value) {
        String text = value != null ? StringUtils.trim(value.toString()).toString() : null;
        // Trimmed text of 1 to 40 characters is kept, up to 40 entries. A duplicate does not grow
        // the set, because nodeTexts is a Set.
        if (text == null || text.length() == 0 || text.length() > 40 || session.nodeTexts.size() >= 40) return;
        session.nodeTexts.add(text);
    }

    public final boolean isOwnPackage(CharSequence pkg) {
        if (pkg == null) return false;
        String pkgString = pkg.toString();
        if (pkgString == null) return false;
        return pkgString.equals(getPackageName())
                || (launcherPackage != null && pkgString.equals(launcherPackage));
    }

    /**
     * Example: bounds [100,200][300,260] tap at (200,230).
     */
    public final void tapCenter(Rect bounds) {
        Path path = new Path();
        path.moveTo(bounds.exactCenterX(), bounds.exactCenterY());
        // A single-point stroke starting at 0 and lasting 60 ms acts as a tap.
        GestureDescription gesture =
                new GestureDescription.Builder()
                        .addStroke(new GestureDescription.StrokeDescription(path, 0L, 60L))
                        .build();
        // With no callback, only an immediate rejection is seen, and a gesture that is later
        // cancelled goes unnoticed.
        if (!dispatchGesture(gesture, null, null)) {
            Log.w("PowerA11y", "gesture rejected " + bounds.toShortString());
        }
    }

    @Override
    public final void onInterrupt() {}

    @Override
    public final boolean onUnbind(Intent intent) {
        // onUnbind and onDestroy run the same teardown, so running it twice must stay harmless.
        if (instance == this) instance = null;
        resetState();
        captureController.get().stop();
        // Posted rather than run directly, so the cleanup runs after the current main-thread work.
        mainHandler.post(new ServiceCleanupTask());
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        if (instance == this) instance = null;
        resetState();
        captureController.get().stop();
        mainHandler.post(new ServiceCleanupTask());
        super.onDestroy();
    }

    // 검사 예외(JSONException 등)를 선언 없이 그대로 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and erased at runtime, so the cast is
        // never checked and the original throwable propagates. The return type lets callers write
        // "throw", but the method never returns.
        throw (T) thrown;
    }
}
