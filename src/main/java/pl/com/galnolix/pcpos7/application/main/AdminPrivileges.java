/*
 * Holds two shared operation rights, named for invoicing from a receipt and refunding a receipt,
 * created once when the class loads.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.OperationRight;

// The back-office operations whose privilege level decides whether their buttons are shown.
public class AdminPrivileges {

    public static final OperationRight receiptInvoiceAction = new OperationRight("ReceiptInvoice");
    public static final OperationRight receiptRefundAction = new OperationRight("ReceiptRefund");
}
