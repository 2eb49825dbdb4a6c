/*
 * Writes a correction of a stored receipt and reads a stored receipt back. Both use a shared
 * DbConnection3, and an IdentifierFactory that turns external references into integer document
 * ids. saveReceiptCorrection opens a transaction and builds header totals from the items, stored
 * prices and stock. It then inserts the header and adds the link to the original receipt, item
 * rows, stock changes, per-rate VAT rows, register link, data slots and a settlement, committing
 * at the end. readReceipt assembles one record from the header, extra-data rows, grouped payments,
 * items and the register number, and both methods close the connection afterwards only when their
 * last boolean flag is true.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ConfigException;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.ContractorDocuments;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DatabaseException;
import unnamed.DateUtils;
import unnamed.DatePeriod;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.SaleLoadException;
import unnamed.TaxRates;
import unnamed.TaxRatesFactory;
import unnamed.ValueType;

public class ReceiptDocumentDao {

    /**
     * The left join keeps the row even when the register id has no Kasa match; Numer is then null
     * and PosNumberRowMapper turns it into an empty string.
     */
    static private String posNumberQuery = "SELECT Numer FROM DokKasa LEFT JOIN Kasa on DokKasa.KasaId=Kasa.KasaId WHERE  DokKasa.DokId = ?";
    /**
     * The Znaczenie value is fixed in the statement, so callers bind only the document id and the
     * text.
     */
    static String insertTextQuery = "INSERT INTO TekstDok ( DokId,Znaczenie,Tekst) VALUES (?,17,?) ";
    /**
     * Parameter 1 is the new document and parameter 2 the earlier document it depends on.
     */
    static String insertDependencyQuery = "INSERT INTO Zaleznosc ( DokId,PoprzedniDokId) VALUES (?,?) ";

    /**
     * Save a correction of a POS receipt to the database
     */
    static DataRecord saveReceiptCorrection(
            final DataRecord receipt, 
            final int can,
            final String receiptDocCounter,
            final Integer minutes, 
            final Integer docCounter,
            final DbConnection3 conDb,
            final IdentifierFactory subiektMapper,
            final boolean toRound,
            final String additionalInfo,
            boolean leave,
            final String cashRegisterId) throws DatabaseException {
        // Every write below goes through conDb inside the one transaction opened next, and the
        // finally block runs after both commit and rollback.
        try {

            startTransaction(conDb);

            // Keyed by vatRateId.toString(), so items sharing a rate accumulate into one
            // VatSummary and later produce a single breakdown row.
            HashMap vatSums = new HashMap();
            
            DataMap params = new DataMap();

            // The minutes argument is stored as MagId and reused below as the key for price
            // lookups and stock adjustments; unboxing it here means a null value throws
            // NullPointerException.
            params.put("MagId", new Integer(minutes));
            params.put("TypDok", 8);
            params.put("UzId", subiektMapper.getIntValue(receipt.getRef("OperatorId")));
            params.put("Aktywny", 1);
            params.put("Opcja1", 0);
            params.put("Opcja2", 0);
            params.put("Opcja3", 0);
            params.put("Opcja4", 0);
            
            
            
            // Total is summed over every CurrencyInfo entry, e.g. entries of 30.00 and 12.50 give
            // 42.50, which becomes Razem and, negated to -42.50, the amount due and the amount
            // paid.
            BigDecimal totalValue = BigDecimal.ZERO;
            RecordList currencies = receipt.getList("CurrencyInfo");
            for (int i = 0; i < currencies.size(); i++) {
                DataRecord record = (DataRecord) currencies.get(i);
                totalValue = totalValue.add(record.getBigDecimal("Total"));
            }
            
            params.put("KolejnyWDniu", DbQueries.nextDailyCounter(conDb, DateUtils.now(), false)+1);
            params.put("Razem", totalValue);
            params.put("DoZaplaty", totalValue.multiply(new BigDecimal(-1)));
            params.put("zaplacono", totalValue.multiply(new BigDecimal(-1)));
    
            DatePeriod dateTime = DateUtils.now();
            // Time of day as seconds since midnight, e.g. 14:05:09 gives 14*3600 + 5*60 + 9 =
            // 50709.
            params.put("Param3", new Integer(dateTime.getHour()*3600 + dateTime.getMinute()*60 + dateTime.getSecond()));
            
            RecordList items = receipt.getList("DocItems");

            // priceTotal and taxSum come from stored prices, grossSum and taxTotal from stock
            // value, netSum from TotalNetto, and bruttoSum from the tax part, TotalBrutto minus
            // TotalNetto.
            Amount priceTotal = AmountFactory.ZERO;
            Amount taxTotal = AmountFactory.ZERO;
            Amount grossSum = AmountFactory.ZERO;
            Amount taxSum = AmountFactory.ZERO;
            Amount netSum = AmountFactory.ZERO;
            Amount bruttoSum = AmountFactory.ZERO;



            for (int i = 0; i < items.size(); i++) {
                DataRecord item = (DataRecord) items.get(i);
                Amount qty = AmountFactory.of(item.getBigDecimal("Quantity"));
                boolean isTaxFree = item.getInt("VatRateTaxFree").intValue() == 1;
                Amount vatRatePercent = AmountFactory.of(item.getBigDecimal("VatRateValue"));
                Amount gross = AmountFactory.of(item.getBigDecimal("Price"));
                ProductRef2 vatRateId = item.getRef("VatRateId");
                Integer subiektProductId = subiektMapper.getIntValue(item.getRef("ProductId"));
                // The price is looked up by product id and the minutes value, both passed as
                // strings; a missing price counts as zero, so that line adds nothing to priceTotal
                // or taxSum.
                Amount price = DbQueries.findPrice(conDb, subiektProductId.toString(), minutes.toString());
                if(price == null) price = AmountFactory.ZERO;
                // With toRound the unit price is set to scale 2 before multiplying; either way the
                // line value price times quantity is set to scale 2.
                if(toRound) price = price.setScale(2);
                gross = price.multiply(qty).setScale(2);
                priceTotal = priceTotal.add(gross);
                // A SaleLoadException from the VAT calculation is rethrown as DatabaseException
                // with its message and cause, so the outer catch rolls back and wraps it once
                // more.
                try {
                    Amount tax = vatAmount(isTaxFree, vatRatePercent, gross);
                    taxSum = taxSum.add(tax);
                    // taxSum is rescaled after every addition, so it stays at two decimals
                    // throughout the loop.
                    taxSum = taxSum.setScale(2);
                } catch (SaleLoadException ex) {
                    throw new DatabaseException(ex.getMessage(), ex.getCause());
                }
                // The stock figure times the quantity, set to scale 4, is the line's stock value
                // used for grossSum and the per-rate NettoDet.
                Amount stockPrice = AmountFactory.of(DbQueries.findStock(conDb, subiektProductId.toString()));

                // A TaxRates built from this item's rate id, percent and tax-free flag computes
                // the VAT on the stock value.
                TaxRates taxRates = TaxRatesFactory.of(
                        vatRateId,
                        vatRatePercent,
                        isTaxFree
                );

                stockPrice = stockPrice.multiply(qty);
                stockPrice = stockPrice.setScale(4);

                Amount netDetails = AmountFactory.of(item.getBigDecimal("TotalNetto")).setScale(4);
                // Tax for the line is TotalBrutto minus TotalNetto at scale 4, e.g. 12.30 gross
                // and 10.00 net give 2.30.
                Amount taxDetails = AmountFactory.of(item.getBigDecimal("TotalBrutto")).setScale(4).subtract(netDetails);

                Amount taxAmountD = taxRates.calcVat(stockPrice);

                grossSum = grossSum.add(stockPrice);
                taxTotal = taxTotal.add(taxAmountD);
                netSum = netSum.add(netDetails);
                bruttoSum = bruttoSum.add(taxDetails);

                // The first item of a rate creates the entry; later items of that rate add to all
                // four of its amounts.
                if (vatSums.containsKey(vatRateId.toString())) {
                    VatSummary entry = (VatSummary) vatSums.get(vatRateId.toString());
                    entry.netto = entry.netto.add(netDetails);
                    entry.podatek = entry.podatek.add(taxDetails);
                    entry.nettoDet = entry.nettoDet.add(stockPrice);
                    entry.podatekDet = entry.podatekDet.add(taxAmountD);
                } else {
                    VatSummary entry = new VatSummary();
                    entry.vatRateId = vatRateId;
                    entry.netto = netDetails;
                    entry.podatek = taxDetails;
                    entry.nettoDet = stockPrice;
                    entry.podatekDet = taxAmountD;
                    vatSums.put(vatRateId.toString(), entry);
                }
            }
            // The item totals are rounded to two decimals only after summing, so per-line
            // fractions are not rounded separately.
            params.put("Netto", netSum.setScale(2).toBigDecimal());
            params.put("Podatek", bruttoSum.setScale(2).toBigDecimal());
            params.put("podatekMag", taxSum.toBigDecimal());
            params.put("nettoMag", priceTotal.toBigDecimal());
            params.put("podatekDet", taxTotal.setScale(2).toBigDecimal());
            params.put("nettoDet", grossSum.setScale(2).toBigDecimal());


            // The header insert returns the new integer document id that every row written after
            // it refers to.
            Integer subiektDocId = ReceiptHeaderDao.insertReceipt(
                    params,
                    receiptDocCounter,
                    subiektMapper,
                    conDb,
                    additionalInfo, false);
            //Insert dependency row
            insertDependencyRow(conDb, subiektDocId, subiektMapper.getIntValue(receipt.getRef("OriginalReceiptId")), false);
            
            // A text row is written only when AdditionalText is non-null and non-empty.
            if(receipt.getString("AdditionalText")!=null && receipt.getString("AdditionalText").length()>0) 
                insertTextRow(conDb, subiektDocId, receipt.getString("AdditionalText"), false);

            // A second pass over the same items, now that the document id is known, writes the
            // stock change and the item row for each.
            for (int i = 0; i < items.size(); i++) {
                DataRecord item = (DataRecord) items.get(i);

                Integer subiektProductId = subiektMapper.getIntValue(item.getRef("ProductId"));
                BigDecimal qtySold = item.getBigDecimal("Quantity");
                Amount purchasePrice = AmountFactory.ZERO;
                double stockBeforeSale = 0.0;
                // A DatabaseException here is rethrown, so the whole correction is rolled back.
                try {
                    // adjustStock receives the negated quantity, e.g. a quantity of 3 gives -3.0;
                    // the price and stock read next are taken after that adjustment.
                    DbQueries.adjustStock(conDb, subiektProductId.toString(), minutes.toString(), qtySold.doubleValue() * -1d, false);
                    purchasePrice = DbQueries.findPrice(conDb, subiektProductId.toString(), minutes.toString());
                    stockBeforeSale = DbQueries.findStock(conDb, subiektProductId.toString());
                } catch (DatabaseException ex) {
                    throw ex;
                }
                String serialNo = "";
                // The item's position i, the price read above and the stock figure go into the
                // item row.
                DocumentItemDao.createItem(
                        item, 
                        subiektDocId, 
                        Integer.valueOf(i), 
                        conDb, 
                        subiektMapper, 
                        serialNo, 
                        false, 
                        purchasePrice.doubleValue(), 
                        stockBeforeSale);
            }


            // One VAT breakdown row per distinct rate; HashMap iteration gives the rows no fixed
            // order.
            for (Iterator it = vatSums.keySet().iterator(); it.hasNext();) {
                VatSummary entry = (VatSummary) vatSums.get(it.next());
                DataMap data = new DataMap();

                data.put("Stawka", entry.vatRateId);
                // DokId is passed as an identifier built from the new integer id.
                data.put("DokId", IdentifierFactories.create().createIntIdentifier(subiektDocId.intValue()));
                data.put("Netto", entry.netto.setScale(2).toBigDecimal());
                data.put("Podatek", entry.podatek.setScale(2).toBigDecimal());
                data.put("NettoDet", entry.nettoDet.setScale(2).toBigDecimal());
                data.put("PodatekDet", entry.podatekDet.setScale(2).toBigDecimal());

                DocumentItemDao.saveVatBreakdown(data, conDb, false);
            }

            // Links the new document to the register given by cashRegisterId; posNumberQuery reads
            // this link back by DokId.
            String query2 = "Insert Into DokKasa(DokId,KasaId) Values(?,?)";
            ArrayList posParams = DbConnectionFactory.newParams();
            posParams.add(DbConnectionFactory.param(1, subiektDocId));
            posParams.add(DbConnectionFactory.param(2, cashRegisterId));
            DbConnectionFactory.execute(conDb, query2, posParams, "", false);


            // The original receipt id is written to slots 29 and 23 of the correction, and
            // readReceipt reads slot 23 as BasicReceiptId.
            CarDataWriter.writeValue(conDb, subiektDocId.intValue(), 29, receipt.getRef("OriginalReceiptId").toString(), false);

            CarDataWriter.writeValue(conDb, subiektDocId.intValue(), 23, receipt.getRef("OriginalReceiptId").toString(), false);
            //OPTIONAL FIELDS
            if(receipt.hasField("CustomerCode") || receipt.hasField("CustomerCardCode"))
            {
                String customerData = "";
                String customerCode = "";
                if(receipt.hasField("CustomerCode")) customerCode = receipt.getString("CustomerCode");
                if(receipt.hasField("CustomerCardCode")) customerData = receipt.getString("CustomerCardCode");
                
                customerData = customerData + ";" + customerCode + ";";
                CarDataWriter.writeValue(conDb, subiektDocId.intValue(), 33, customerData, false);
            }
            // Slot 23 of the original receipt gets "newId;yyyyMMdd;number", with semicolons in the
            // number turned into commas (A;7 becomes A,7) so the value splits into exactly three
            // fields.
            String additionalInfo123 = subiektDocId + ";" + dateTime.format("yyyyMMdd") + ";" + receiptDocCounter.replace(";", ",");
            CarDataWriter.writeValue(conDb, IdentifierFactories.create().getIntValue(receipt.getRef("OriginalReceiptId")), 23, additionalInfo123, false);
            
            // The settlement against the original receipt is the negated currency total, e.g.
            // 42.50 gives -42.50.
            SettlementDao.insertSettlement(
                      subiektDocId, 
                      1, 
                      IdentifierFactories.create().getIntValue(receipt.getRef("OriginalReceiptId")), 
                      totalValue.multiply(new BigDecimal(-1)), 
                      "",
                      conDb,
                      false);

            // The returned counter is the docCounter argument, not the KolejnyWDniu value stored
            // in the header.
            DataMap map = new DataMap();
            map.put("DocNumber", receiptDocCounter);
            map.put("DocId", IdentifierFactories.create().createIntIdentifier(subiektDocId.intValue()));
            map.put("DocCounter", docCounter);


            // Commit failures are printed and not thrown, so the map is returned in that case as
            // well.
            commitTransaction(conDb);
            return map;

        } catch (ConfigException ex) {
            rollbackTransaction(conDb);
            throw new DatabaseException("Blad przy zapisie korekty do paragonu", ex);
        } catch (DatabaseException ex) {
            rollbackTransaction(conDb);
            throw new DatabaseException("Blad przy zapisie korekty do paragonu", ex);
        } catch (RecordException ex) {
            rollbackTransaction(conDb);
            ex.printStackTrace();
            throw new DatabaseException("Blad przy zapisie korekty do paragonu", ex);
        } catch(DbException ex){
            rollbackTransaction(conDb);
            throw new DatabaseException("Blad przy zapisie korekty do paragonu", ex);
        }
        finally {
            // Closes conDb only when leave is true, after the commit or rollback; otherwise the
            // caller keeps using the connection.
            if(leave)
                conDb.close();
        }
        

    }

    /**
     * Binds the document id and text to insertTextQuery; the sql flag is passed straight to
     * execute.
     */
    static void insertTextRow(final DbConnection3 conDb, final Integer docId, final String text, final boolean sql) throws DbException {

        ArrayList params = new ArrayList();
        params.add(DbConnectionFactory.param(1, docId));
        params.add(DbConnectionFactory.param(2, text));



        DbConnectionFactory.execute(conDb, insertTextQuery, params, "", sql);

    }

    /**
     * Binds both ids to insertDependencyQuery in order; the sql flag is passed straight to
     * execute.
     */
    static void insertDependencyRow(final DbConnection3 conDb, final Integer docId, final Integer previousDocId, final boolean sql) throws DbException {

        ArrayList params = new ArrayList();
        params.add(DbConnectionFactory.param(1, docId));
        params.add(DbConnectionFactory.param(2, previousDocId));

        DbConnectionFactory.execute(conDb, insertDependencyQuery, params, "", sql);

    }

    /**
     * Read POS receipt from the database
     */
    static DataRecord readReceipt(
            final ProductRef2 id, 
            final IdentifierFactory subiektMapper,
            final DbConnection3 conDb, 
            boolean delete) throws DatabaseException {
        // The reads below run on conDb without a transaction, and the delete flag closes the
        // connection in finally.
        try {
            ProductRef2 receiptId = id;

            // The header is found by the integer form of id, and its DokId is the key for the slot
            // and register-number reads further down.
            DataRecord headerRecord = ReceiptHeaderDao.findReceipt(Integer.valueOf(subiektMapper.toId(id)), conDb, false);

            // Either extra-data row may be null; when present, its tekst is split on semicolons.
            DataRecord costam = ContractorDocuments.findHeader(receiptId, conDb, subiektMapper, false);
            DataRecord zip = ContractorDocuments.findSummary(receiptId, conDb, subiektMapper, false);

            DataMap map = new DataMap();
            map.put("DocNumber", headerRecord.getString("NrDok"));
            map.put("DocId", subiektMapper.createIntIdentifier(headerRecord.getInteger("DokId").intValue()));
            map.put("DateTime", headerRecord.getDate("Data"));
            map.put("DocCounter", headerRecord.getInt("KolejnyWDniu"));
            map.put("OperatorId", subiektMapper.createIntIdentifier(headerRecord.getInteger("uzId").intValue()));
            if (costam != null) {
                // Only the first field becomes CustomerCode, e.g. "K12;x" gives "K12".
                map.put("CustomerCode", costam.getString("tekst").split(";")[0]);
            }
            DataList zipList = new DataList(ValueType.STRING);
            if (zip != null) {
                // Each field becomes one coupon string; with no row the list is empty rather than
                // null.
                String zipInfo[] = zip.getString("tekst").split(";");
                for (int i = 0; i < zipInfo.length; i++) {
                    zipList.add(zipInfo[i]);
                }
            }
            map.put("AdditionalLoyaltyCoupon", zipList);
            map.put("PostalCode", (String) null);
            //Suma rabatow
            map.put("TotalDiscount", headerRecord.getBigDecimal("kwota3"));

            //Suma brutto
            map.put("TotalBrutto", headerRecord.getBigDecimal("razem"));
            //Suma netto
            map.put("TotalNetto", headerRecord.getBigDecimal("netto"));
            map.put("TotalVat", headerRecord.getBigDecimal("Podatek"));

            map.put("DepositSold", headerRecord.getBigDecimal("kwota1"));
            map.put("DepositReturned", headerRecord.getBigDecimal("kwota2"));

            map.put("TotalToPay", headerRecord.getBigDecimal("razem"));

            if (map.hasField("TotalBill")) {
                map.put("TotalBill", (BigDecimal)null);
            }
            if (map.hasField("TotalPrepaid")) {
                map.put("TotalPrepaid", (BigDecimal)null);
            }
            if (map.hasField("VatRateInfo")) {
                map.put("VatRateInfo", (RecordList) null);
            }
            
            map.put("BillInfo", BillWriter.write(receiptId, conDb, subiektMapper, false));
            
            // Payments are grouped by a key of five fields joined by semicolons: currency code,
            // payment form id, currency id, rate and default flag. Paid and change amounts are
            // summed per key, e.g. two rows with the same key paying 20 and 30 give 50.
            Map paymentMode= new HashMap();
            Map paymentReturn = new HashMap();
            
            DataList currencyList = new DataList(ValueType.STRUCT);
            
            RecordCursor Cursor = ContractorDocuments.findPayments(receiptId, conDb, subiektMapper, false);
            while(Cursor.hasNext())
            {
                DataRecord parsed = ContractorDocuments.parseRecord(Cursor.nextRecord().getString("tekst"));
                String glued = parsed.getString("kodWaluty")+";"+parsed.getString("idFormyPlatnosci")+";"+parsed.getString("idWaluty")+";"+parsed.getString("przelicznik")+";"+parsed.getString("czydomyslna");
                Amount place = AmountFactory.of(parsed.getString("wplataWrzeczywistej"));
                Amount TempName1 = AmountFactory.of(parsed.getString("resztaWrzeczywistej"));
                if(paymentMode.get(glued)==null)
                {
                    paymentMode.put(glued,place.toBigDecimal());
                }
                else paymentMode.put(glued,((BigDecimal)paymentMode.get(glued)).add((place.toBigDecimal())));
                
                if(paymentReturn.get(glued)==null)
                {
                    paymentReturn.put(glued,TempName1.toBigDecimal());
                }
                else paymentReturn.put(glued,((BigDecimal)paymentReturn.get(glued)).add((TempName1.toBigDecimal())));
            }
            Cursor.close();
            // Both maps receive the same key on every pass of the loop, so the union built here
            // equals either key set.
            Set mode_glued = paymentMode.keySet();
            Set return_glued = paymentReturn.keySet();
            Iterator all_glued = mode_glued.iterator();
            Set joint_glued = new HashSet();
            while(all_glued.hasNext())
            {
                joint_glued.add((String)all_glued.next());
            }
            for(String glued : (Set<String>)return_glued)
            {
                joint_glued.add(glued);
            }
            DataMap PCMCash = new DataMap();
            BigDecimal cashGlued = BigDecimal.ZERO;
            BigDecimal changeGlued = BigDecimal.ZERO;
            String BASE_CURENCY_ID="1";
            DataList ww = new DataList(ValueType.STRUCT);
            for(String glued : (Set<String>)joint_glued)
            {
                // Field 4 equal to "1" sends the key's amounts into one shared cash entry and its
                // payment form into ww.
                if(glued.split(";")[4].equals(BASE_CURENCY_ID))//if it is a base currency
                {
                    String currencyPlunge = glued.split(";")[2];
                    if(paymentMode.get(glued)!=null)
                        cashGlued = cashGlued.add((BigDecimal)paymentMode.get(glued));
                    if(paymentReturn.get(glued)!=null)
                        changeGlued = changeGlued.add((BigDecimal)paymentReturn.get(glued));
                    
                    DataMap paymentSum = new DataMap();
                    paymentSum.put("Description", "");
                    paymentSum.put("valueInCurrency", (BigDecimal)paymentMode.get(glued));
                    // Value and change convert the currency amounts with the rate in field 3, e.g.
                    // 10 at rate 4.25 gives 42.50.
                    paymentSum.put("Value", (((BigDecimal)paymentMode.get(glued)).multiply(new BigDecimal(glued.split(";")[3]))));
                    paymentSum.put("changeInCurrency", (BigDecimal)paymentReturn.get(glued));
                    paymentSum.put("change", (((BigDecimal)paymentReturn.get(glued)).multiply(new BigDecimal(glued.split(";")[3]))));
                    paymentSum.put("PaymentForm", PaymentFormDao.findById(Integer.parseInt(glued.split(";")[1]), conDb, false));
                    
                    ww.add(paymentSum);
                    continue;
                }
                // Every other key yields its own CurrencyInfo entry holding exactly one payment
                // form.
                DataMap currencyValue = new DataMap();
                currencyValue.put("Currency", PcmCurrencyQueries.loadCurrencyById(Integer.parseInt(glued.split(";")[2]), conDb, false));
                currencyValue.put("Total", (((BigDecimal)paymentMode.get(glued)).multiply(new BigDecimal(glued.split(";")[3]))));
                currencyValue.put("TotalInCurrency", (BigDecimal)paymentMode.get(glued));
                currencyValue.put("CurrencyRate", new BigDecimal(glued.split(";")[3]));
                currencyValue.put("changeInCurrency", (BigDecimal)paymentReturn.get(glued));
                currencyValue.put("change", (((BigDecimal)paymentReturn.get(glued)).multiply(new BigDecimal(glued.split(";")[3]))));
                
                
                DataList w = new DataList(ValueType.STRUCT);
                
                DataMap paymentSum = new DataMap();
                paymentSum.put("Description", "");
                paymentSum.put("valueInCurrency", (BigDecimal)paymentMode.get(glued));
                paymentSum.put("Value", (((BigDecimal)paymentMode.get(glued)).multiply(new BigDecimal(glued.split(";")[3]))));
                paymentSum.put("changeInCurrency", (BigDecimal)paymentReturn.get(glued));
                paymentSum.put("change", (((BigDecimal)paymentReturn.get(glued)).multiply(new BigDecimal(glued.split(";")[3]))));
                paymentSum.put("PaymentForm", PaymentFormDao.findById(Integer.parseInt(glued.split(";")[1]), conDb, false));
                w.add(paymentSum);
                
                currencyValue.put("PaymentForms", w);
                currencyList.add(currencyValue);
            }
            // The base-currency entry is always appended last; with no base payments its totals
            // and change stay at zero and ww is empty.
            DataRecord tempRecord = PcmCurrencyQueries.loadCurrencyByMeaning(conDb, false);
            PCMCash.put("Currency", tempRecord);
            PCMCash.put("Total", cashGlued);
            PCMCash.put("TotalInCurrency", cashGlued);
            PCMCash.put("CurrencyRate", tempRecord.getBigDecimal("Rate"));
            PCMCash.put("changeInCurrency", changeGlued);
            PCMCash.put("change", changeGlued);
            PCMCash.put("PaymentForms", ww);
            currencyList.add(PCMCash);
            
            map.put("CurrencyInfo", currencyList);

            map.put("SystemNumber", Integer.valueOf(subiektMapper.toId(id)));

            DataList itemList = new DataList(ValueType.STRUCT);

            // Item records are added as read, without changes.
            RecordCursor itemCursor = DocumentItemDao.loadItems(receiptId, conDb, subiektMapper, false);
            while (itemCursor.hasNext()) {
                itemList.add(itemCursor.nextRecord());
            }
            itemCursor.close();
            map.put("DocItems", itemList);
 

            String originalId1 = CarDataWriter.readValue(conDb, headerRecord.getInt("DokId"), 23, false);
            // A corrected receipt holds its correction here as "id;yyyyMMdd;number" and is no
            // correction itself, so it has no BasicReceiptId.
            if (originalId1 != null && originalId1.contains(";")) originalId1 = null;
            // A null or empty slot, or one cleared above, gives a null BasicReceiptId; otherwise a
            // slot of "345" gives identifier 345.
            if(originalId1 == null || originalId1.isEmpty()) 
            {
                map.put("BasicReceiptId", (ProductRef2)null);
            }else map.put("BasicReceiptId", subiektMapper.createIntIdentifier(AmountFactory.of(originalId1).intValue()));
            
            ArrayList params2 = DbConnectionFactory.newParams();
            params2.add(DbConnectionFactory.param(1, headerRecord.getInt("DokId")));


            // With no row, PosNumber is set to an empty string, so merge always receives a record.
            DataRecord record111 = DbConnectionFactory.querySingle(conDb, posNumberQuery, params2, new PosNumberRowMapper(), false);
            if (record111 == null) {
                DataMap p3 = new DataMap();
                p3.put("PosNumber", "");
                record111 = p3;
            }
            DataRecord mapRecord = map;

            return RecordUtils.merge(mapRecord, record111);

        } catch (DbException ex) {
            throw new DatabaseException("readReceiptList "  + ex.getMessage(), ex);
        } catch (NumberFormatException ex) {
            throw new DatabaseException("readReceiptList ", ex);
        } catch (RecordException ex) {
            throw new DatabaseException("readReceiptList ", ex);
        } finally {
            if(delete) conDb.close();
        }
    }


    /**
     * A ConnectionException becomes a ConfigException, which saveReceiptCorrection catches and
     * rolls back; a ConnectionException2 is only printed, and the save continues.
     */
    private static void startTransaction(DbConnection3 conDb) throws ConfigException {
        try {
            conDb.beginTransaction();
        } catch (ConnectionException ex) {
            throw new ConfigException(ex.getMessage(), ex);
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Commit the already open transaction
     *
     */
    private static void commitTransaction(DbConnection3 conDb) {

        try {
            conDb.commit();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Failures are printed and not thrown, so the DatabaseException raised by the caller is the
     * one that propagates.
     */
    private static void rollbackTransaction(DbConnection3 conDb) {
        try {
            conDb.rollback();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tax-free items give zero; otherwise a new TaxRates set to taxPercent computes the VAT of the
     * gross amount.
     */
    private static Amount vatAmount(boolean taxFree, Amount taxPercent, Amount gross) throws SaleLoadException {

        if (taxFree) {
            return AmountFactory.ZERO;
        }
        TaxRates taxRates = TaxRatesFactory.create();

        taxRates.setRate(AmountFactory.of(taxPercent));

        return taxRates.calcVat(gross);

    }
}
