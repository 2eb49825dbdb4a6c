/*
 * Collects value changes, text or number, in insertion order. Each change made through the add
 * helpers records this list as its owner.
 */
package unnamed;

import java.util.ArrayList;

public class ChangeList
{
    private ArrayList<ValueChange> changes = new ArrayList<ValueChange>();

    public void addTextChange(String before, String after, TypeDescriptor typeDescriptor)
    {
        changes.add(new ValueChange(this, before, after, ValueKind.Text, typeDescriptor));
    }
    
    public void addNumberChange(Amount before, Amount after, TypeDescriptor typeDescriptor)
    {
        changes.add(new ValueChange(this, (Object)before, (Object)after, ValueKind.Number, typeDescriptor));
    }

    /**
     * A shallow copy: the new list holds the same ValueChange objects, and their owner field still
     * points at this list.
     */
    ChangeList copy() {
        ChangeList copy = new ChangeList();
        for (ValueChange change : this.changes) {
            copy.add(change);
        }
        return copy;
    }

    public void add(ValueChange change) {
        this.changes.add(change);
    }

    public ArrayList<ValueChange> getChanges() {
        return this.changes;
    }
}
