/*
 * Creates and maps PointsRuleImpl objects. The create methods build rules for several cases,
 * usually passing 1 and 0 as the required count and ratio divisor, then set the type, coupon code,
 * consumption amount or discount slot. serializeRule writes a rule into a DataMap with nested
 * DataLists, parseRule reads one back from a DataRecord and createRuleFromDb builds one from
 * database rows.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.com.galnolix.pos72db.LoyaltyRuleItem;
import pl.com.galnolix.pos72db.LoyaltyRules;

public class PointsRules2 {

  /**
   * Takes the id, name and description from an existing rule. amountR, maxPointsR and amount2 fill
   * the constructor's amount slots in that order, and amount3 becomes the consumption amount.
   */
  public static PointsRule createConsumptionRuleFromReceipt(Rule r, String couponCode, DiscountSlot discountSlot,
      RuleType ruleType, Amount amountR, Amount maxPointsR, Amount amount2, Amount amount3,
      List<ReceiptItemRule> receiptItemList) {
    PointsRuleImpl pr = new PointsRuleImpl(r.getId(), r.getName(), r.getDescription(), ruleType, amountR, maxPointsR, amount2,
        receiptItemList, 1, 0, new ArrayList());
    pr.setPointsRuleType(PointsRuleType.Consuption);
    pr.setCouponCode(couponCode);
    pr.setConsumptionAmount(amount3);
    pr.setDiscountSlot(discountSlot);
    return pr;
  }

  public static PointsRule createRule(Rule r, Amount maxPoints, Amount points, Amount discount, Amount discountR,
      RuleType ruleType, List<ReceiptItemRule> receiptItemRuleList, int receiptPointsReqCount, int receiptPointsReqRatioDiv) {
    return new PointsRuleImpl(r.getId(), r.getName(), r.getDescription(), ruleType, maxPoints, points, discount,
        receiptItemRuleList, receiptPointsReqCount, receiptPointsReqRatioDiv, new ArrayList());
  }

  /**
   * Builds the params from two ints. A type-1 param always carries maxPointsParam, and a type-2
   * param with pointsParam is added only when pointsParam is above 0; for example, 50 and 0 give
   * one param, and 50 and 10 give two.
   */
  public static PointsRule createRuleWithParams(Rule r, Amount maxPoints, Amount points, Amount discount, Amount discountR, RuleType ruleType,
      List<ReceiptItemRule> receiptItemRuleList, int receiptPointsReqCount, int receiptPointsReqRatioDiv, int maxPointsParam, int pointsParam) {
    List<PointsParam> pertternList = new ArrayList<>();
    pertternList.add(new PointsParam(1,maxPointsParam, AmountFactory.ZERO, ""));
    if(pointsParam > 0) {
      pertternList.add(new PointsParam(2,pointsParam, AmountFactory.ZERO, ""));
    }
    return new PointsRuleImpl(r.getId(), r.getName(), r.getDescription(), ruleType, maxPoints, points, discount,
        receiptItemRuleList, receiptPointsReqCount, receiptPointsReqRatioDiv, pertternList);
  }

  public static PointsRule createRuleFromId(ProductRef2 id, Amount numberCount, RuleType ruleType, ProductRef2 couponCode) {
    List<ReceiptItemRule> receiptItemList = new ArrayList<>();
    PointsRuleImpl pr = new PointsRuleImpl(id, null, null, ruleType, numberCount, null, null,
        receiptItemList, 1, 0, new ArrayList());
    pr.setReceiptPointsAccountId(couponCode);
    return pr;
  }

  /**
   * The receipt number goes into the coupon code field, so serializeRule writes it as CouponCode
   * together with ReceiptPointsType 2 whenever it is not empty.
   */
  public static PointsRule createEmissionRule(ProductRef2 rObj, String receiptNumber, Amount numberCount,
      RuleType ruleType) {
    List<ReceiptItemRule> receiptItemList = new ArrayList<>();
    PointsRuleImpl pr = new PointsRuleImpl(rObj, null, null, ruleType, numberCount, null, null,
        receiptItemList, 1, 0, new ArrayList());
    pr.setPointsRuleType(PointsRuleType.Emission);
    pr.setCouponCode(receiptNumber);
    return pr;
  }

  /**
   * couponCode and couponMark fill the name and description slots, while receiptPointsAccountId
   * becomes the coupon code.
   */
  public static PointsRule createConsumptionRule(ProductRef2 id, String couponCode, String couponMark, String receiptPointsAccountId,
      DiscountSlot discountSlot, RuleType ruleType, Amount maxPoints,
      Amount amountR, List<ReceiptItemRule> receiptItemRuleList) {
    PointsRuleImpl pr = new PointsRuleImpl(id, couponCode, couponMark, ruleType, maxPoints, null, null,
        receiptItemRuleList, 1, 0, new ArrayList());
    pr.setPointsRuleType(PointsRuleType.Consuption);
    pr.setCouponCode(receiptPointsAccountId);
    pr.setConsumptionAmount(amountR);
    pr.setDiscountSlot(discountSlot);
    return pr;
  }

  public static RuleSource createRuleSource(ProductRef2 id, String code, RuleSourceKind ruleSourceKind,
      String name, String description) {
    return new RuleSourceImpl(id, code, ruleSourceKind, name, description);
  }

  /**
   * Returns null for a rule with an empty id. RuleType, Number_2 and Number_3 are written only
   * when set, and ReceiptPointsAccountId only for Regula_FiskalneWydaniePrezentu with a non-empty
   * account id.
   */
  public static DataMap serializeRule(PointsRule r) {
    if(r.getRuleId().isEmpty()) {
      return null;
    }
    final DataMap out = new DataMap();
    out.put("RuleId", r.getRuleId());
    if (r != null && r.getRuleType() != null) {
      out.put("RuleType", RuleBase.toCode(r.getRuleType()));
    }
    out.put("DiscountedValue", r.getDiscountedValue().toBigDecimal());
    if (r.getRuleType() != null && r.getRuleType() == RuleType.Regula_FiskalneWydaniePrezentu &&
        r.getReceiptPointsAccountId() != null && !r.getReceiptPointsAccountId().isEmpty()) {
      out.put("ReceiptPointsAccountId", idToString(r.getReceiptPointsAccountId()));
    }
    // A non-empty coupon code also writes ReceiptPointsType: 2 for Emission, 3 for Consuption and
    // 1 for any other type. For example, an emission rule with coupon ABC gives CouponCode ABC and
    // ReceiptPointsType 2.
    if (r.getCouponCode().length() > 0) {
      out.put("CouponCode", r.getCouponCode());
      int val = 1;
      switch (r.getPointsRuleType()) {
        case Emission:  val = 2; break;
        case Consuption: val = 3; break;
      }
      out.put("ReceiptPointsType", val);
    }
    if (r.getNumber2() != null) {
      out.put("Number_2", r.getNumber2().toBigDecimal());
    }
    if (r.getNumber3() != null) {
      out.put("Number_3", r.getNumber3().toBigDecimal());
    }
    out.put("Int_1", r.getReceiptPointsReqCount());
    out.put("Int_2", r.getReceiptPointsReqRatioDiv());
    // Each receipt item becomes a struct map in which Number1, Int1 and Int2 are always present,
    // and Number2 to Number4 appear only when they are not null.
    final DataList listOfReceiptItems = new DataList(ValueType.STRUCT);
    for(final ReceiptItemRule ri: r.getReceiptItemRules()) {
      DataMap m = new DataMap();
      m.put("KolejnoscNaParagonie", ri.getReceiptPosition());
      m.put("UUIDReceiptItem", ri.getReceiptItemUuid().toString());
      m.put("Number1", ri.getNumber1().toBigDecimal());
      if(ri.getNumber2() != null) {
        m.put("Number2", ri.getNumber2().toBigDecimal());
      }
      if(ri.getNumber3() != null) {
        m.put("Number3", ri.getNumber3().toBigDecimal());
      }
      if(ri.getNumber4() != null) {
        m.put("Number4", ri.getNumber4().toBigDecimal());
      }
      m.put("Int1", ri.getInt1());
      m.put("Int2", ri.getInt2());
      listOfReceiptItems.add(m);
    }
    out.put("ReceiptItemRuleTbl", listOfReceiptItems);
    final DataList listOfPoints = new DataList(ValueType.STRUCT);
    for(PointsParam pp: r.getPointsParams())
    {
      DataMap m = new DataMap();
      m.put("ParamType", pp.getParamType());
      m.put("Param1", pp.getParam1());
      m.put("Param2", pp.getParam2().toBigDecimal());
      m.put("Param3", pp.getParam3());
      listOfPoints.add(m);
    }
    out.put("ReceiptPointsParam", listOfPoints);
    return out;
  }

  /**
   * Starts from a rule that holds only the id and fills in the fields the record has.
   * DiscountedValue takes priority over Discount. When ReceiptPointsAccountId is present, its text
   * replaces the coupon code taken from CouponCode.
   */
  public static PointsRule parseRule(DataRecord r) {
    final ProductRef2 ruleId = r.getId("RuleId");
    PointsRuleImpl pr = new PointsRuleImpl(ruleId, null, null, null, null, null, null,
        new ArrayList(), 1, 0, new ArrayList());
    if (r.has("DiscountedValue")) {
      pr.setDiscountedValue(AmountFactory.of(r.getValue("DiscountedValue")));
    }
    else if (r.has("Discount")) {
      pr.setDiscountedValue(AmountFactory.of(r.getValue("Discount")));
    }
    final String couponCodeName = "CouponCode";
    if (r.has(couponCodeName)) {
      pr.setCouponCode(r.getString(couponCodeName));
    }
    final String receiptPointsAccountIdName = "ReceiptPointsAccountId";
    if (r.has(receiptPointsAccountIdName)) {
      pr.setCouponCode(r.getString(receiptPointsAccountIdName));
    }
    // For RuleType code 10, a non-empty Str1 is parsed as an int and becomes the receipt points
    // account id. Text that is not numeric throws NumberFormatException from here.
    if (r.has("RuleType") && r.getInteger("RuleType") == 10) {
      if ((r.getString("Str1") != null && r.getString("Str1").length() > 0)) {
        pr.setReceiptPointsAccountId(IdentifierFactories.create().createIntIdentifier(Integer.valueOf(r.getString("Str1"))));
      }
    }
    return pr;
  }

  /**
   * Each item row becomes a PointsParam, and the id goes through productRefResolver. lr.getType()
   * maps 2 to Emission, 3 to Consuption and any other value to None. Any Throwable during this
   * makes the method return null, so callers must check the result.
   */
  public static PointsRule createRuleFromDb(LoyaltyRules lr,
      List<LoyaltyRuleItem> lri,
      ProductRefResolver productRefResolver) {
    PointsRuleImpl prule;
    try {
      List<PointsParam> params = new ArrayList<>();
      for(LoyaltyRuleItem item: lri) {
        params.add(new PointsParam(item.getParamType(), item.getParam1(), item.getParam2(), item.getParam3()));
      }

      prule = new PointsRuleImpl(productRefResolver.resolve(lr.getId()), null, null, null,
          lr.getValue(), null, null, new ArrayList(),
          1, 0, params);
      prule.setCouponCode(lr.getCouponCode());
      prule.setPointsRuleType(PointsRuleType.None);
      switch(lr.getType()) {
        case 2: prule.setPointsRuleType(PointsRuleType.Emission); break;
        case 3: prule.setPointsRuleType(PointsRuleType.Consuption); break;
      }
    }
    catch (Throwable e)
    {
      prule = null;
    }
    return prule;
  }

  public static ReceiptItemRule createReceiptItemRule(int kolejnoscNaParagonie,
      UUID receiptItemType,
      ReceiptItemType receiptItemTypee,
      DiscountType2 discountType,
      Amount number1,
      Amount number2,
      Amount number3,
      Amount number4) {
    return new ReceiptItemRule(kolejnoscNaParagonie, receiptItemType, receiptItemTypee, discountType, number1,
        number2, number3, number4);
  }


  /**
   * Returns the id's int value as text, or an empty string when getIntValue throws
   * RecordException.
   */
  private static String idToString(final ProductRef2 id) {
    String out = "";
    try {
      out = String.valueOf(IdentifierFactories.create().getIntValue(id));
    }
    catch (final RecordException e) {
      e.printStackTrace();
    }
    return out;
  }
}
