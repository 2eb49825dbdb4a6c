/*
 * Eight receipt-related constants with no fields or methods of their own.
 */
package unnamed;

public enum ReceiptType {
	RECEIPT,
	RECEIPTBILL,
	ADDRECEIPTOPERATOR,
	RECEIPTITEM,
	RECEIPTITEMINDEX,
	RECEIPTTORECEIPT,
	RECEIPTCOUPON,
	RECEIPTCURRENCY;
}
