/*
 * Turns a raw pozdok row into the 11-field item record used by the document code. describeColumns
 * declares the output names with their indexes and types. mapRow fills an array in exactly that
 * index order, reading the input columns by name. Besides converting quantities, prices and VAT,
 * each row triggers a product lookup on the stored connection to fill Barcode.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.ColumnMap;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

/**
 * Konwersja wiersza z bazy do rekordu pozycji dokumentu.
 *
 */
class ItemRowConverter implements QueryOptions {

  IdentifierFactory idMapper = IdentifierFactories.create();
  /**
   * Used only for the per-row product lookup in mapRow.
   */
  DbConnection3 connection = null;

  ItemRowConverter(DbConnection3 connection){
    this.connection = connection;
  }

  @Override
  public ColumnMap describeColumns(ColumnMap input) {
    //Dokument
    ColumnMap map = RecordUtils.newColumnMap();
    map.put("DiscountType", new ColumnDef(0, ValueType.INTEGER));
    map.put("VatRateTaxFree", new ColumnDef(1, ValueType.INTEGER));
    map.put("Quantity", new ColumnDef(2, ValueType.BIGDECIMAL));
    map.put("DiscountValue", new ColumnDef(3, ValueType.BIGDECIMAL));
    map.put("VatRateValue", new ColumnDef(4, ValueType.BIGDECIMAL));
    map.put("VatRateId", new ColumnDef(5, ValueType.IDENTIFIER));
    map.put("BasePrice", new ColumnDef(6, ValueType.BIGDECIMAL));
    map.put("Price", new ColumnDef(7, ValueType.BIGDECIMAL));
    map.put("Storno", new ColumnDef(8, ValueType.INTEGER));
    map.put("ProductId", new ColumnDef(9, ValueType.IDENTIFIER));
    map.put("Barcode", new ColumnDef(10, ValueType.STRING));

    return map;
  }

  @Override
  public Object[] mapRow(ColumnMap mapping, Object[] os) {

    Object[] row = new Object[11];
    Integer stawka = (Integer) os[mapping.get("Stawka").getIndex()];
    BigDecimal plusQty = (BigDecimal) os[mapping.get("IloscPlus").getIndex()];
    BigDecimal minusQty = (BigDecimal) os[mapping.get("IloscMinus").getIndex()];
    BigDecimal priceBeforeDisc = (BigDecimal) os[mapping.get("CenaPrzedRab").getIndex()];
    BigDecimal discountPct = (BigDecimal) os[mapping.get("RabatProc").getIndex()];

    //DiscountType
    if(discountPct.compareTo(BigDecimal.ZERO) > 0){
      // A positive RabatProc gives DiscountType 1, else 0. Next, VatRateTaxFree is 1 only when
      // Stawka is -1, and Quantity is IloscPlus minus IloscMinus (3 and 0 give 3).
      row[0] = 1;
    } else {
      row[0] = 0;
    }
    //VatRateTaxFree
    row[1] = stawka.compareTo(-1) == 0 ? new Integer(1) : new Integer(0);
    //Quantity
    row[2] = plusQty.subtract(minusQty);
    //VatRateValue
    row[4] = os[mapping.get("Stawka").getIndex()];
    // VatRateValue is Stawka moved two decimal places left, so 2300 gives 23.00; the else branch
    // handles a BigDecimal value.
    if(row[4] instanceof Integer) {
      row[4] = AmountFactory.of(new BigDecimal((Integer)row[4])).movePoint(-2).toBigDecimal();
    } else {
      row[4] = AmountFactory.of((BigDecimal)row[4]).movePoint(-2).toBigDecimal();
    }
    //VatRateId
    row[5] = idMapper.createIntIdentifier(stawka);
    //Price
    //BasePrice
    Amount price = AmountFactory.of(priceBeforeDisc);
    // The price with VAT is CenaPrzedRab plus CenaPrzedRab × Stawka × 0.0001, so 100 with Stawka
    // 2300 gives 123.
    Amount rate = AmountFactory.of(os[mapping.get("Stawka").getIndex()].toString()).multiply(AmountFactory.of("0.0001"));
    Amount priceWithRate = price.add(AmountFactory.of(priceBeforeDisc).multiply(rate));
    row[6] = priceWithRate.setScale(2).toBigDecimal();
    // Price keeps full scale, while BasePrice above is set to scale 2. Next, DiscountValue is
    // RabatProc times 100, so 0.15 gives 15.
    row[7] = priceWithRate.toBigDecimal();
    //DiscountValue
    row[3] = discountPct.movePointRight(2);
    //Storno
    row[8] = 0;
    //ProductId
    ProductRef2 product = idMapper.createIntIdentifier(RecordUtils.toInt(os[mapping.get("TowId").getIndex()]));
    row[9] = product;
    //Barcode
    row[10] = "";

    // Barcode starts as an empty string and is replaced by the kod field of the product loaded
    // through ProductSqlBuilder, one query per row. A DbException is rethrown as RecordException
    // carrying its description.
    try {
      row[10] = ProductSqlBuilder.loadProductRecord(connection, product, idMapper, false).getString("kod");
    } catch (DbException ex) {
      throw new RecordException("TCurencyUdrRowConverter " + ex.getDescription(), ex);
    }

    return row;
  }

}
