/*
 * Predefined application types with ids 0 to 7, each with an empty version. They are collected in
 * id order into a package-visible list, which MonConstants.getAllTypes copies into an array.
 */
package unnamed;

import java.util.ArrayList;

public class ApplicationTypes {

    public static final ApplicationType ANY = new ApplicationType(0, "ANY", "");
    public static final ApplicationType PC_POS = new ApplicationType(1, "PcPos", "");
    public static final ApplicationType PC_POS7_PARAM_CONFIG = new ApplicationType(2, "PcPos7_Param_Config", "");
    public static final ApplicationType POS_ADMIN = new ApplicationType(3, "PosAdmin", "");
    public static final ApplicationType MINI_MARKET = new ApplicationType(4, "MiniMarket", "");
    public static final ApplicationType PC_POS7_PETROL = new ApplicationType(5, "PcPos7Petrol", "");
    public static final ApplicationType PC_POS7_GASTRONOM = new ApplicationType(6, "PcPos7Gastronom", "");
    public static final ApplicationType PC_POS7_GASTRONOM_NET = new ApplicationType(7, "PcPos7GastronomNet", "");

    /**
     * The static block fills this in id order, so index equals id. The list is mutable and visible
     * to the whole package.
     */
    static ArrayList<ApplicationType> values = new ArrayList<ApplicationType>();

    static {
        values.add(ANY);
        values.add(PC_POS);
        values.add(PC_POS7_PARAM_CONFIG);
        values.add(POS_ADMIN);
        values.add(MINI_MARKET);
        values.add(PC_POS7_PETROL);
        values.add(PC_POS7_GASTRONOM);
        values.add(PC_POS7_GASTRONOM_NET);
    }
}
