/*
 * Answers the Rule queries from protected fields that subclasses fill. Static helpers convert rule
 * types to and from their numeric codes and sort types into active and product-indexed ones.
 * Collections start empty and the id starts as a null identifier, so an unfilled rule reports
 * order 0, no days, no products and no attributes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The stored fields of a promotion rule and the mapping of rule types to their stored codes
// (code = position in RuleType + 1, so 10 is Regula_FiskalneWydaniePrezentu).
public abstract class RuleBase implements Rule {

    // Types whose rules hang on product lists and are indexed by product code.
    private static final RuleType[] INDEXED = {RuleType.Regula_RabatOdIlosciTow, RuleType.Regula_RabatOdWartosciPar,
        RuleType.Regula_MPlatform_PromosztukaZProduktem, RuleType.Regula_MPlatform_Promo_MIX};

    /**
     * Starts as a null identifier rather than null, so getRuleId and getOrder work before an id is
     * set.
     */
    protected ProductRef2 ruleId = IdentifierFactories.create().createNullIdentifier();
    protected RuleType ruleType;
    protected String name;
    protected String str1;
    protected String str2;
    protected String externalId;
    protected String externalNumber;
    /**
     * Only the value 1 makes the rule active; null, 0 or any other number reads as inactive.
     */
    protected Integer active;
    protected Integer priority;
    protected Integer cardType;
    protected Integer int1;
    protected Integer int2;
    protected Integer int3;
    protected Integer int4;
    protected Integer int5;
    protected Amount number1;
    protected Amount number2;
    protected Amount number3;
    protected Amount number4;
    protected DatePeriod dateFrom;
    protected DatePeriod dateTo;
    protected DatePeriod timeFrom;
    protected DatePeriod timeTo;
    protected DatePeriod lastUpdate;
    /**
     * getDaysOfWeek returns this set itself, not a copy, so callers see and can change it.
     */
    protected HashSet<Integer> weekDays = new HashSet<Integer>();
    /**
     * getProductRefs likewise returns this list itself.
     */
    protected List<ProductRef> products = new ArrayList<ProductRef>();
    protected Set<String> productKeys = new HashSet<String>();
    protected Set<String> excludedProductKeys = new HashSet<String>();
    protected List<String> typeZeroParams = new ArrayList<String>();
    protected List<String> typeOneParams = new ArrayList<String>();
    protected List<RuleParam> params = new ArrayList<RuleParam>();
    protected List<PromoRange> priceRanges = new ArrayList<PromoRange>();

    public static RuleType typeOf(int code) {
        // Codes start at 1, so code 1 is the first RuleType constant. Codes of 0, negative codes
        // and codes past the last constant give null rather than an exception.
        return code >= 1 && code <= RuleType.values().length ? RuleType.values()[code - 1] : null;
    }

    public static int toCode(RuleType type) {
        // The inverse of typeOf: the type at ordinal 9 gets code 10, and typeOf(10) returns it.
        // Reordering the RuleType constants would remap every stored code.
        return type.ordinal() + 1;
    }

    // The type name without the "Regula_" prefix.
    public static String typeName(RuleType type) {
        // Names without the prefix come back unchanged; Regula_RabatOdIlosciTow gives
        // RabatOdIlosciTow.
        return type.name().startsWith("Regula_") ? type.name().substring("Regula_".length()) : type.name();
    }

    // Types applied to the sale; the two message types are only shown.
    public static boolean isActiveType(RuleType type) {
        // A null type is excluded as well.
        return type != null && type != RuleType.Regula_KomunikatDlaKasjera && type != RuleType.Regula_KomunikatDlaKlienta;
    }

    public static boolean isIndexed(RuleType type) {
        return getIndexedTypes().contains(type);
    }

    public static HashSet<RuleType> getIndexedTypes() {
        // A new set on every call, isIndexed included, so callers may change it without touching
        // INDEXED.
        return new HashSet<RuleType>(Arrays.asList(INDEXED));
    }

    // Products are keyed by code, as the rule index (RuleLoadTask) looks them up.
    protected boolean usesProductCodes() {
        // Subclasses may override this; here every rule reports code keys.
        return true;
    }

    @Override
    public ProductRef2 getKey() {
        return ruleId;
    }

    @Override
    public ProductRef2 getId() {
        return ruleId;
    }

    @Override
    public String getRuleId() {
        return ruleId.toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return str1;
    }

    @Override
    public RuleType getType() {
        return ruleType;
    }

    @Override
    public boolean isActive() {
        return active != null && active.intValue() == 1;
    }

    @Override
    public DatePeriod getValidFrom() {
        return dateFrom;
    }

    @Override
    public DatePeriod getValidTo() {
        return dateTo;
    }

    @Override
    public Integer getPriority() {
        return priority;
    }

    // Rules are ordered by their id (the order they were defined in).
    @Override
    public int getOrder() {
        // A null id gives 0; otherwise the id's integer value, so a rule with id 7 comes before
        // one with id 12.
        return ruleId.isNull() ? 0 : IdentifierFactories.create().getIntValue(ruleId);
    }

    // The Param1 of the rule's parameter of that type.
    @Override
    public Attribute getAttribute(int attributeId) {
        // Parameters are scanned in list order, and the first one of the requested type with a
        // non-null Param1 wins. A parameter of that type with a null value is skipped, and when
        // none fits the result is null.
        for (final RuleParam p : params) {
            if (p.getType() == attributeId && p.getParam() != null) {
                return new Attribute() {
                    @Override
                    public int getValue() {
                        return p.getParam().intValue();
                    }
                };
            }
        }
        return null;
    }

    @Override
    public Set<Integer> getDaysOfWeek() {
        return weekDays;
    }

    @Override
    public DatePeriod getTimeFrom() {
        return timeFrom;
    }

    @Override
    public DatePeriod getTimeTo() {
        return timeTo;
    }

    @Override
    public List<ProductRef> getProductRefs() {
        return products;
    }
}
