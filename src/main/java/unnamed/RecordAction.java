/*
 * A fixed set of four choices with no data of their own.
 */
package unnamed;

// Date column a receipt list is filtered and sorted by.
public enum RecordAction {
    OperationDate, IssueDateTime, DeliveryDateTime, LastUpdate
}
