/*
 * Public fields are set by the constructor; remainder is private, starts false and changes only
 * through setRemainder. groupKey may be any object, and nothing here reads it.
 */
package unnamed;

// One operation of a split plan: line lineIndex gets quantity (newLine: as a new line copied from it).
public class SplitStep {

    public int lineIndex;
    public Object groupKey;
    public Amount quantity;
    public boolean newLine;
    private boolean remainder;

    public SplitStep(int lineIndex, Object groupKey, Amount quantity, boolean newLine) {
        this.lineIndex = lineIndex;
        this.groupKey = groupKey;
        this.quantity = quantity;
        this.newLine = newLine;
    }

    public boolean isRemainder() {
        return remainder;
    }

    public void setRemainder(boolean remainder) {
        this.remainder = remainder;
    }
}
