/*
 * Builds a promotion rule from either a DataRecord or an XML rule definition, filling fields
 * inherited from RuleBase. The record constructor copies each scalar field only when its key is
 * present and non-null, so absent keys leave RuleBase's defaults. It then reads Params into time
 * limits, week days, two string lists and generic RuleParams, and finally reads Products in a way
 * chosen by the ruleType already set. Params must come before Products because the mixed branch
 * turns some params into price ranges over the products just loaded. The XML constructor reads a
 * fixed set of tags into the name, dateFrom and dateTo, three ints, a list of codes and number1.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

public class PromoRule extends RuleBase {

    /**
     * Only delegates to the package-private record constructor, returning the result as a Rule.
     */
    public static Rule fromRecord(DataRecord dr) {
        return new PromoRule(dr);
    }

    PromoRule(DataRecord xml) {
      if (xml.has("RuleId")) {
        if (xml.getId("RuleId") != null) {
          super.ruleId = xml.getId("RuleId");
        }
      }

      if (xml.has("CardType")) {
        if (xml.getInt("CardType") != null) {
          this.cardType = xml.getInt("CardType");
        }
      }

      // Dates go through DateUtils.fromDate and decimals through AmountFactory.of, so fields hold
      // the library's own date and Amount types.
      if (xml.has("Data1")) {
        if (xml.getDate("Data1") != null) {
          super.dateFrom = DateUtils.fromDate(xml.getDate("Data1"));
        }
      }

      if (xml.has("Data2")) {
        if (xml.getDate("Data2") != null) {
          super.dateTo = DateUtils.fromDate(xml.getDate("Data2"));
        }
      }

      if (xml.has("Int1")) {
        if (xml.getInt("Int1") != null) {
          super.int1 = xml.getInt("Int1");
        }
      }

      if (xml.has("Int2")) {
        if (xml.getInt("Int2") != null) {
          super.int2 = xml.getInt("Int2");
        }
      }

      if (xml.has("Int3")) {
        if (xml.getInt("Int3") != null) {
          super.int3 = xml.getInt("Int3");
        }
      }

      if (xml.has("Int4")) {
        if (xml.getInt("Int4") != null) {
          super.int4 = xml.getInt("Int4");
        }
      }

      if (xml.has("Int5")) {
        if (xml.getInt("Int5") != null) {
          super.int5 = xml.getInt("Int5");
        }
      }

      if (xml.has("Name")) {
        if (xml.getString("Name") != null) {
          super.name = xml.getString("Name");
        }
      }

      if (xml.has("Number1")) {
        if (xml.getDecimal("Number1") != null) {
          super.number1 = AmountFactory.of(xml.getDecimal("Number1"));
        }
      }

      if (xml.has("Number2")) {
        if (xml.getDecimal("Number2") != null) {
          super.number2 = AmountFactory.of(xml.getDecimal("Number2"));
        }
      }

      if (xml.has("Number3")) {
        if (xml.getDecimal("Number3") != null) {
          super.number3 = AmountFactory.of(xml.getDecimal("Number3"));
        }
      }

      if (xml.has("Number4")) {
        if (xml.getDecimal("Number4") != null) {
          super.number4 = AmountFactory.of(xml.getDecimal("Number4"));
        }
      }

      if (xml.has("Priority")) {
        if (xml.getInt("Priority") != null) {
          super.priority = xml.getInt("Priority");
        }
      }

      if (xml.has("Str1")) {
        if (xml.getString("Str1") != null) {
          super.str1 = xml.getString("Str1");
        }
      }

      if (xml.has("str2")) {
        if (xml.getString("Str2") != null) {
          super.str2 = xml.getString("Str2");
        }
      }

      if (xml.has("Type")) {
        if (xml.getInt("Type") != null) {
          // ruleType is set here, before Products are read, because it selects how each product
          // record is interpreted.
          super.ruleType = RuleBase.typeOf(xml.getInt("Type"));
        }
      }

      if (xml.has("IsActive")) {
        if (xml.getInt("IsActive") != null) {
          super.active = xml.getInt("isActive");
        }
      }

      if (xml.has("ExternalId")) {
        if (xml.getString("ExternalId") != null) {
          super.externalId = xml.getString("ExternalId");
          // externalNumber is the id without its leading P or L, so P123 gives 123. An id starting
          // with any other letter leaves externalNumber unset.
          if (super.externalId.startsWith("P")) {
             super.externalNumber = super.externalId.replaceFirst("P", "");
          } else if (super.externalId.startsWith("L")) {
              super.externalNumber = super.externalId.replaceFirst("L", "");
          }
        }
      }
      if (xml.has("lastUpdate")) {
        if (xml.getDate("lastUpdate") != null) {
          super.lastUpdate = DateUtils.fromDate(xml.getDate("lastUpdate"));
        }
      }      
      
      //domyślnie wszystkie dni tygodnia
    
      for (int ii = 1; ii <= 7; ii++) {
          // Days are numbered 1 to 7; a non-empty type-32 mask below replaces the whole set.
          super.weekDays.add(ii);
      }

      if (xml.has("Params")) {
          if (xml.getList("Params") != null) {
            RecordList prs = xml.getList("Params");

            for (int j = 0; j < prs.size(); j++) {
              DataRecord pr = (DataRecord) prs.get(j);

              Integer param1 = pr.getInt("Param1");
              String param2 = pr.getString("Param2");

              // Params with neither Param1 nor Param2 are skipped; the rest are dispatched on
              // ParamType.
              if (param1 != null || param2 != null) {
                int paramType = pr.getInt("ParamType");
                switch (paramType) {
                  case 30 :
                    if (param2 != null) {
                      // Characters 0–1 give the hour and 3–4 the minute, so 08:30 gives hour 8 and
                      // minute 30, set on DateUtils' now() with seconds 0. A short or non-numeric
                      // string throws, the trace is printed, and timeFrom keeps its earlier value.
                      try {
                                  String hourFrom = param2.substring(0, 2);
                          String minuteFrom = param2.substring(3, 5);
                        
                                  DatePeriod tf = DateUtils.getInstance().now();
                          tf.setTime(Integer.valueOf(hourFrom), Integer.valueOf(minuteFrom), 0);
                                  super.timeFrom = tf;
                      } catch (Exception e) {
                                  e.printStackTrace();
                      }
                    }
                    break;
                  case 31 :
                    if (param2 != null) {
                      // Same parsing as type 30, but the result goes to timeTo.
                      try {
                                    String hourTo = param2.substring(0, 2);
                            String minuteTo = param2.substring(3, 5);
                          
                            DatePeriod tt = DateUtils.getInstance().now();
                            tt.setTime(Integer.valueOf(hourTo), Integer.valueOf(minuteTo), 0);
                          super.timeTo = tt;
                      } catch (Exception e) {
                            e.printStackTrace();
                      }
                    }
                    break;
                  case 32 :
                      String param2s = param2;
                    // Each character 1 at position k adds day k+1, so 1010100 gives days 1, 3 and
                    // 5; an empty or null mask keeps the default set.
                    if (param2s != null && !param2s.equals("")) {
                      super.weekDays = new HashSet();
                      for (int k = 0; k < param2s.length(); k++) {
                        if (param2s.substring(k, k + 1).equals("1")) {
                          super.weekDays.add(k + 1);
                        }
                      }
                    }
                    break;
                  // Types 0 and 1 keep Param1 as text, each in its own list.
                  case 0 :
                              typeZeroParams.add(String.valueOf(param1));
                    break;
                  case 1 :
                          typeOneParams.add(String.valueOf(param1));
                    break;
                  // Every other type becomes a RuleParam; the mixed-promotion branch reads those
                  // with types 1000 to 2000.
                  default :
                    RuleParam param = new RuleParam(paramType, param1, param2);
                    params.add(param);
                             
                }
              }
            }
          }
      }
        
        if (xml.has("Products")) {

            if (xml.getList("Products") != null) {
            
              RecordList prs = xml.getList("Products");
              //rabat od wartości pary produktów
              if (super.ruleType == RuleType.Regula_RabatOdWartosciPar) {
                for (int j = 0; j < prs.size(); j++) {
                    DataRecord pr = (DataRecord) prs.get(j);

                    ProductRef2 productId = pr.getId("ProductId");
                    String productCode = pr.getString("productcode");
                    // A product's key is its code or its id string, depending on
                    // usesProductCodes(); the same choice is made in every branch.
                    String idUnit = usesProductCodes() ? productCode : productId.asString();

                    Integer type = pr.getInt("Type"); 

                    // Only type 0 records enter products, built with no quantity, price or param.
                    // Type 2 records only add an excluded key, and other types are ignored.
                    switch ((type)) {
                        case 0 : //rabatowany produkt
                            super.productKeys.add(idUnit);
                            ProductRef productsRaw = new ProductRef(productId, productCode, type, null, null, null);
                            super.products.add(productsRaw);
                            break;
                        case 2 : //kurowany produkt
                            super.excludedProductKeys.add(idUnit);
                            break;
                        default : break;
                    }
                }
              }
              else if (super.ruleType == RuleType.Regula_MPlatform_PromosztukaZProduktem) {
                // Every record is added with no duplicate check; quantity, price and Param1 each
                // stay null when the record lacks them.
                for (int j = 0; j < prs.size(); j++) {
                    DataRecord pr = (DataRecord) prs.get(j);

                    ProductRef2 productId = pr.getId("ProductId");
                    String productCode = pr.getString("productcode");
                    int gtype = pr.getInt("Type");
 
                    Amount qty = null;   
                    if (pr.getDecimal("quantity") != null) {
                          qty = AmountFactory.of(pr.getDecimal("quantity"));
                    }

                    Amount minPrice = null;
                    if (pr.getDecimal("price") != null) {
                        minPrice = AmountFactory.of(pr.getDecimal("price"));
                    }

                    Amount qtyForOnePromotion = null;
                    if (pr.getInt("Param1") != null) {
                        qtyForOnePromotion = AmountFactory.of(pr.getInt("Param1").intValue());
                    }

                    ProductRef prf = new ProductRef(productId, productCode, gtype, qty, minPrice, qtyForOnePromotion);
                    super.products.add(prf);
                    String productKey = usesProductCodes() ? productCode : productId.asString();
                    super.productKeys.add(productKey);
                }
              }
              else if (super.ruleType == RuleType.Regula_MPlatform_Promo_MIX) {
            // Here quantity and Param1 are read for every record, and no price is stored.
            for (int j = 0; j < prs.size(); j++) {
                DataRecord pr = (DataRecord) prs.get(j);

                ProductRef2 productId = pr.getId("ProductId");
                String productCode = pr.getString("productcode");
                int gtype = pr.getInt("Type");
  
                Amount qtyCounts = AmountFactory.of(pr.getDecimal("quantity"));
                Amount qtyForOnePromotion = AmountFactory.of(pr.getInt("Param1").intValue());

                ProductRef prf = new ProductRef(productId, productCode, gtype, qtyCounts, null, qtyForOnePromotion);
                super.products.add(prf);
                String productKey = usesProductCodes() ? productCode : productId.asString();
                super.productKeys.add(productKey);
              }
            
                // Runs after all products are loaded. Each param with type 1000 to 2000 has its
                // value split on a literal pipe into minimum and maximum, so 10|20 gives 10 and
                // 20. The range gets the products whose param equals that type.
                for (RuleParam sm : params) {
                  int ruletype = sm.getType();
                  if (ruletype >= 1000
                          && ruletype <= 2000) {
                   
                    String [] parts = sm.getValue().split("[|]");
                    Amount minPrice = AmountFactory.of(parts[0]);
                    Amount maxPrice = AmountFactory.of(parts[1]);
                    
                    PromoRange pometa = new PromoRange(minPrice, maxPrice, 
                            ruletype,
                            filterByType(ruletype));
                    priceRanges.add(pometa);
                  }
                }
              }
              else {
                for (int j = 0; j < prs.size(); j++) {
                    DataRecord pr = (DataRecord) prs.get(j);

                    ProductRef2 productId = pr.getId("ProductId");
                    String productCode = pr.getString("productcode");
                    int gtype = pr.getInt("Type");
           
                    // For the types listed in isSpecialType, a type 2 record only becomes an
                    // excluded key and is not built into a ProductRef.
                    if (gtype == 2 && isSpecialType(super.ruleType)) {
                      String productKey = usesProductCodes() ? productCode : productId.asString();
                      excludedProductKeys.add(productKey);
                      continue;
                    }
                    Amount qty = null;   
                    if (pr.getDecimal("quantity") != null) {
                          qty = AmountFactory.of(pr.getDecimal("quantity"));
                    }

                    Amount minPrice = null;
                    if (pr.getDecimal("price") != null) {
                        minPrice = AmountFactory.of(pr.getDecimal("price"));
                    }

                    Amount qtyForOnePromotion = null;
                    if (pr.getInt("Param1") != null) {
                        qtyForOnePromotion = AmountFactory.of(pr.getInt("Param1").intValue());
                    }

                        ProductRef prf = new ProductRef(productId, productCode, gtype, qty, minPrice, qtyForOnePromotion);
                    // A product already listed under the same id, or the same code when codes are
                    // used, is merged instead of added. An earlier type 1 entry takes this
                    // record's quantity and any other type takes its price; either way the earlier
                    // entry becomes type 2.
                    boolean sameProductAsPrevious = false;
                    for (ProductRef prev : super.products)
                    {
                                if (!usesProductCodes() && prev.sameId(prf)
                              
                                  || (usesProductCodes() && prev.sameCode(prf))) {
                        if(prev.getType().intValue() == 1)
                        {
                         prev.setQuantity(prf.getQuantity());
                        }
                        else
                        {
                            prev.setPrice(prf.getPrice());
                        }
                        prev.setType(2);
                        sameProductAsPrevious = true;
                        break;
                   }
                    }

                    if (!sameProductAsPrevious) {
                      super.products.add(prf);
                    }

                    // The key is recorded even when the record was merged into an earlier entry.
                    String productKey = usesProductCodes() ? productCode : productId.asString();
                          super.productKeys.add(productKey);
                }
              }

            }
        }
    }
    
    /**
     * Keeps, in list order, the products whose param read as an int equals rct; the mixed branch
     * passes a param type from 1000 to 2000.
     */
    private List<ProductRef> filterByType(int rct)
    {
        ArrayList<ProductRef> filtered = new ArrayList<ProductRef>();
        for (ProductRef pr : products)
        {
            if (pr.getParam().intValue() == rct)
            {
                filtered.add(pr);
            }
        }
        
        return filtered;
    }

    /**
     * The id is a null identifier, the rule is active, and priority comes from the caller rather
     * than from the XML.
     */
    public PromoRule(XmlNode rule, int priority, Logger xLog)
            throws NoSuchFieldException, ConfigException3 {

        super.ruleId = IdentifierFactories.create().createNullIdentifier();
        super.priority = priority;
        super.active = 1;
        super.name = rule.getChild("Nazwa").getText();
      
        XmlNode pcops = rule.getChild("Warunki");
        
        // Date and hour tags are joined with a space and parsed with the yyyy-MM-dd HH:mm pattern.
        String dateFrom = pcops.getChild("DataOd").getText() + " " + pcops.getChild("GodzinaOd").getText();
        String dateTo = pcops.getChild("DataDo").getText() + " " + pcops.getChild("GodzinaDo").getText();
        
        super.dateFrom = (DateUtils.parse("yyyy-MM-dd HH:mm", dateFrom));
        super.dateTo = (DateUtils.parse("yyyy-MM-dd HH:mm", dateTo));

        super.int1 = AmountFactory.of(pcops.getChild("IlośćWPakiecie").getText()).intValue();
        HashSet<String> productXids = new HashSet<>();
        // Only children named Kod are read. A repeated code is logged and skipped, so each
        // distinct code gives one type 0 ProductRef with a null identifier and no quantity, price
        // or param.
        for (XmlNode p : pcops.getChild("KodyKreskowe").getChildren()) {
            if (p.getName().equals("Kod")) {
                String xid = p.getText();
                if (productXids.contains(xid)) {
                    xLog.log(Level.WARNING,
                            "Błędna definicja towarów w regule: " + super.name
                                    + ". Wielokrotne dodanie tego samego towaru nie jest możliwe. Towar o kodzie: "
                                    + xid
                                    + " zostanie uwzględniony w regule tylko jeden raz. ");
                    continue;
                }
                productXids.add(xid);
                ProductRef pr = new ProductRef(IdentifierFactories.create().createNullIdentifier(), xid, 0, null, null,null);
                super.products.add(pr);
            }
        }
        
        XmlNode action = rule.getChild("Akcja");
        super.int2 = AmountFactory.of(action.getChild("IlośćPromowanaWPakiecie").getText()).intValue();
        // int3 becomes 1 only when the text is exactly tak; otherwise it keeps RuleBase's default.
        if (action.getChild("PowtarzajDlaWieluPakietów").getText().equals("tak")) {
            super.int3 = 1;
        }
        
        super.number1 = AmountFactory.of(action.getChild("CenaPromocyjna").getText()); //cena promocyjna

    }
    
    /**
     * True for the eight listed rule types and false for any other; the record constructor uses it
     * to send type 2 products to excludedProductKeys.
     */
    private boolean isSpecialType(RuleType rtype){
      
      switch (rtype)
      {
        case Regula_KuponKwotowyEmisja:
        case Regula_KuponKwotowyRealizacja:
        case Regula_KuponProcentowyEmisja:
        case Regula_KuponProcentowyRealizacja:
        case Regula_KomunikatDlaKasjera:
        case Regula_KomunikatDlaKlienta:
        case Regula_SprzedazLimitowanaNaSklep:
        case Regula_RabatOdIlosciTow:
          return true;
      }
      return false;
    }   


}
