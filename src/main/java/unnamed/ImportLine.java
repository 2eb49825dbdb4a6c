/*
 * Exposes one import line read-only through accessors that return its record list, texts, amounts,
 * discount, tax rates, price data, kind and ProductRef2 identifiers; nothing here sets them.
 */
package unnamed;

/**
 * One parsed line of a document import file. The members keep the one-letter names of the import
 * contract that InventoryImportLine implements; b() is the code, d() the quantity, y()/x() the
 * price, z() the line kind.
 */
public interface ImportLine {

    RecordList a();

    String b();

    String c();

    Amount d();

    Amount e();

    Amount f();

    Amount g();

    Amount h();

    Amount i();

    Amount j();

    Discount k();

    String l();

    TaxRates m();

    String n();

    String o();

    Integer p();

    int q();

    Amount r();

    Amount s();

    ProductRef2 t();

    String u();

    String v();

    String w();

    PriceInfo x();

    PriceInfo y();

    ImportLineType z();

    Integer A();

    ProductRef2[] B();
}
