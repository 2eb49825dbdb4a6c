/*
 * Holds a sale document while an editor works on it: the parties (customer, which is also the
 * buyer, and a recipient), header fields, payment blocks, sort positions, the ordered list of
 * lines and the links to other documents. Lines carry ordinals 1..n that addLine, removeLine and
 * renumberLines keep in step with list positions. Every method that counts items, merges VAT,
 * prints or sums reads only the active lines through activeLines, while toRecord stores all lines.
 * Links are DataMap records with the keys DocId, Type and Reference, and connectedLinks holds a
 * subset of those same objects, so removeLinks filters both lists. toRecord builds on
 * getPrintContext and adds the lines and links to the same record.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pl.com.galnolix.pcpos7.application.main.Session;

// The document an editor works on: its customer and the sort position of its keys; for a delivery
// also its header (id, number, dates, descriptions) and lines.
public class SaleDocument {

    /**
     * Backs both the customer and the buyer accessors, so setting the buyer replaces the customer;
     * getPrintContext reads its id as CustomerId.
     */
    private InvoiceParty customer;
    /**
     * Maps a key to its position; a later setSortOrder for the same key overwrites the earlier
     * one, and keys have no iteration order.
     */
    private final Map<Integer, Integer> sortOrders = new HashMap<>();

    public InvoiceParty getCustomer() {
        return customer;
    }

    public void setCustomer(InvoiceParty customer) {
        this.customer = customer;
    }

    // the buyer of an invoice is the document's customer
    public InvoiceParty getBuyer() {
        // Buyer and customer are one field, so a change through either pair of accessors shows in
        // the other.
        return getCustomer();
    }

    public void setBuyer(InvoiceParty buyer) {
        setCustomer(buyer);
    }

    // an invoice's recipient (the order's customer; the buyer only when it passes the VAT checks)
    private InvoiceParty recipient;
    private CustomerDetails customerDetails;
    private Integer orderNumber;
    private boolean imported;
    private int paidAmount;
    /**
     * Kept in the order blocks were added; getPaymentBlocks hands out this live list, so a
     * caller's additions or removals change the document itself.
     */
    private final List<PaymentBlock> paymentBlocks = new ArrayList<>();

    public InvoiceParty getRecipient() {
        return recipient;
    }

    public void setRecipient(InvoiceParty recipient) {
        this.recipient = recipient;
    }

    public CustomerDetails getCustomerDetails() {
        return customerDetails;
    }

    public void setCustomerDetails(CustomerDetails customerDetails) {
        this.customerDetails = customerDetails;
    }

    public Integer getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber) {
        this.orderNumber = orderNumber;
    }

    // the lines were taken over from an order or a stored document
    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    // the amount paid, in grosze (stored as Value1)
    public int getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(int paidAmount) {
        this.paidAmount = paidAmount;
    }

    public void addPaymentBlock(PaymentBlock block) {
        paymentBlocks.add(block);
    }

    public List<PaymentBlock> getPaymentBlocks() {
        return paymentBlocks;
    }

    // the latest currency payment; null when there is none
    public PaymentBlock getPaymentBlock() {
        // The last block added counts as the latest: with three blocks it returns index 2, and
        // with none it returns null.
        return paymentBlocks.isEmpty() ? null : paymentBlocks.get(paymentBlocks.size() - 1);
    }

    // the printed form of the buyer and of the recipient; null without the party
    public CustomerRecord getBuyerRecord() {
        // Goes through getBuyer, so the record is built from the customer field.
        return CustomerRecordFactory.create(getBuyer(), null);
    }

    public CustomerRecord getRecipientRecord() {
        return CustomerRecordFactory.create(recipient, null);
    }

    // the active lines' values summed per VAT rate, in the order the rates first occur
    public List<MergedItem> getMergedItems() {
        // LinkedHashMap keeps the groups in the order their rate first appears among the active
        // lines.
        Map<String, MergedItem> merged = new java.util.LinkedHashMap<>();
        for (DocumentLine line : activeLines()) {
            TaxRates rates = line.getTaxRates();
            // Lines without rates share one group, and all tax-free lines share one group whatever
            // their id; the others group by rate id. For example, active lines with rate id 5, a
            // tax-free rate and rate id 5 again give two items: "5" holding the first and third
            // values, then "-1" holding the second.
            String key = rates == null ? "" : rates.isTaxFree() ? "-1" : String.valueOf(rates.getId());
            // The MergedItem keeps the rates object of the first line in its group; later lines in
            // that group only add their value.
            merged.computeIfAbsent(key, k -> new MergedItem(rates)).addValue(line.getValue());
        }
        return new ArrayList<>(merged.values());
    }

    private ProductRef2 posId;
    private Integer paymentForm;

    // the station the sale is made on
    public ProductRef2 getPosId() {
        return posId;
    }

    public void setPosId(ProductRef2 posId) {
        this.posId = posId;
    }

    // the payment form code printed on the invoice; null: the fiscal printer's default
    public Integer getPaymentForm() {
        return paymentForm;
    }

    public void setPaymentForm(Integer paymentForm) {
        this.paymentForm = paymentForm;
    }

    /**
     * False by default, so a document counts as new until setStored(true) marks it as opened from
     * storage.
     */
    private boolean stored;

    // the document as its editor edits it
    public SaleDocument getEditedDocument() {
        // Returns this same object, so edits made through the result change this document.
        return this;
    }

    // not stored yet: the editor made it rather than opening it
    public boolean isNew() {
        return !stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    // gives the lines their ordinals 1..n after lines were loaded or added
    public void renumberLines() {
        // Walks all lines, inactive ones too, in list order, so ordinals match list positions plus
        // one afterwards.
        for (int i = 0; i < lines.size(); i++) {
            lines.get(i).setOrdinal(i + 1);
        }
    }

    /**
     * One instance for the document's lifetime; callers change it in place through the getter.
     */
    private final PrintTexts printSettings = new PrintTexts();

    // the texts and flags printed with the document
    public PrintTexts getPrintSettings() {
        return printSettings;
    }

    // the position given to a key; null when it has none
    public Integer getSortOrder(int key) {
        return sortOrders.get(key);
    }

    public void setSortOrder(int key, int order) {
        sortOrders.put(key, order);
    }

    // calculation modes: which prices of the lines are gross (the others are net)
    public static final int PURCHASE_GROSS = 1;
    public static final int RETAIL_GROSS = 2;
    public static final int VAT_FROM_VALUE = 4;

    private ProductRef2 id;
    private ProductRef2 relatedId;
    private String docNumber;
    /**
     * A bit set of the flags above; setCalculationMode replaces the whole set.
     */
    private int calculationMode;
    /**
     * Set only by the constructor; there is no setter, so the default constructor leaves it 0.
     */
    private int subType;
    private int documentType;
    private boolean extendedPricing;
    /**
     * Set only by the constructor; the default constructor leaves it null.
     */
    private Session session;
    private DatePeriod documentDate;
    private DatePeriod deliveryDate;
    /**
     * Sorted by type with one text per type, so setDescription replaces an earlier text and
     * getPrintContext lists the descriptions in ascending type order.
     */
    private final Map<Integer, String> descriptions = new TreeMap<>();
    private String correctionDescription;
    private String remarks;
    /**
     * All lines, active or not, in document order; getLine, removeLine and getLinePrice index this
     * list, while getItem indexes only the active lines.
     */
    private final List<DocumentLine> lines = new ArrayList<>();
    /**
     * Shares its record objects with connectedLinks, and getLinks returns this live list.
     */
    private final List<DataRecord> links = new ArrayList<>();

    /**
     * Leaves calculationMode at 0 (every price net), subType and documentType at 0, and the
     * session null.
     */
    public SaleDocument() {
    }

    // a document whose purchase / retail prices are gross as the flags say, of that sub type and
    // document type, in the session it is edited in
    public SaleDocument(boolean purchaseGross, boolean retailGross, boolean vatFromValue, int subType, Session session,
            int documentType, boolean extendedPricing) {
        // The flags are OR-ed into one bit set: purchase gross and VAT from value with retail net
        // give 1 | 4 = 5.
        this.calculationMode = (purchaseGross ? PURCHASE_GROSS : 0) | (retailGross ? RETAIL_GROSS : 0)
                | (vatFromValue ? VAT_FROM_VALUE : 0);
        this.subType = subType;
        this.session = session;
        this.documentType = documentType;
        this.extendedPricing = extendedPricing;
    }

    // the id of the stored document; null or empty while it is not saved
    public ProductRef2 getId() {
        return id;
    }

    public void setId(ProductRef2 id) {
        this.id = id;
    }

    public ProductRef2 getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(ProductRef2 relatedId) {
        this.relatedId = relatedId;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public int getCalculationMode() {
        return calculationMode;
    }

    public void setCalculationMode(int calculationMode) {
        this.calculationMode = calculationMode;
    }

    public int getSubType() {
        return subType;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public boolean isExtendedPricing() {
        return extendedPricing;
    }

    public Session getSession() {
        return session;
    }

    public DatePeriod getDocumentDate() {
        return documentDate;
    }

    public void setDocumentDate(DatePeriod documentDate) {
        this.documentDate = documentDate;
    }

    public DatePeriod getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(DatePeriod deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    // the text of a description type (52: print the date of issue); null when the document has none
    public String getDescription(int type) {
        return descriptions.get(type);
    }

    public void setDescription(int type, String description) {
        descriptions.put(type, description);
    }

    public String getCorrectionDescription() {
        return correctionDescription;
    }

    public void setCorrectionDescription(String correctionDescription) {
        this.correctionDescription = correctionDescription;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    // a new line of the document's kind, not added yet
    public DocumentLine createLine() {
        DocumentLine line = new DocumentLine();
        // The line takes the document's type so it matches the document it will be added to.
        line.setDocumentType(documentType);
        return line;
    }

    // a new line added at the end of the document (a new row of the editor)
    public DocumentLine createLineData() {
        DocumentLine line = createLine();
        // Renumbering gives the new line ordinal count + 1, which keeps ordinals 1..n.
        addLine(line, true);
        return line;
    }

    // adds the line at the end; renumber gives it the next ordinal, else it keeps its own
    public void addLine(DocumentLine line, boolean renumber) {
        // A negative ordinal is replaced even without renumber. With three lines, a line with
        // ordinal -1 gets 4, while a line with ordinal 7 and renumber false keeps 7; duplicate
        // ordinals are not checked.
        if (renumber || line.getOrdinal() < 0) {
            line.setOrdinal(lines.size() + 1);
        }
        lines.add(line);
    }

    public int getLineCount() {
        return lines.size();
    }

    public DocumentLine getLine(int index) {
        // Indexes all lines, so once a line is inactive this index and getItem's index point at
        // different lines.
        return lines.get(index);
    }

    // the active lines are the document's items
    public int getItemCount() {
        // Rebuilds the filtered list on each call, so each count walks every line.
        return activeLines().size();
    }

    public DocumentLine getItem(int index) {
        // The index counts active lines only: with A active, B inactive and C active, getItem(1)
        // is C while getLine(1) is B.
        return activeLines().get(index);
    }

    public Amount getItemQuantity(int index) {
        // The item quantity is the line's corrected quantity, not its plain quantity.
        return getItem(index).getCorrectedQuantity();
    }

    // the price line i is sold at (its retail gross price)
    public Amount getLinePrice(int index) {
        // Takes an index into all lines, not into the active items.
        return getLine(index).getRetailPriceGross();
    }

    public SaleLine getSaleLine(int index) {
        // The view has no editor and wraps the document's own line, so setters on the view change
        // that line directly.
        return new SaleView(null, this, getLine(index));
    }

    // removes line i; renumber gives the lines after it their new ordinals
    public void removeLine(int index, boolean renumber) {
        // The later lines move down one position, so their ordinals are one above their new
        // positions until renumbered.
        lines.remove(index);
        // Renumbering starts at the removed position. With ordinals 1..4, removing index 1 leaves
        // 1, 2, 3 when renumbering and 1, 3, 4 when not.
        for (int i = index; renumber && i < lines.size(); i++) {
            lines.get(i).setOrdinal(i + 1);
        }
    }

    /**
     * Returns a new list in document order, so callers can keep or alter it without touching the
     * lines.
     */
    private List<DocumentLine> activeLines() {
        List<DocumentLine> active = new ArrayList<>();
        for (DocumentLine line : lines) {
            if (line.isActive()) {
                active.add(line);
            }
        }
        return active;
    }

    // a link to another document: its id, the kind of link and the reference text
    public void addLink(ProductRef2 documentId, int kind, String reference) {
        // The keys DocId, Type and Reference are the ones toLinkedDocument, getLinkedId and
        // removeLinks read back.
        DataMap link = new DataMap();
        link.put("DocId", documentId);
        link.put("Type", Integer.valueOf(kind));
        link.put("Reference", reference);
        links.add(link);
    }

    public List<DataRecord> getLinks() {
        return links;
    }

    // the links to the documents the saved one takes in (ConnectedInDocumentTable); also among getLinks
    private final List<DataRecord> connectedLinks = new ArrayList<>();
    // the operator chose to settle the returnable packages on the invoice (package mode ASK)
    private boolean packageRotation;

    public void addConnectedLink(ProductRef2 documentId, int kind, String reference) {
        addLink(documentId, kind, reference);
        // Takes the record addLink has just appended, so both lists hold the same object and it is
        // stored once in toRecord.
        connectedLinks.add(links.get(links.size() - 1));
    }

    public List<LinkedDocument> getLinkedDocuments() {
        List<LinkedDocument> result = new ArrayList<>();
        for (DataRecord link : links) {
            result.add(toLinkedDocument(link));
        }
        return result;
    }

    public LinkedDocument[] getConnectedDocuments() {
        // Sized and filled in the order the connected links were added.
        LinkedDocument[] result = new LinkedDocument[connectedLinks.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = toLinkedDocument(connectedLinks.get(i));
        }
        return result;
    }

    private static LinkedDocument toLinkedDocument(DataRecord link) {
        // The reference is read only when the record has a value for it; otherwise the
        // LinkedDocument gets null.
        return new LinkedDocument(link.getRef("DocId"), link.getInteger("Type").intValue(),
                link.hasValue("Reference") ? link.getString("Reference") : null);
    }

    // the id of the first link of that kind; null when there is none
    public ProductRef2 getLinkedId(int kind) {
        // Searches in the order links were added, so the earliest link of the kind wins.
        for (DataRecord link : links) {
            if (link.getInteger("Type").intValue() == kind) {
                return link.getRef("DocId");
            }
        }
        return null;
    }

    // drops the link to the warehouse document (kind 17) of an earlier save
    public void clearWarehouseLinks() {
        removeLinks(17);
    }

    // drops the link to the pay-in (kind 18) of an earlier save
    public void clearPayInLinks() {
        removeLinks(18);
    }

    private void removeLinks(int kind) {
        // Both lists are filtered by the same Type, so connectedLinks stays a subset of links.
        links.removeIf(link -> link.getInteger("Type").intValue() == kind);
        connectedLinks.removeIf(link -> link.getInteger("Type").intValue() == kind);
    }

    public boolean isPackageRotation() {
        return packageRotation;
    }

    public void setPackageRotation(boolean packageRotation) {
        this.packageRotation = packageRotation;
    }

    // the header fields printed on the document
    public DataRecord getPrintContext() {
        // Dates are turned into dates with toDate; a missing date or customer is stored as a null
        // entry rather than left out.
        DataMap rec = new DataMap();
        rec.put("DocId", id);
        rec.put("DocNumber", docNumber);
        rec.put("DocumentType", Integer.valueOf(documentType));
        rec.put("DocumentDate", documentDate == null ? null : documentDate.toDate());
        rec.put("DeliveryDateTime", deliveryDate == null ? null : deliveryDate.toDate());
        rec.put("CustomerId", customer == null ? null : customer.getId());
        rec.put("RelatedId", relatedId);
        rec.put("Remarks", remarks);
        rec.put("CorrectionDescription", correctionDescription);
        // One STRUCT per description, each with its type and text, in ascending type order.
        DataList desc = new DataList(ValueType.STRUCT);
        for (Map.Entry<Integer, String> e : descriptions.entrySet()) {
            DataMap d = new DataMap();
            d.put("Type", e.getKey());
            d.put("description", e.getValue());
            desc.add(d);
        }
        rec.put("Descriptions", desc);
        return rec;
    }

    // the active lines as printed
    public RecordList getPrintData() {
        // Only active lines are printed, unlike toRecord, which stores all of them.
        DataList items = new DataList(ValueType.STRUCT);
        for (DocumentLine line : activeLines()) {
            items.add(line.toRecord());
        }
        return items;
    }

    // the purchase and retail totals of the active lines
    public DataRecord getPrintSummary() {
        // The sums start at zero, and lines missing a purchase total add nothing to that total.
        Amount purchaseNet = AmountFactory.ZERO;
        Amount purchaseGross = AmountFactory.ZERO;
        Amount retailGross = AmountFactory.ZERO;
        for (DocumentLine line : activeLines()) {
            if (line.getTotalPurchaseNet() != null) {
                purchaseNet = purchaseNet.add(line.getTotalPurchaseNet());
            }
            if (line.getTotalPurchaseGross() != null) {
                purchaseGross = purchaseGross.add(line.getTotalPurchaseGross());
            }
            if (line.getCorrectedQuantity() != null) {
                // The retail sum is price times corrected quantity, scaled to two places per line
                // before adding: a price of 3.33 and a quantity of 3 add 9.99. Lines without a
                // corrected quantity are skipped.
                retailGross = retailGross.add(line.getRetailPriceGross().multiply(line.getCorrectedQuantity()).setScale(2));
            }
        }
        DataMap rec = new DataMap();
        // Counts the active lines again through getItemCount, the same lines summed above.
        rec.put("ItemCount", Integer.valueOf(getItemCount()));
        rec.put("TotalPurchaseNetto", purchaseNet.toBigDecimal());
        rec.put("TotalPurchaseBrutto", purchaseGross.toBigDecimal());
        rec.put("TotalRetailBrutto", retailGross.toBigDecimal());
        return rec;
    }

    // the whole document as stored: the header, its lines (DocItems) and links (Links)
    public DataRecord toRecord() {
        // Starts from the print header, so the stored record has the same header keys as the
        // printout.
        DataRecord rec = getPrintContext();
        DataList items = new DataList(ValueType.STRUCT);
        // All lines are stored, inactive ones included.
        for (DocumentLine line : lines) {
            items.add(line.toRecord());
        }
        rec.put("DocItems", items);
        DataList docLinks = new DataList(ValueType.STRUCT);
        for (DataRecord link : links) {
            // The link records are added as they are, with the keys addLink gave them.
            docLinks.add(link);
        }
        rec.put("Links", docLinks);
        return rec;
    }
}
