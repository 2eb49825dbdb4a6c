/*
 * Holds one monitored operation as final fields: its id, operator, application, module and
 * operation types, period, free-text details, change list, and an optional parent reference and
 * table type. The two shorter constructors chain to the full one; only the change list has a
 * getter here.
 */
package unnamed;

// A monitored operation: who did what in which module, when, and the value changes it made.
public class OperationImpl implements Operation {

    private final ProductRef2 ref;
    private final ProductRef2 operatorRef;
    private final TypeDescriptor applicationType;
    private final TypeDescriptor moduleType;
    private final TypeDescriptor type;
    private final DatePeriod date;
    private final String details;
    private final ChangeList changeList;
    private final ProductRef2 parentRef;
    private final TypeDescriptor tableType;

    public OperationImpl(ProductRef2 ref, ProductRef2 operatorRef, TypeDescriptor applicationType, TypeDescriptor moduleType,
            TypeDescriptor type, DatePeriod date, String details) {
        // Shortest form: a fresh empty change list, with no parent or table type, both left null.
        this(ref, operatorRef, applicationType, moduleType, type, date, details, new ChangeList(), null, null);
    }

    public OperationImpl(ProductRef2 ref, ProductRef2 operatorRef, TypeDescriptor applicationType, TypeDescriptor moduleType,
            TypeDescriptor type, DatePeriod date, String details, ProductRef2 parentRef, TypeDescriptor tableType) {
        // As above, but the parent reference and table type are given.
        this(ref, operatorRef, applicationType, moduleType, type, date, details, new ChangeList(), parentRef, tableType);
    }

    public OperationImpl(ProductRef2 ref, ProductRef2 operatorRef, TypeDescriptor applicationType, TypeDescriptor moduleType,
            TypeDescriptor type, DatePeriod date, String details, ChangeList changeList, ProductRef2 parentRef,
            TypeDescriptor tableType) {
        this.ref = ref;
        this.operatorRef = operatorRef;
        this.applicationType = applicationType;
        this.moduleType = moduleType;
        this.type = type;
        this.date = date;
        this.details = details;
        // A null list is replaced by an empty one, so getChangeList never returns null.
        this.changeList = changeList != null ? changeList : new ChangeList();
        this.parentRef = parentRef;
        this.tableType = tableType;
    }

    public ChangeList getChangeList() {
        return changeList;
    }
}
