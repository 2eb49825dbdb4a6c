/*
 * Carries one statement parameter: its type, its value and its 1-based placeholder index, plus
 * optional extra objects or a DataRecord that this class stores without reading. No setters exist,
 * so each instance is fixed once built and only read through the getters.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;

class SqlParam {

    private ParamType type;
    private Object value;
    private int index;
    
    /**
     * The extras and the record stay null unless a constructor that takes them is used.
     */
    private Object extra1 = null;
    private Object extra2 = null;
    private Object extra3 = null;
    private Object extra4 = null;
    
    private DataRecord record = null;

    /**
     * NUMBER values are converted to Amount. A BigDecimal goes through AmountFactory.of, and
     * anything else is cast to Amount and handed to AmountFactory.copyOf, so a NUMBER holding
     * another type fails with ClassCastException. Other types keep the value as given.
     */
    SqlParam(final ParamType type, final Object value, final int index) {

        this.type = type;
        if (this.type == ParamType.NUMBER) {
            if (value instanceof BigDecimal) {
                this.value = AmountFactory.of((BigDecimal) value);
            } else {
                this.value = AmountFactory.copyOf((Amount) value);
            }
        } else {
            this.value = value;
        }
        this.index = index;
    }

    /**
     * Both extras constructors fix the type to STRING and skip the Amount conversion.
     */
    SqlParam(final Object value, final int index, final Object aExtra1, Object aExtra2) {

        this.type = ParamType.STRING;
        this.value = value;
        this.index = index;
        this.extra1 = aExtra1;
        this.extra2 = aExtra2;

    }

    SqlParam(final Object value, final int index, final Object aExtra1, Object aExtra2, final Object aExtra3, final Object aExtra4) {

        this.type = ParamType.STRING;
        this.value = value;
        this.index = index;
        this.extra1 = aExtra1;
        this.extra2 = aExtra2;
        this.extra3 = aExtra3;
        this.extra4 = aExtra4;
    }


    SqlParam(final ParamType type, final Object value, final int index, final DataRecord record) {
        this.type = type;
        if (this.type == ParamType.NUMBER) {
            if (value instanceof BigDecimal) {
                this.value = AmountFactory.of((BigDecimal) value);
            } else {
                this.value = AmountFactory.copyOf((Amount) value);
            }
        } else {
            this.value = value;
        }
        this.index = index;
        this.record = record;
    }




    /**
     * The extra comes before the index here, unlike the record constructor, where the index is the
     * third argument.
     */
    SqlParam(final ParamType type, final Object value, final Object aExtra1, final int index) {

        this.type = type;
        if (this.type == ParamType.NUMBER) {
            if (value instanceof BigDecimal) {
                this.value = AmountFactory.of((BigDecimal) value);
            } else {
                this.value = AmountFactory.copyOf((Amount) value);
            }
        } else {
            this.value = value;
        }
        this.index = index;
        this.extra1 = aExtra1;

    }



    ParamType getType() {

        return type;
    }

    Object getValue() {

        return value;
    }

    int getIndex() {

        return index;
    }

    DataRecord getRecord() {

        return record;
    }


    Object getExtra1() {
        return extra1;
    }

    Object getExtra2() {
        return extra2;
    }

    Object getExtra3() {
        return extra3;
    }

    Object getExtra4() {
        return extra4;
    }

}
