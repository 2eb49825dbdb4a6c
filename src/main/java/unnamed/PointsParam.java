/*
 * An immutable value for one ReceiptPointsParam row: an int type code, then an int, an Amount and
 * a String value.
 */
package unnamed;

/**
 * One parameter of a points rule, as a ReceiptPointsParam row: its type and three values.
 */
public class PointsParam {

    /**
     * Says how the three values that follow are to be read.
     */
    private final int paramType;
    private final int param1;
    /**
     * The only decimal value; param1 is an int and param3 is text.
     */
    private final Amount param2;
    private final String param3;

    public PointsParam(int paramType, int param1, Amount param2, String param3) {
        this.paramType = paramType;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
    }

    public int getParamType() {
        return paramType;
    }

    public int getParam1() {
        return param1;
    }

    public Amount getParam2() {
        return param2;
    }

    public String getParam3() {
        return param3;
    }
}
