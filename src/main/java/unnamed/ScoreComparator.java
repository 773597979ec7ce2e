/*
 * Orders candidates by descending score, comparing b against a so subtraction cannot overflow.
 */
package unnamed;

import java.util.Comparator;

/** Higher score first. */
public final class ScoreComparator implements Comparator<Candidate> {

    @Override
    public int compare(Candidate a, Candidate b) {
        return Integer.compare(b.score, a.score);
    }
}
