/*
 * A scan match: its score and the on-screen bounds to tap.
 */
package unnamed;

import android.graphics.Rect;

public final class Candidate {

    public final int score;
    public final Rect bounds;

    public Candidate(int score, Rect bounds) {
        this.score = score;
        this.bounds = bounds;
    }
}
