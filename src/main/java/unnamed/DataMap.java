/*
 * Stores a record's fields in a LinkedHashMap keyed by the lower-cased name, so look-ups ignore
 * case and iteration keeps first-insertion order. Each entry is a DocumentField holding the name's
 * first spelling, the value and its ValueType. Writing normalizes values: Amount, DatePeriod and
 * the small integer types are converted, so readers see Integer, BigDecimal, Date and the other
 * kinds typeOf knows. Typed getters convert back leniently. They throw RecordException for a
 * missing field or for a value that cannot become the requested type.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Insertion-ordered record. Each field keeps its value kind, set by the put overload or taken
 * from the value's class; Amount is stored as BigDecimal and DatePeriod as java.util.Date.
 */
public class DataMap implements DataRecord {
    /**
     * Replacing an existing key with put keeps its original position in the iteration order. A
     * remove followed by a put moves the field to the end.
     */
    private final LinkedHashMap<String, DocumentField> fields = new LinkedHashMap<String, DocumentField>();

    private static String key(String name) {
        // Locale.ROOT keeps lower-casing the same under every default locale; under a Turkish
        // locale, "ID" would otherwise get a dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    private void store(String name, Object value, ValueType type) {
        String k = key(name);
        DocumentField old = fields.get(k);
        // a name differing only in case replaces the field and keeps its first spelling
        fields.put(k, new DocumentField(old != null ? old.getName() : name, value, type));
    }

    private DocumentField field(String name) throws RecordException {
        DocumentField f = fields.get(key(name));
        if (f == null) {
            // Every getter goes through here, so asking for an absent field always throws rather
            // than returning null. hasField and hasValue are the checks that do not throw.
            throw new RecordException("Brak pola: " + name);
        }
        return f;
    }

    private static RecordException badType(String name, Object value, String expected) {
        return new RecordException("Pole " + name + ": warto\u015b\u0107 typu " + value.getClass().getName()
                + " nie jest typu " + expected);
    }

    @Override
    public void put(String name, Object value) {
        // Amount and DatePeriod are tested first, so they are stored as BigDecimal and Date before
        // the generic checks run.
        if (value instanceof Amount) {
            store(name, ((Amount) value).toBigDecimal(), ValueType.BIGDECIMAL);
        } else if (value instanceof DatePeriod) {
            store(name, ((DatePeriod) value).toDate(), ValueType.DATE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            store(name, Integer.valueOf(((Number) value).intValue()), ValueType.INTEGER);
        } else if (value instanceof Long) {
            // Example: 5L is stored as Integer 5, while 3000000000L exceeds the int range and is
            // stored as BigDecimal 3000000000.
            long l = ((Long) value).longValue();
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                store(name, Integer.valueOf((int) l), ValueType.INTEGER);
            } else {
                store(name, BigDecimal.valueOf(l), ValueType.BIGDECIMAL);
            }
        } else if (value instanceof BigDecimal) {
            store(name, value, ValueType.BIGDECIMAL);
        } else if (value instanceof Number) {
            // Any other Number, such as a Double, goes through its decimal string. So 0.1d becomes
            // BigDecimal 0.1, not the long binary expansion that new BigDecimal(double) would
            // give.
            store(name, new BigDecimal(value.toString()), ValueType.BIGDECIMAL);
        } else {
            store(name, value, typeOf(value));
        }
    }

    private static ValueType typeOf(Object value) {
        // A null value counts as STRING, so a cleared field still has a kind.
        if (value == null || value instanceof String) {
            return ValueType.STRING;
        } else if (value instanceof Boolean) {
            return ValueType.BOOLEAN;
        } else if (value instanceof Date) {
            return ValueType.DATE;
        } else if (value instanceof ProductRef2) {
            return ValueType.IDENTIFIER;
        } else if (value instanceof DataRecord) {
            return ValueType.STRUCT;
        } else if (value instanceof RecordList) {
            return ValueType.TABLE;
        }
        throw new IllegalArgumentException("Nieobs\u0142ugiwany typ warto\u015bci: " + value.getClass().getName());
    }

    @Override
    public void put(String name, String value) {
        store(name, value, ValueType.STRING);
    }

    @Override
    public void put(String name, Integer value) {
        store(name, value, ValueType.INTEGER);
    }

    @Override
    public void put(String name, BigDecimal value) {
        store(name, value, ValueType.BIGDECIMAL);
    }

    @Override
    public void put(String name, Boolean value) {
        store(name, value, ValueType.BOOLEAN);
    }

    @Override
    public void put(String name, Date value) {
        store(name, value, ValueType.DATE);
    }

    @Override
    public void put(String name, ProductRef2 value) {
        store(name, value, ValueType.IDENTIFIER);
    }

    @Override
    public void put(String name, DataRecord value) {
        store(name, value, ValueType.STRUCT);
    }

    @Override
    public void put(String name, RecordList value) {
        store(name, value, ValueType.TABLE);
    }

    /** Adds a copy of the field, replacing a field of the same name. */
    public void add(DocumentField field) {
        // The field's stored kind is kept as is, without the conversions that put(String, Object)
        // applies.
        store(field.getName(), field.getValue(), field.getType());
    }

    public void remove(String name) {
        fields.remove(key(name));
    }

    @Override
    public boolean hasField(String name) {
        return fields.containsKey(key(name));
    }

    @Override
    public boolean hasValue(String name) {
        DocumentField f = fields.get(key(name));
        // A field set to null exists for hasField but not for hasValue.
        return f != null && f.getValue() != null;
    }

    @Override
    public ValueType getType(String name) throws RecordException {
        return field(name).getType();
    }

    @Override
    public Object getValue(String name) throws RecordException {
        return field(name).getValue();
    }

    @Override
    public String getString(String name) throws RecordException {
        Object v = getValue(name);
        return v == null ? null : v.toString();
    }

    @Override
    public Integer getInteger(String name) throws RecordException {
        Object v = getValue(name);
        // Example: BigDecimal 2.7 gives 2 because intValue truncates, Boolean true gives 1, and "
        // 12 " gives 12 after trimming.
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        } else if (v instanceof Number) {
            return Integer.valueOf(((Number) v).intValue());
        } else if (v instanceof Boolean) {
            return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
        } else if (v instanceof ProductRef2) {
            return Integer.valueOf(RecordUtils.toInt(v));
        } else if (v instanceof String) {
            try {
                return Integer.valueOf(((String) v).trim());
            } catch (NumberFormatException ex) {
                throw new RecordException("Pole " + name + ": nieprawid\u0142owa liczba " + v, ex);
            }
        }
        throw badType(name, v, "Integer");
    }

    @Override
    public BigDecimal getDecimal(String name) throws RecordException {
        Object v = getValue(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Integer || v instanceof Long) {
            return BigDecimal.valueOf(((Number) v).longValue());
        } else if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException ex) {
                throw new RecordException("Pole " + name + ": nieprawid\u0142owa liczba " + v, ex);
            }
        }
        throw badType(name, v, "BigDecimal");
    }

    @Override
    public Amount getAmount(String name) throws RecordException {
        BigDecimal v = getDecimal(name);
        // Only wraps the decimal: null stays null, and conversion errors come from getDecimal.
        return v == null ? null : AmountFactory.of(v);
    }

    @Override
    public ProductRef2 getRef(String name) throws RecordException {
        Object v = getValue(name);
        // Numbers and identifiers are both handed to RecordUtils.toRef; any other kind is rejected
        // here.
        if (v == null || v instanceof ProductRef2 || v instanceof Number) {
            return RecordUtils.toRef(v);
        }
        throw badType(name, v, "ProductRef2");
    }

    @Override
    public Date getDate(String name) throws RecordException {
        Object v = getValue(name);
        // Dates are not converted, so a String date is rejected. A DatePeriod written through put
        // is already stored as a Date.
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        throw badType(name, v, "Date");
    }

    @Override
    public Boolean getBoolean(String name) throws RecordException {
        Object v = getValue(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            // Any non-zero number is true. After trimming, strings accept only "true" or "false"
            // in any case, or "1" or "0"; anything else, such as "yes", is rejected.
            return Boolean.valueOf(((Number) v).intValue() != 0);
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return Boolean.TRUE;
            } else if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return Boolean.FALSE;
            }
        }
        throw badType(name, v, "Boolean");
    }

    @Override
    public RecordList getList(String name) throws RecordException {
        Object v = getValue(name);
        if (v == null || v instanceof RecordList) {
            return (RecordList) v;
        }
        throw badType(name, v, "RecordList");
    }

    @Override
    public DataRecord getRecord(String name) throws RecordException {
        Object v = getValue(name);
        if (v == null || v instanceof DataRecord) {
            return (DataRecord) v;
        }
        throw badType(name, v, "DataRecord");
    }

    @Override
    public Iterator<DocumentField> fieldIterator() {
        // Iterates a snapshot copy, so later puts and removes do not disturb an open iterator. The
        // iterator's remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(new ArrayList<DocumentField>(fields.values())).iterator();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (DocumentField f : fields.values()) {
            // A length above 1 means something already follows the opening brace, so a separator
            // is needed.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(f.getName()).append('=').append(f.getValue());
        }
        return sb.append('}').toString();
    }
}
