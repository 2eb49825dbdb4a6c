/*
 * Finds the stored receipt that an incoming document record refers to and returns a map of its
 * header, contractors, descriptions and pay-in flag. It returns null when no matching receipt
 * exists. The receipt is located in up to three ways: from pos and receipt numbers embedded in a
 * document text, from the receipt id alone matched against the document id, or by the document
 * number. Before any output is built, the receipt's type must equal the incoming type as
 * translated by mapDocumentType, and its document info must exist.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pl.com.galnolix.pos72db.Contractor;
import pl.com.galnolix.pos72db.DocumentInfo;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.PosInfo;

class DocumentFactory
{
    /**
     * Reads dokId, TypDok and the TekstDokTable list from record and uses conn_master for every
     * lookup. It throws for an unmapped TypDok and returns null when the receipt, a type match or
     * its document info is missing.
     */
    static DataRecord buildDocument(DataRecord record, DbConnection3 conn_master)
            throws Exception
    {
        int posId = 0;
        int receiptId = 0;
        int kontrahentId = 0;
        String dokId = String.valueOf(record.getValue("dokId"));
        
        // An unsupported TypDok ends the call here with an exception, before any database read.
        Integer invocieType = mapDocumentType(record.getInteger("TypDok"));
        
        String extraInfo = "";
        // Only the first text whose Znaczenie is 16 is used, and entries without Znaczenie are
        // skipped. With no such text, extraInfo stays empty and the receipt is later sought by
        // document number.
        RecordList external_fields = record.getList("TekstDokTable");
        for (int i = 0; i < external_fields.size(); i++)
        {
            DataRecord field = (DataRecord) external_fields.get(i);
            if (field.hasField("Znaczenie"))
            {
                if (field.getInteger("Znaczenie").intValue() == 16)
                {
                    extraInfo = field.getString("Tekst");
                    break;
                }
            }
        }
        
        //odczyt ReceiptId z tekstu dokumentu
        if (extraInfo.length() > 0)
        {
            // The expected layout is prefix;pos;receipt. For example "RT;3;120" gives receiptId
            // 120 and the id of pos number 3, while "MM;5;77" takes 5 directly as posId. A missing
            // part or a non-numeric value ends parsing silently. receiptId is parsed first, so it
            // can be set while posId stays 0, which also happens with an unknown prefix.
            String[] extraInfList = extraInfo.split("[;]");
            try
            {
                receiptId = Integer.parseInt(extraInfList[2]);
                if (extraInfList[0].equalsIgnoreCase("RT"))
                {
                    // For RT the middle number is looked up as a pos and replaced by that pos's
                    // id. If no pos is found, posId stays 0 and the search below matches by
                    // document id instead.
                    PosInfo pos = PosInfo.find(conn_master,
                            Integer.parseInt(extraInfList[1]), false);
                    if (pos != null)
                    {
                        posId = pos.getId();
                    }
                } else if (extraInfList[0].equalsIgnoreCase("MM"))
                {
                    posId = Integer.parseInt(extraInfList[1]);
                }
            } catch (Throwable th)
            {
            }
        }
        
        //odczyt dokumentu po ReceiptId
        ExternalReceipt exrec = null;
        if (receiptId > 0)
        {
            // Without a pos, one receipt id can match several receipts, so the one whose document
            // id equals dokId (ignoring case) is taken, with its pos.
            if (posId <= 0)
            {
                ArrayList<ExternalReceipt> exrecList = ExternalReceipt.findAll(
                        conn_master, receiptId, false);
                for (int ie = 0; ie < exrecList.size(); ie++)
                {
                    if (exrecList.get(ie).getDocumentId().compareToIgnoreCase(
                            dokId) == 0)
                    {
                        exrec = exrecList.get(ie);
                        posId = exrec.getPosId().intValue();
                        break;
                    }
                }
            } else
            {
                try
                {
                    // A failed load counts as not found, so the lookup by document number below
                    // still runs.
                    exrec = ExternalReceipt.load(conn_master, posId, receiptId,
                            false);
                } catch (Exception ignore)
                {
                }
            }
        }
        
        //jesli nie bylo to szukam po numerze dokumentu
        if (exrec == null)
        {
            // This fallback covers texts without a usable receipt id, and cases where the lookups
            // above found nothing.
            ProductRef2 prod = ExternalReceipt.findByNumber(conn_master, dokId,
                    false);
            if (prod != null)
            {
                // The reference carries the pos id at index 0 and the receipt id at index 1, and
                // both overwrite the values parsed from the text.
                posId = IdentifierFactories.create().getIntArrayValue(prod)[0];
                receiptId = IdentifierFactories.create().getIntArrayValue(prod)[1];
                try
                {
                    exrec = ExternalReceipt.load(conn_master, posId, receiptId,
                            false);
                } catch (Exception ignore)
                {
                }
            }
        }
        
        //nie znaleziono dokumentu to nie robie nic
        if (exrec == null) return null;
        
        //sprawdzam czy typ docelowy bedzie równy typowi przychodzącemu
        if (exrec.getDocType().intValue() != invocieType.intValue()) return null;
        
        //potrzeby pobieram informac o faktyrze bo juz wiem ze istnieje
        DocumentInfo dinfo = DocumentInfo.find(conn_master, posId, receiptId,
                false);
        // The document info supplies the issue date and value written at the end, so without it no
        // result is built.
        if (dinfo == null) return null;
        
        Contractor customer = null;
        //odnajdywanie klienta
        if (exrec.getCustomerId() != null)
        {
            // Customer and tax payer are optional: an absent id or an unsuccessful find leaves the
            // matching external id null in the result.
            customer = Contractor.find(conn_master,
                    exrec.getCustomerId().intValue(), false, false);
        }
        Contractor taxpayer = null;
        //odnajdywanie patrznika
        if (exrec.getTaxPayerId() != null)
        {
            taxpayer = Contractor.find(conn_master,
                    exrec.getTaxPayerId().intValue(), false, false);
        }
        
        //pobieranie dańych opisowykgh
        //ReceiptDescriptionTable
        DataList desc_list = new DataList(ValueType.STRUCT);
        // Each description type becomes one DataMap holding DescType and Description. The list
        // follows the HashMap's key order, which is not sorted.
        HashMap<Integer, String> descr_list = Pos72ReceiptDescription.loadTexts(
                conn_master, posId, receiptId, false);
        Iterator<Integer> ite = descr_list.keySet().iterator();
        while (ite.hasNext())
        {
            Integer decrType = ite.next();
            String descrStr = descr_list.get(decrType);
            DataMap dm = new DataMap();
            dm.put("DescType", decrType);
            dm.put("Description", descrStr);
            desc_list.add(dm);
        }
        //pobieranie rozliczeń dokumentu
        DataRecord payIn = NamedQueryParams
                .querySingle(
                        conn_master,
                        " SELECT * FROM ReceiptToReceipt rr WHERE rr.receiptId2 = "
                                + receiptId + "  AND rr.PosId2 = " + posId
                                + " AND rr.Type = 18",
                        NamedQueryParams.newParams(), (QueryOptions) null, false);

        // A ReceiptToReceipt row of type 18 that names this receipt as its second side counts as a
        // settlement; its presence alone sets ExistPayIn.
        boolean existPayIn = false;
        if (payIn != null)
        {
            existPayIn = true;
        }

        DataMap result = new DataMap();

        // Ids, number and type come from the receipt that was found, not from the incoming record.
        result.put("ReceiptId", exrec.getReceiptId());
        result.put("Posid", exrec.getPosId());
        result.put("DocNr", exrec.getDocNumber());
        // dateOnly keeps the operation date without its time.
        result.put("OperationDate", exrec.getOperationDate().dateOnly());
        result.put("Type", exrec.getDocType());
        result.put("CustomerId", exrec.getCustomerId());
        if (customer != null)
        {
            result.put("CustomerExternalId", customer.getExternalId());
        } else
        {
            // The key is written in both branches and holds null when no customer was found.
            result.put("CustomerExternalId", (String) null);
        }
        result.put("TaxPayerId", exrec.getTaxPayerId());
        if (taxpayer != null)
        {
            result.put("TaxPayerExternalId", taxpayer.getExternalId());
        } else
        {
            result.put("TaxPayerExternalId", (String) null);
        }
        result.put("ReceiptDescriptionTable", desc_list);
        result.put("DocExtIssueDateTime", dinfo.getIssueDate().toDate());
        result.put("DocExtValue1", dinfo.getValue().toBigDecimal());
        result.put("ExistPayIn", Boolean.valueOf(existPayIn));

        return result;
    }
    
    /**
     * Translates the incoming type code to the stored receipt type: 33 gives 31 and 5 gives 14.
     * Every other code is rejected with an exception naming the code.
     */
    private static Integer mapDocumentType(Integer type)
            throws Exception
    {
        switch (type.intValue())
        {
            case 33:
                return 31;
            case 5:
                return 14;
            default:
            {
                throw new Exception(
                        "Nie obsługiwany typ dokumentu do aktualizacji "
                                + type.toString());
            }
        }
    }
}
