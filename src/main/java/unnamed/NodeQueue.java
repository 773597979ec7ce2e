package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayDeque;

/** FIFO of the nodes still to visit in a breadth-first scan. */
public final class NodeQueue extends ArrayDeque<AccessibilityNodeInfo> {
}
