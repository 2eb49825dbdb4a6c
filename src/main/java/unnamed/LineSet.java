/*
 * Read-only indexed view over a list of RuleLine. It keeps the given list itself, so changes to
 * that list show through.
 */
package unnamed;

import java.util.List;

// The basket lines by their index, as a split plan is applied to them.
public class LineSet {

    private final List<RuleLine> lines;

    public LineSet(List<RuleLine> lines) {
        this.lines = lines;
    }

    public RuleLine getLine(int index) {
        return lines.get(index);
    }

    public int lineCount() {
        return lines.size();
    }
}
