/*
 * Holds string constants, each equal to its own name written in camel case, used as keys for
 * window modes and one button.
 */
package pl.com.galnolix.pcpos7.application.main;

// Keys of the window modes and buttons of the back-office lists.
public class UiKeys {

    /**
     * Code that compares against these keys sees only the string value, so changing a value
     * changes the key while every place using the constant still compiles.
     */
    public static final String CASHIER_MODE = "CashierMode";
    public static final String INVOICING_MODE = "InvoicingMode";
    public static final String REVIEW_MODE = "ReviewMode";
    public static final String FORMULA_MODE = "FormulaMode";
    public static final String REFUNDS_MODE = "RefundsMode";
    public static final String BILL_MODE = "BillMode";
    public static final String REBATE_MODE = "RebateMode";
    public static final String FORMULA_CORRECTION_MODE = "FormulaCorrectionMode";
    public static final String INVOICE_CORRECTION_MODE = "InvoiceCorrectionMode";
    public static final String REVERSE_FORMULA_MODE = "ReverseFormulaMode";
    public static final String FORMULA_FORBIDDEN_MODE = "FormulaForbiddenMode";
    public static final String REVERSE_CHARGE_MODE_AUTO = "ReverseChargeModeAuto";
    public static final String INVOICE_VAT_MODE = "InvoiceVatMode";
    public static final String PROFORMA_MODE = "ProformaMode";
    public static final String REFUND_INVOICE_MODE = "RefundInvoiceMode";
    public static final String PACK_DOCS_BUTTON = "PackDocsButton";
}
