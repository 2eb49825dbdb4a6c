/*
 * Holds one price row of a schedule for SchedulePriceBuffer: the schedule and product ids,
 * dateFrom and dateTo, four prices both as stored and with VAT added, and product details used by
 * buildProductsStruct. The constructor reads everything from one DataRecord. When the buffer
 * merges a newer row for the same schedule and product, copyFrom overwrites the date and price
 * fields in place and records active-flag changes in the owner's pendingProductIds.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.util.Date;

import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.IdentifierFactory;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

class PriceEntry {
    private boolean active;
    private boolean openPrice;
    /**
     * Package-visible and read directly by SchedulePriceBuffer.buildProductsStruct to choose which
     * date test applies to this entry.
     */
    boolean promotion;
    private Date dateFrom;
    private Date dateTo;
    private Date changeDate;
    private ProductRef2 harmId;
    private ProductRef2 productId;
    private BigDecimal price1;
    private BigDecimal price2;
    private BigDecimal price3;
    private BigDecimal price4;
    /**
     * Prices exactly as stored, kept alongside the VAT-inclusive price1 to price4 so that callers
     * can read either.
     */
    private BigDecimal rawPrice1;
    private BigDecimal rawPrice2;
    private BigDecimal rawPrice3;
    private BigDecimal rawPrice4;
    String productName;
    String productAbbrevName;
    private int vatRate;
    private String pkwiu;
    private String code;

    /**
     * Buffer whose pendingProductIds copyFrom appends to.
     */
    final SchedulePriceBuffer owner;

    PriceEntry(SchedulePriceBuffer owner, final DataRecord current) {
        this.owner = owner;
        active = false;
        this.openPrice = false;
        promotion = false;

        dateFrom = DateUtils.fromDate(current.getDate("waznyOd")).toDate();
        dateTo = DateUtils.fromDate(current.getDate("waznyDo")).toDate();
        harmId = current.getRef("HarmId");
        productId = current.getRef("TowId");


        vatRate = current.getInteger("VatRate");
        Amount vatValue = AmountFactory.of(vatRate);
        rawPrice1 = current.getDecimal("Price1");
        rawPrice2 = current.getDecimal("Price2");
        rawPrice3 = current.getDecimal("Price3");
        rawPrice4 = current.getDecimal("Price4");
        if (vatRate > 0) {
            // vat rate is stored in hundredths of a percent
            final Amount factor =
                vatValue.multiply(AmountFactory.of(0.0001)).add(AmountFactory.ONE);
            price1 = AmountFactory.of(current.getDecimal("Price1")).multiply(factor).toBigDecimal();
            price2 = AmountFactory.of(current.getDecimal("Price2")).multiply(factor).toBigDecimal();
            price3 = AmountFactory.of(current.getDecimal("Price3")).multiply(factor).toBigDecimal();
            price4 = AmountFactory.of(current.getDecimal("Price4")).multiply(factor).toBigDecimal();
        } else {
            // A rate of zero or below leaves the prices unchanged, so price1 equals rawPrice1.
            price1 = current.getDecimal("Price1");
            price2 = current.getDecimal("Price2");
            price3 = current.getDecimal("Price3");
            price4 = current.getDecimal("Price4");
        }
        openPrice = current.getBoolean("CenaOtwarta");
        active = current.getBoolean("Aktywny");
        changeDate = current.getDate("Zmiana");

        productName = current.getString("Name");
        productAbbrevName = current.getString("AbbrevName");
        // Only the value 1 marks a promotion; 0 or any other value leaves it false.
        if (current.getInteger("IsPromotion").intValue() == 1) {
            promotion = true;
        } else {
            promotion = false;
        }
        vatRate = current.getInteger("VatRate");

        pkwiu = current.getString("PKWIU");
        code = current.getString("kod");


    }

    ProductRef2 getProductId() {
        return productId;
    }

    int getVatRate() {
        return vatRate;
    }

    String getCode() {
        return code;
    }

    String getPkwiu() {
        return pkwiu;
    }

    ProductRef2 getHarmId() {
        return harmId;
    }

    boolean isActive() {
        return active;
    }

    boolean isOpenPrice() {
        return false;
    }

    Date getDateFrom() {
        return dateFrom;
    }

    Date getDateTo() {
        return dateTo;
    }

    BigDecimal getPrice1() {
        return price1;
    }

    BigDecimal getPrice2() {
        return price2;
    }

    BigDecimal getPrice3() {
        return price3;
    }

    BigDecimal getPrice4() {
        return price4;
    }

    BigDecimal getRawPrice1() {
        return rawPrice1;
    }

    BigDecimal getRawPrice2() {
        return rawPrice2;
    }

    BigDecimal getRawPrice3() {
        return rawPrice3;
    }

    BigDecimal getRawPrice4() {
        return rawPrice4;
    }

    /**
     * Merges a newer row for the same schedule and product. The active-flag comparison must run
     * before active is overwritten, otherwise a flip would never be recorded. A failed id
     * conversion is printed and the copy still proceeds.
     */
    void copyFrom(final PriceEntry entry, IdentifierFactory converter) {
        if (active != entry.isActive()) {
            try {
                owner.pendingProductIds.add(converter.toInt(productId));
            } catch (RecordException pExcFND) {
                pExcFND.printStackTrace();
            }
        }

        active = entry.isActive();
        // Only the active and openPrice flags, the dates and the prices are taken; changeDate,
        // ids, names, VAT, code and the promotion flag keep their values from construction.
        openPrice = entry.isOpenPrice();
        dateFrom = entry.getDateFrom();
        dateTo = entry.getDateTo();
        price1 = entry.getPrice1();
        price2 = entry.getPrice2();
        price3 = entry.getPrice3();
        price4 = entry.getPrice4();
        rawPrice1 = entry.getRawPrice1();
        rawPrice2 = entry.getRawPrice2();
        rawPrice3 = entry.getRawPrice3();
        rawPrice4 = entry.getRawPrice4();

    }

    Date getChangeDate() {
        return changeDate;
    }

}
