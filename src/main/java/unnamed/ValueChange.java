/*
 * One recorded change: before and after values held as plain objects, with its kind and change
 * type. When made by ChangeList's add helpers, the values are Strings for Text and Amounts for
 * Number. The owner is the list that created it.
 */
package unnamed;

public class ValueChange
{
    private Object before;
    private Object after;
    private ValueKind kind;
    private TypeDescriptor changeType;
    final ChangeList owner;

    ValueChange(ChangeList changeList, Object before, Object after, ValueKind kind, TypeDescriptor changeType) {
        this.owner = changeList;
        this.before = before;
        this.after = after;
        this.kind = kind;
        this.changeType = changeType;
    }

    public Object getBefore() {
        return this.before;
    }

    public Object getAfter() {
        return this.after;
    }

    public ValueKind getKind() {
        return this.kind;
    }

    public TypeDescriptor getChangeType() {
        return this.changeType;
    }
}
