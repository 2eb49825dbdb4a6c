/*
 * Builds a refund invoice from a refundable sale and the invoice that sale refers to, then stores
 * and prints it. The constructor loads the referenced invoice and pairs each sale item with an
 * invoice line by product reference and piece number. For each pair it caps the refund at the
 * invoiced amount and derives the remaining bank and cash values, then resolves buyer and payer
 * and completes the document. print stores the document through the processor first and only then
 * renders it with a text or graphic template chosen from printer settings. When the sale has no
 * invoice reference, the constructor returns early with noReceipt set and document left null.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.CompanyProfile;

public class RefundInvoicePrinter implements PrintableDocument {

    /**
     * Shared by the constructor and the print path: it loads invoice records, stores the finished
     * document, reads bank descriptions and can supply company data.
     */
    protected ReceiptProcessor  processor;
    protected String            clerkName;
    protected String            clerkCode;
    protected RefundDocument    document;
    /**
     * Filled only in the branch where the sale's buyer data has no tax id; otherwise it stays
     * null.
     */
    protected DataRecord        receiptData = null;
    /**
     * Set only by the early return, in which case document is never built and getDocument returns
     * null.
     */
    protected boolean           noReceipt = false;

    RefundInvoicePrinter(RefundableSale refundSale, ItemLine refundLine, ReceiptProcessor mProcessor, SaleSettings saleSettings, String mClerkName, String mClerkCode) throws ReceiptAccessException, ProductLookupException, StorageException, SaleLoadException, RecordException{
        this.processor = mProcessor;
        this.clerkName = mClerkName;
        this.clerkCode = mClerkCode;
        DataRecord invoice = null;
        ProductRef2 refInvoice = refundSale.getBuyerData().getInvoiceRef();
        // A null or empty reference skips all document building below, so every other field except
        // the clerk details keeps its default.
        if(refInvoice==null || refInvoice.isEmpty()){
            noReceipt = true;
            return;
        }
        invoice = mProcessor.loadRecord(refInvoice);
        final InvoiceDocument invoiceReceipt = new InvoiceDocument(invoice, false, CompanyProfile.getInvoiceHeader(), CompanyProfile.getInvoiceFooter());
        // Cached once because the inner loop scans the whole invoice for every sale item.
        int numberOfInvoiceRecords = invoiceReceipt.getItemCount();
        this.document = new RefundDocument(DataRequest.RECEIPT_REFUND_INVOICE,refundSale, refInvoice);
        this.document.setSaleInfo(refundSale.getSaleInfo());
        this.document.setInvoiceInfo(invoiceReceipt.getInvoiceInfo());
        RefundLine recordLine = null;
        Amount refundAmount = null;
        Amount bankAmount = null;
        Amount cashAmount = null;
        Amount cashAmountRounded = null;
        Amount origSaleItemPrice = null;
        for(int idx = 0; idx < refundSale.getItemCount(); ++idx){
            // A line is created for every sale item but added to the document only if a matching
            // invoice line is found, so unmatched sale items are dropped from the refund.
            recordLine = new RefundLine(idx,DiscountType3.DISCOUNT_IN_PRICE);
            recordLine.setProduct(refundSale.getItem(idx).getProduct());
            recordLine.setPrice(refundSale.getItem(idx).getPrice());
            recordLine.setSourceInfo(refundSale.getItem(idx).getSourceInfo());
            //only current sale Item
            ProductRef2 tamperedSMref = refundSale.getItem(idx).getSourceInfo().getProductRef();
            int tamperedPiece = refundSale.getItem(idx).getSourceInfo().getPieceNumber();
            //get invoice item line which may match current sale item line
            ReceiptItem itemLineInvoice = null;
            for (int idx2 = 0; idx2 < numberOfInvoiceRecords; ++idx2){
                itemLineInvoice = invoiceReceipt.getItem(idx2);
                ItemPriceInfo itemInvoicePriceInfo = itemLineInvoice.getPositionInfo();
                // Both the product reference (compareTo equal to zero) and the piece number must
                // agree, so two pieces of the same product map to separate invoice lines.
                if((itemInvoicePriceInfo.getProductRef().compareTo(tamperedSMref) == 0) && tamperedPiece == itemInvoicePriceInfo.getPieceNumber()){
                    //record actual data from invoice data record
                    Amount invoiceAmount = itemLineInvoice.getAmount();
                    //original sale record item price and amount
                    origSaleItemPrice = refundSale.getItem(idx).getOriginalPrice();
                    // Treating a missing original price as zero makes the subtractions below leave
                    // the invoice values unchanged.
                    if(origSaleItemPrice == null){
                    	origSaleItemPrice = AmountFactory.ZERO;
                    }
                    refundAmount = refundSale.getItem(idx).getAmount();
                    // Caps the refund at the invoiced amount, e.g. a sale amount of 5 against an
                    // invoice amount of 3 gives a refund amount of 3.
                    if(refundAmount.compareTo(invoiceAmount) > 0){
                    	//refund no more than the amount on the invoice
                    	refundAmount = invoiceAmount;
                    }
                    recordLine.setInvoiceAmount(invoiceAmount);
                    recordLine.setOriginalPrice(origSaleItemPrice);
                    recordLine.setRefundAmount(refundAmount);
                    recordLine.setTaxRate(itemLineInvoice.getTaxRate());
                    recordLine.setTaxSymbol(itemLineInvoice.getTaxSymbol());
                    // Per-unit shares are the line values divided by the invoice line amount, e.g.
                    // bank value 30 over amount 3 gives 10; with an original price of 2 the stored
                    // bank value is 30 - 10*2 = 10, and the cash values follow the same steps.
                    bankAmount = itemLineInvoice.getBankValue().divide(itemLineInvoice.getAmount(),2);
                    cashAmount = itemLineInvoice.getCashValue().divide(itemLineInvoice.getAmount(),2);
                    cashAmountRounded = itemLineInvoice.getCashValueRounded().divide(itemLineInvoice.getAmount(),2);
                    recordLine.setBankValue(itemLineInvoice.getBankValue().subtract(bankAmount.multiply(origSaleItemPrice)));
                    recordLine.setCashValueRounded(itemLineInvoice.getCashValueRounded().subtract(cashAmountRounded.multiply(origSaleItemPrice)));
                    recordLine.setCashValue(itemLineInvoice.getCashValue().subtract(cashAmount.multiply(origSaleItemPrice)));
                    // Any failure while copying the discount or external code is swallowed, so the
                    // line is still added, only without those fields.
                    try{
                    	recordLine.setDiscount(itemLineInvoice.getDiscount());
                    	recordLine.setExternalCode(itemLineInvoice.getExternalCode().getValue(), itemLineInvoice.getExternalCode().getType());
                    }catch(Throwable th){
                    	
                    }
                    // The break makes the first matching invoice line win; later invoice lines
                    // with the same reference and piece are ignored.
                    document.addLine(recordLine);
                    break;
                }else{
                    //not this item, try the next invoice line
                    continue;
                }
            }
        }
        //if we have nip number in sale document set it
        if(refundSale.getBuyerData().hasTaxId()){
            // The buyer is found by looking up the sale's customer id in the customer registry,
            // and it is also the default payer.
            String customerIdString = refundSale.getBuyerData().getCustomerId();
            ProductRef2 customerRef = AppContext2.getInstance().getCustomers().findRef(customerIdString);
            InvoiceParty invpart = AppContext2.getInstance().getCustomers().getParty(customerRef);
            this.document.setBuyer(invpart);
            String payerIdString = refundSale.getBuyerData().getPayerId();
            // An empty payer id leaves the buyer as payer; otherwise a separate party is looked up
            // and used.
            if(payerIdString.length() > 0){
                ProductRef2 payerRef = AppContext2.getInstance().getCustomers().findRef(payerIdString);
                invpart = AppContext2.getInstance().getCustomers().getParty(payerRef);
            }
            this.document.setPayer(invpart);
        }else{
            // Without a tax id the parties come from the invoice record itself: "customerid" gives
            // the buyer, and "taxPayerId", when present, replaces it as payer.
            this.receiptData = mProcessor.loadRecord(refInvoice);
            ProductRef2 customerIdString = this.receiptData.getRef("customerid");
            InvoiceParty invpart = AppContext2.getInstance().getCustomers().getParty(customerIdString);
            this.document.setBuyer(invpart);
            if(this.receiptData.getRef("taxPayerId")!= null){
                customerIdString = this.receiptData.getRef("taxPayerId");
            }
            invpart = AppContext2.getInstance().getCustomers().getParty(customerIdString);
            this.document.setPayer(invpart);
        }
        // Called only after every line and both parties are set.
        this.document.complete();
    }

    /**
     * Storing happens before printing, and a storage failure becomes PrintException2 with nothing
     * printed. Failures while printing are only logged, so the caller sees a normal return once
     * the document is stored.
     */
    @Override
    public void print(PrintRequest request) throws PrintException2 {
        // step 1 store document
        try {
            this.processor.store(this.document);
        } catch (StorageException ex) {
            throw new PrintException2(ex.getMessage(), ex);
        }

        try {
            // step 2 print document
            printRefundInvoice();
        } catch (PrintException ex) {
            ex.printStackTrace();
        } catch (StorageException e) {
            e.printStackTrace();
        } catch (PrinterException pe) {
            pe.printStackTrace();
        }
    }

    /**
     * Create data object for the document printer and print
     *
     * 
     * @throws PrintException
     * @throws StorageException
     */
    public void printRefundInvoice() throws PrintException, StorageException {
        // Collects the distinct customer NR numbers of the sale items as one comma-separated
        // string.
        String mCustomerNRNumber= "";
        Callback options = new Callback();
        DocumentPrinterFactory printerFactory = AppContext2.getDocumentPrinterFactory();
        CompanyRecord headerData = getInvoiceData();

        Document docDef = null;
        ProductRef2 refInvoice = null;
        String[] bankData;
        RefundInvoiceTemplateData recordData;

        // The -1 values reach loadBankDetails unchanged when the invoice reference is empty.
        int bankIdx = -1;
        int bankSubIdx = -1;
        try {
            refInvoice = this.document.getSale().getBuyerData().getInvoiceRef();
        } catch (ReceiptAccessException e1) {

            e1.printStackTrace();
        }

        // the invoice reference has the form "index:subindex"
        if (!refInvoice.isEmpty()) {
            String refInvoiceString = refInvoice.toString();
            // A reference such as "12:3" gives index 12 and sub-index 3, while "12" gives index 12
            // and sub-index 0.
            bankIdx = Integer.parseInt(refInvoiceString.split(":")[0]);
            // a back-office (pcm72) invoice has only the index
            bankSubIdx = refInvoiceString.contains(":") ? Integer.parseInt(refInvoiceString.split(":")[1]) : 0;
        }
        bankData = loadBankDetails(bankIdx,bankSubIdx);
        // The bank name and account from the invoice description replace the company's values only
        // when they are non-empty.
        if (bankData != null) {
            if (bankData[1].length() > 0) {
                headerData.setBankAccount(bankData[1]);
            }
            if (bankData[0].length() > 0) {
                headerData.setBankName(bankData[0]);
            }
        }
        try {
            /*
             * If document we are about to print has been made for customer we
             * need take him into accound
             */
            
            
            HashSet<String> nrNumbers = new HashSet<String>();
            // Null or blank NR numbers are skipped, and the HashSet drops duplicates across items;
            // its iteration order is unspecified, so the joined order is not fixed.
            for(int i=0;i<document.getSale().getItemCount();i++){
                 if(document.getSale().getItem(i).getCustomerNrNumber() != null && !document.getSale().getItem(i).getCustomerNrNumber().trim().equals("")){
                     nrNumbers.add(document.getSale().getItem(i).getCustomerNrNumber());
                 }
            }

            Iterator<String> itr = nrNumbers.iterator();
            while(itr.hasNext()){
                // A comma is added only between entries, e.g. {"A","B"} gives "A,B".
                if (mCustomerNRNumber.length() > 0){
                    mCustomerNRNumber+=",";
                }
                mCustomerNRNumber+=itr.next();
            }            
        } catch (ReceiptException e) {
            // On either failure the NR string is reset, so a partly built list is never stored on
            // the document.
            mCustomerNRNumber="";
        }catch (ReceiptAccessException e) {
            mCustomerNRNumber="";
        }        
        document.setCustomerNrNumbers(mCustomerNRNumber);
        
        
        
        // Built after the NR numbers are set on the document, so the template data sees them.
        recordData = new RefundInvoiceTemplateData(document,headerData, document.getTotals(),clerkName, clerkCode);

        //start printing
        if (printerFactory.isTextMode()) {
            // text based document
            Template template = null;
            String paperSizeSetting = AppSettings.getConfig().getValue("DocumentPrinter",
                    "TxtTemplateSize", "A4");
            // "A4" (the default) uses the base text template, "38characters" uses the 38 variant,
            // and any other value falls through to the 40 variant.
            if (paperSizeSetting.equals("A4")) {
                template = printerFactory.getTextTemplate("TxtReceiptRefundInvoice");
            } else if (paperSizeSetting.equals("38characters")) {
                template = printerFactory.getTextTemplateVariant("TxtReceiptRefundInvoice", "TxtReceiptRefundInvoice_38");
            } else {
                template = printerFactory.getTextTemplateVariant("TxtReceiptRefundInvoice", "TxtReceiptRefundInvoice_40");
            }

            
            printerFactory.printText(template, recordData, options);
            
        } else {
            // graphic based document
            String paperSizeSetting = AppSettings.getConfig().getValue("DocumentPrinter",
                    "GraphicTemplateSize", "A4");

            // "A4" (the default) and "80mm" pick their own paper sizes, and any other value prints
            // on the narrow size.
            if (paperSizeSetting.equals("A4")) {
                docDef = AppContext2.getDocumentPrinterFactory().getGraphicTemplate("ReceiptRefundInvoice", PaperSize.a4());
            } else if (paperSizeSetting.equals("80mm")) {
                docDef = AppContext2.getDocumentPrinterFactory().getGraphicTemplate("ReceiptRefundInvoice", PaperSize.roll80mm());
            } else {
                docDef = AppContext2.getDocumentPrinterFactory().getGraphicTemplate("ReceiptRefundInvoice", PaperSize.narrow());
            }

            AppContext2.getDocumentPrinterFactory().printGraphic(docDef, recordData, false, options);
        }

    }

    private CompanyRecord getInvoiceData() throws StorageException {
        CompanyRecord company = null;
        // A settings flag decides whether company header data comes from the central company
        // service or from the processor.
        if (Settings.getInstance().useCentralCompanyData()) {
            company = AppSettings.getApplication().getCompanyService().getCompany();
        } else {
            company = processor.getCompany();
        }
        return company;
    }

    /**
     * load bank account and Name and store it in string array position 0- bank
     * Name position 1- bank account no
     *
     * @return string array Name data as described
     * @throws StorageException
     */
    private String[] loadBankDetails(int parentIdx, int childIdx) throws StorageException {
        final int colBankName = 119;
        final int colBankAccount = 120;
        // Slot order is what printRefundInvoice relies on: index 0 holds the bank name and index 1
        // the account number.
        String[] resultArray = new String[2];

        resultArray[0] = processor.readInvoiceDescription(parentIdx, childIdx, colBankName).getValue();
        resultArray[1] = processor.readInvoiceDescription(parentIdx, childIdx, colBankAccount).getValue();
        return resultArray;

    }

    /**
     * Returns the document built by the constructor, which is null when the sale had no invoice
     * reference.
     */
    @Override
    public PrintableDocumentHandle getDocument() {

        return document;
    }
}
