/*
 * Reads and writes document line items in the pozdok table and writes VAT breakdown rows to
 * RozbicieDok. loadItems runs the item select for one document and hands each row to
 * ItemRowConverter, which yields records with Quantity, Price, DiscountType and VAT fields.
 * createItem reads records with largely the same field names, computes net prices, the discount
 * fraction and tax, and passes the resulting map to insertItem. insertItem binds the map in the
 * 22-placeholder order of insertItemsSql. saveVatBreakdown stands apart and writes one per-rate
 * totals row.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.util.ArrayList;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.TaxRates;
import unnamed.TaxRatesFactory;

/**
 * Data access object for document items ({@code POZDOK} table).
 */
class DocumentItemDao {

  private static String selectItemsSql() {
    return "select DokId,Kolejnosc,NrPozycji,TowId,TypPoz," +
            "IloscPlus,IloscMinus,PoziomCen,Metoda," +
            "CenaDomyslna,CenaPrzedRab,RabatProc," +
            "CenaPoRab,Wartosc,CenaDet,CenaMag," +
            "Stawka,TypTowaru,IleWZgrzewce " +
            "from pozdok where dokid=? ";
  }

  /**
   * Binds docRef, turned into an id by idMapper, to the single dokid placeholder and passes
   * withNames straight to the query. The converter gets this connection because it runs a product
   * lookup for every row.
   */
  static RecordCursor loadItems(
          ProductRef2 docRef,
          DbConnection3 connection,
          IdentifierFactory idMapper,
          boolean withNames) throws DbException {
    return DbConnectionFactory.query(
            connection,
            selectItemsSql(),
            DbConnectionFactory.idParams(docRef, idMapper),
            new ItemRowConverter(connection),
            withNames);
  }

  /**
   * Twenty-two columns and placeholders: insertItem binds them by position 1 to 22, so a column
   * added here needs a parameter at the same index there.
   */
  private static String insertItemsSql() {
    return "INSERT INTO  PozDok (" +
            "DokId,Kolejnosc,NrPozycji,TowId,TypPoz," +
            "IloscPlus,IloscMinus,PoziomCen,Metoda," +
            "CenaDomyslna,CenaPrzedRab,RabatProc," +
            "CenaPoRab,Wartosc,CenaDet,CenaMag," +
            "Stawka,TypTowaru, IleWZgrzewce,StawkaDod,Netto,Podatek) " +
            "VALUES (" +
            "?,?,?,?,?,?, " +
            "?,?,?,?,?,?, " +
            "?,?,?,?,?,?, " +
            "?,?,?,?" +
            ")";
  }

  /**
   * Tolerates missing optional keys: StawkaDod defaults to 0, and Netto and Podatek are bound as
   * null. Returns whatever DbConnectionFactory.execute yields for keyColumn and useGenerator.
   */
  private static Integer insertItem(DataRecord values,
                                    DbConnection3 connection,
                                    IdentifierFactory idMapper,
                                    String keyColumn,
                                    boolean useGenerator) throws DbException {
    String sql = insertItemsSql();
    ArrayList params = DbConnectionFactory.newParams();
    Integer docId = values.getInt("DokId");
    Integer lineNo = values.getInt("Kolejnosc");
    Integer itemNo = values.getInt("NrPozycji");
    Integer productId = values.getInt("TowId");
    Integer itemType = values.getInt("TypPoz");
    BigDecimal plusQty = values.getDecimal("IloscPlus");
    BigDecimal minusQty = values.getDecimal("IloscMinus");
    Integer priceLevel = values.getInt("PoziomCen");
    Integer method = values.getInt("Metoda");
    BigDecimal defaultPrice = values.getDecimal("CenaDomyslna");
    BigDecimal priceBeforeDisc = values.getDecimal("CenaPrzedRab");
    BigDecimal discountPct = values.getDecimal("RabatProc");
    BigDecimal priceAfterDisc = values.getDecimal("CenaPoRab");
    BigDecimal total = values.getDecimal("Wartosc");
    BigDecimal detailPrice = values.getDecimal("CenaDet");
    BigDecimal magazinePrice = values.getDecimal("CenaMag");
    Integer vatRate = values.getInt("Stawka");
    Integer productType = values.getInt("TypTowaru");
    BigDecimal warmingQty = values.getDecimal("IleWZgrzewce");
    Integer vatRateAdd = new Integer(0);
    if (values.has("StawkaDod")) {
      vatRateAdd = values.getInt("StawkaDod");
    }
    BigDecimal netTotal = null;
    // The Netto column is fed from the TotalNetto key, the name under which createItem stores it.
    if (values.has("TotalNetto")) {
      netTotal = values.getDecimal("TotalNetto");
    }
    BigDecimal taxAmount = null;
    if (values.has("Podatek")) {
      taxAmount = values.getDecimal("Podatek");
    }

    params.add(DbConnectionFactory.param(1, docId));
    params.add(DbConnectionFactory.param(2, lineNo));
    params.add(DbConnectionFactory.param(3, itemNo));
    params.add(DbConnectionFactory.param(4, productId));
    params.add(DbConnectionFactory.param(5, itemType));
    params.add(DbConnectionFactory.param(6, plusQty));
    params.add(DbConnectionFactory.param(7, minusQty));
    params.add(DbConnectionFactory.param(8, priceLevel));
    params.add(DbConnectionFactory.param(9, method));
    params.add(DbConnectionFactory.param(10, defaultPrice));
    params.add(DbConnectionFactory.param(11, priceBeforeDisc));
    params.add(DbConnectionFactory.param(12, discountPct));
    params.add(DbConnectionFactory.param(13, priceAfterDisc));
    params.add(DbConnectionFactory.param(14, total));
    params.add(DbConnectionFactory.param(15, detailPrice));
    params.add(DbConnectionFactory.param(16, magazinePrice));
    params.add(DbConnectionFactory.param(17, vatRate));
    params.add(DbConnectionFactory.param(18, productType));
    params.add(DbConnectionFactory.param(19, warmingQty));
    params.add(DbConnectionFactory.param(20, vatRateAdd));
    params.add(DbConnectionFactory.param(21, netTotal));
    params.add(DbConnectionFactory.param(22, taxAmount));
    Integer insertedId = DbConnectionFactory.execute(
            connection,
            sql,
            params,
            keyColumn,
            useGenerator);

    return insertedId;
  }

  static Integer createItem(
          DataRecord record,
          Integer docId,
          Integer lineNo,
          DbConnection3 connection,
          IdentifierFactory idMapper,
          String keyColumn,
          boolean useGenerator,
          double magazinePrice,
          double detailPrice) throws DbException {
    // Built from the VAT rate id, the rate value and a tax-free flag (VatRateTaxFree equal to 1),
    // it drives the net price and tax below.
    TaxRates taxRates = TaxRatesFactory.of(
            record.getRef("VatRateId"),
            AmountFactory.of(record.getDecimal("VatRateValue")),
            record.getInt("VatRateTaxFree").intValue() == 1);
    DataMap map = new DataMap();
    map.put("DokId", docId);
    map.put("Kolejnosc", lineNo);
    // Both ordering fields take lineNo, so the position number always equals the order number.
    map.put("NrPozycji", lineNo);
    map.put("TowId", idMapper.toId(record.getRef("ProductId")));

    if (record.getInt("IsReturn").intValue() == 1) {
      map.put("TypPoz", 1);
    } else {
      map.put("TypPoz", 4);
    }

    Amount quantity = AmountFactory.of(record.getDecimal("Quantity"));
    // The sign picks the column. A negative amount goes to IloscMinus as it is, with IloscPlus
    // zero. Zero or positive goes to IloscPlus: quantity 2 gives IloscPlus 2 and IloscMinus 0.
    if (quantity.compareTo(AmountFactory.ZERO) == -1) {
      map.put("IloscPlus", BigDecimal.ZERO);
      map.put("IloscMinus", quantity.toBigDecimal());
    } else {
      map.put("IloscPlus", quantity.toBigDecimal());
      map.put("IloscMinus", BigDecimal.ZERO);
    }
    map.put("PoziomCen", record.getInt("DiscountType"));
    map.put("Metoda", 0);

    //Obliczenia
    Amount discount = AmountFactory.ZERO;
    // discount ends as a fraction with 4 decimals. Type 1 reads DiscountValue as a percent, so 15
    // gives 0.1500. Type 2 reads it as an amount off the gross total: DiscountValue 10 with
    // TotalBrutto 90 gives 10 / (90 + 10) = 0.1000. Any other type leaves zero.
    switch (record.getInt("discounttype")) {
      case 1:  { // Procent
        discount = AmountFactory.of(record.getDecimal("DiscountValue")).divide(AmountFactory.HUNDRED, 4);
        break;
      }
      case 2: {  //Rabat
        Amount totalGross = AmountFactory.of(record.getDecimal("TotalBrutto"));
        Amount discountValue = AmountFactory.of(record.getDecimal("DiscountValue"));
        discount = discountValue.divide(totalGross.add(discountValue), 4);
        break;
      }
      case 0:
      default:
        break;
    }

    // The price is made net by taxRates and then reduced by the fraction, so net 100 with discount
    // 0.1000 gives 90. lineNet is that times quantity, and lineTax is computed from lineNet.
    Amount price = taxRates.toNet(AmountFactory.of(record.getDecimal("Price")));
    Amount priceAfterDisc = price.subtract(AmountFactory.of(discount).multiply(price));

    Amount lineNet = priceAfterDisc.multiply(quantity);
    Amount lineTax = taxRates.taxOf(lineNet);

    Amount netTotal = lineNet;
    // The record's TotalNetto and TotalBrutto replace the computed values, with tax taken as gross
    // minus net at scale 2: 100.00 and 81.30 give 18.70. An ArithmeticException keeps the computed
    // values; if only the second line throws, netTotal keeps the record value.
    try {
      netTotal = AmountFactory.of(record.getDecimal("TotalNetto")).setScale(2);
      lineTax = AmountFactory.of(record.getDecimal("TotalBrutto")).setScale(2).subtract(netTotal);
    } catch (ArithmeticException ignored) {

    }

    map.put("RabatProc", discount.toBigDecimal());
    map.put("CenaDomyslna", price.toBigDecimal());
    map.put("CenaPoRab", priceAfterDisc.toBigDecimal());
    map.put("CenaPrzedRab", price.toBigDecimal());
    // Wartosc keeps the computed lineNet even when netTotal came from the record, so the two can
    // differ.
    map.put("Wartosc", lineNet.toBigDecimal());
    map.put("CenaDet", new BigDecimal(detailPrice));
    map.put("CenaMag", new BigDecimal(magazinePrice));
    map.put("Stawka", idMapper.toId(record.getRef("VatRateId")));
    map.put("TypTowaru", record.getInt("ProductType"));
    map.put("IleWZgrzewce", BigDecimal.ZERO);
    map.put("TotalNetto", netTotal.toBigDecimal());
    map.put("Podatek", lineTax.toBigDecimal());

    return insertItem(map, connection, idMapper, keyColumn, useGenerator);
  }

  /**
   * Writes one RozbicieDok row from a record holding DokId and Stawka references and four amounts.
   * Ids are mapped by a fresh IdentifierFactories.create() mapper, and an empty key column is
   * passed to execute. A RecordException is wrapped in DbException; DbException propagates without
   * a throws clause, so it is unchecked.
   */
  static void saveVatBreakdown(DataRecord record,
                               DbConnection3 connection,
                               boolean useGenerator) {

    String sql = " INSERT INTO  RozbicieDok(DokId,Stawka,Netto,Podatek,NettoDet,PodatekDet) VALUES (?,?,?,?,?,?)";
    ArrayList params = DbConnectionFactory.newParams();
    try {
      params.add(DbConnectionFactory.param(1, IdentifierFactories.create().toId(record.getRef("DokId"))));
      params.add(DbConnectionFactory.param(2, IdentifierFactories.create().toId(record.getRef("Stawka"))));
      params.add(DbConnectionFactory.param(3, record.getDecimal("Netto")));
      params.add(DbConnectionFactory.param(4, record.getDecimal("Podatek")));
      params.add(DbConnectionFactory.param(5, record.getDecimal("NettoDet")));
      params.add(DbConnectionFactory.param(6, record.getDecimal("PodatekDet")));
      DbConnectionFactory.execute(connection, sql, params, "", useGenerator);
    } catch (RecordException e) {
      throw new DbException(e.getMessage(), e);
    } catch (DbException e) {
      throw e;
    }
  }
}
