/*
 * The two ways a complaint is settled: by a refund or as a complaint.
 */
package unnamed;

// What a complaint opened from the complaint list is settled by.
public enum ComplaintMode {
    TO_REFUND, TO_COMPLAINT
}
