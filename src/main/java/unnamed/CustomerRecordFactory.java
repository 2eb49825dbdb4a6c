/*
 * Turns parties and the seller's company into printable data. create copies an invoice party's
 * fields into an anonymous CustomerRecord at call time. toRecord fills a DataMap for the seller
 * block of an invoice.
 */
package unnamed;

// Makes the printed form (CustomerRecord) of an invoice party.
public class CustomerRecordFactory {

    /**
     * Kept for getContext and passed on to create.
     */
    private final ItemContext context;

    private CustomerRecordFactory(ItemContext context) {
        this.context = context;
    }

    // a factory for the parties shown in one editor session
    public static CustomerRecordFactory forContext(ItemContext context) {
        return new CustomerRecordFactory(context);
    }

    public ItemContext getContext() {
        return context;
    }

    public CustomerRecord createRecord(InvoiceParty party) {
        return create(party, context);
    }

    // the seller's data as printed on a VAT invoice (TaxPayerPrintData); null for no company
    public static DataMap toRecord(CompanyRecord company) {
        if (company == null) {
            return null;
        }
        DataMap rec = new DataMap();
        rec.put("Name", company.getName());
        // The street part comes from getUlicaDomLokal as it stands.
        rec.put("Address", company.getUlicaDomLokal());
        rec.put("ZIPCode", company.getZIPCode());
        rec.put("City", company.getCity());
        rec.put("Nip", company.getNip());
        rec.put("BDO", company.getBDO());
        rec.put("BankAccount", company.getBankAccount());
        return rec;
    }

    // name, "street, postal code city", NIP and code of the party; null for no party
    public static CustomerRecord create(final InvoiceParty party, ItemContext context) {
        if (party == null) {
            return null;
        }
        final String name = party.getName();
        // Example: "Lipowa 5", "00-950" and "Kraków" give "Lipowa 5, 00-950 Kraków". With no
        // street the result is "00-950 Kraków", and with no postal code or city only the street
        // remains.
        final String address = join(party.getAddress(), join(party.getPostalCode(), party.getCity(), " "), ", ");
        // A null tax id becomes "", while name and code may stay null.
        final String taxId = party.getTaxId() == null ? "" : party.getTaxId();
        final String code = party.getCode();
        // The values are read once, before this point, so later changes to the party do not show
        // in the record.
        return new CustomerRecord() {
            public String getName() {
                return name;
            }

            public String getAddress() {
                return address;
            }

            public String getTaxId() {
                return taxId;
            }

            public String getCode() {
                return code;
            }
        };
    }

    private static String join(String a, String b, String separator) {
        // Null or empty parts are dropped along with their separator; two null parts give "".
        if (a == null || a.isEmpty()) {
            return b == null ? "" : b;
        }
        return b == null || b.isEmpty() ? a : a + separator + b;
    }
}
