/*
 * Keeps process-wide configuration state in static fields and offers typed reads and writes of POS
 * parameters on top of a PosConfigManager. The setters must run first: every parameter method
 * dereferences configManager, the licence and support checks need connectionProvider, and the
 * per-POS column writers iterate posList. Most getters read a value and, when it is missing, empty
 * or unreadable, store the default back so the next read finds it. Integers are kept as decimal
 * text, booleans as Y or N, and string lists as comma-joined text.
 */
package pl.com.galnolix.paramconfig;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.CardPanelLayout;
import unnamed.ConfigException2;
import unnamed.ConnectionInfo;
import unnamed.ProductRef2;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbConnection3;
import unnamed.LicenseStatus;
import unnamed.LotServiceException;
import unnamed.PosConfigManager;
import unnamed.ProductLookupException;
import unnamed.SupportStatus;

/**
 * Listing parametrów konfiguracyjnych
 */
public class ConfigParams {

    // Połączenie do bazy danych
    private static DbConnection connectionProvider;
    
    // Manager paramtetrów kas
    private static PosConfigManager configManager;

    // Bieżąca kasa
    private static ProductRef2 currentPos;

    /**
     * Flag kept for callers through setEnabled and isEnabled; nothing else here reads it.
     */
    private static boolean enabled;
    
    /**
     * POS entries that writeMiniMarketColumns and writeUiNonFoodColumns each write to; it must be
     * set before those are called.
     */
    private static ArrayList<ProductRef2> posList;

    /**
     * Only stored and handed back, like panelItems; no method here reads it.
     */
    private static ArrayList<Integer> gridSizes;

    private static pl.com.galnolix.pcpos7.application.main.PanelItem[] panelItems;

    public static void setConnectionProvider(DbConnection connectionProvider) {
        ConfigParams.connectionProvider = connectionProvider;
    }

    public static void setConfigManager(PosConfigManager configManager) {
        ConfigParams.configManager = configManager;
    }

    public static void setPosList(ArrayList<ProductRef2> posList) {
        ConfigParams.posList = posList;
    }

    public static PosConfigManager getConfigManager() {
        return configManager;
    }

    public static void setCurrentPos(ProductRef2 currentPos) {
        ConfigParams.currentPos = currentPos;
    }

    public static ProductRef2 getCurrentPos() {
        return currentPos;
    }

    /**
     * Returns false when no connection provider is set, or when opening the session or
     * LicenseStatus.isValid throws. Otherwise it returns isValid's answer directly from the try
     * block, and the finally still closes the session.
     */
    public static boolean isLicensed() {
        boolean result = false;
        if (connectionProvider != null) {
            DbConnection3 jdbcConn = null;
            try {
                jdbcConn = connectionProvider.openSession();
                return LicenseStatus.isValid(jdbcConn, false);
            } catch (Exception ex) {
                // Błąd odczytu traktujemy jako brak licencji
                result = false;
            }
            finally {
                // The session is null when openSession itself threw.
                if (jdbcConn != null) {
                    jdbcConn.close();
                }
            }
        }
        return result;
    }

    /**
     * True only when SupportStatus.check reports ConnectionInfo.SUPPORT; any other status, a
     * missing provider or an exception gives false.
     */
    public static boolean isSupportActive() {
        boolean result = false;
        if (connectionProvider != null) {
            DbConnection3 jdbcConn = null;
            try {
                jdbcConn = connectionProvider.openSession();
                ConnectionInfo connectionInfo = SupportStatus.check(jdbcConn, false);
                if (connectionInfo == ConnectionInfo.SUPPORT) {
                    result = true;
                } else {
                    result = false;
                }
            } catch (Exception ex) {
                // Błąd odczytu traktujemy jako brak aktywnego supportu
                result = false;
            }
            finally {
                if (jdbcConn != null) {
                    jdbcConn.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads CardPanels/Layout. A null, empty or unreadable value stores GroupList and returns
     * cp_GroupList, and a failing write throws LotServiceException. Stored text is matched
     * case-sensitively: XMLFile, GroupList and CategoryList map to their layouts. Any other text,
     * e.g. xmlfile, yields cp_GroupList without being rewritten.
     */
    public static CardPanelLayout getLayout(String configGroup) throws LotServiceException {
        CardPanelLayout result = CardPanelLayout.cp_GroupList;
        String m = "CardPanels";
        String p = "Layout";
        boolean b = true;
        String s = null;
        try {
            s = configManager.readConfigValue(configGroup, m, p);
            if(s == null || "".equals(s))
                b = false;
        } catch (ProductLookupException ex) {
            b = false;
        }
        if(!b) {
            configManager.writeConfigValue(configGroup, m, p, "GroupList");
            result = CardPanelLayout.cp_GroupList;
        }
        if(b) {
            if(s.equals("XMLFile"))
                result = CardPanelLayout.cp_XMLFile;
            else
            if(s.equals("GroupList"))
                result = CardPanelLayout.cp_GroupList;
            else
            if(s.equals("CategoryList"))
                result = CardPanelLayout.cp_CategoryList;
            else
                result = CardPanelLayout.cp_GroupList;
        }
        return result;
    }

    /**
     * Writes the same texts getLayout recognises; a layout without a case writes nothing.
     */
    public static void setLayout(String configGroup, CardPanelLayout layout) throws LotServiceException {
        switch(layout) {
            case cp_XMLFile:
                configManager.writeConfigValue(configGroup, "CardPanels", "Layout", "XMLFile");
                break;

            case cp_GroupList:
                configManager.writeConfigValue(configGroup, "CardPanels", "Layout", "GroupList");
                break;

            case cp_CategoryList:
                configManager.writeConfigValue(configGroup, "CardPanels", "Layout", "CategoryList");
                break;

            default:
                break;
        }
    }

    /**
     * Defaults are 2 for ButtonSizeGrY, 3 for ButtonSizeGrX, 9 for GridSizeGrX and 12 for
     * GridSizeGrY, all under CardPanels.
     */
    public static int getButtonSizeGrY(String configGroup) throws LotServiceException {
        return readIntParam(configGroup, "ButtonSizeGrY", 2);
    }

    public static void setButtonSizeGrY(String configGroup, int value) throws LotServiceException {
        writeIntParam(configGroup, "ButtonSizeGrY", value);
    }

    public static int getButtonSizeGrX(String configGroup) throws LotServiceException {
        return readIntParam(configGroup, "ButtonSizeGrX", 3);
    }

    public static void setButtonSizeGrX(String configGroup, int value) throws LotServiceException {
        writeIntParam(configGroup, "ButtonSizeGrX", value);
    }

    public static int getGridSizeGrX(String configGroup) throws LotServiceException {
        return readIntParam(configGroup, "GridSizeGrX", 9);
    }

    public static void setGridSizeGrX(String configGroup, int value) throws LotServiceException {
        writeIntParam(configGroup, "GridSizeGrX", value);
    }

    public static int getGridSizeGrY(String configGroup) throws LotServiceException {
        return readIntParam(configGroup, "GridSizeGrY", 12);
    }

    public static void setGridSizeGrY(String configGroup, int value) throws LotServiceException  {
        writeIntParam(configGroup, "GridSizeGrY", value);
    }

    /**
     * Missing, empty or unreadable values are replaced by defValue, which is also written back.
     * Example: an absent GridSizeGrX stores "9" and returns 9, and a stored "7" returns 7. A
     * stored "7a" makes Integer.parseInt throw NumberFormatException to the caller.
     */
    private static int readIntParam(String configGroup, String param, int defValue) throws LotServiceException {
        int result = defValue;
        String m = "CardPanels";
        boolean b = true;
        String s = null;
        try {
            s = configManager.readConfigValue(configGroup, m, param);
            if(s == null || "".equals(s))
                b = false;
        } catch (ProductLookupException ex) {
            b = false;
        }
        if(!b) {
            configManager.writeConfigValue(configGroup, m, param, String.valueOf(result));
            result = defValue;
        }
        if(b) {
            result = Integer.parseInt(s);
        }
        return result;
    }

    private static void writeIntParam(String configGroup, String param, int value) throws LotServiceException {
        configManager.writeConfigValue(configGroup, "CardPanels", param, String.valueOf(value));
    }

    /**
     * Same default-and-store pattern for text in any group. Here a failed write of the default is
     * only printed and defValue is still returned, so this method throws nothing checked.
     */
    public static String readParamOrDefault(String configGroup, String group, String param, String defValue) {
        String result = defValue;
        boolean b = true;
        String s = null;
        try {
            s = configManager.readConfigValue(configGroup, group, param);
            if (s == null || "".equals(s))
                b = false;
        } catch (ProductLookupException ex) {
            b = false;
        }
        if (!b) {
            try {
                configManager.writeConfigValue(configGroup, group, param, String.valueOf(result));
            } catch (LotServiceException ex) {
                ex.printStackTrace();
            }
            result = defValue;
        }
        if(b) {
            result = s;
        }
        return result;
    }

    /**
     * Rewraps a lookup failure as ConfigException2 so the list helpers deal with one exception
     * type; a null value passes through.
     */
    private static String readString(String configGroup, String group, String param) throws ConfigException2 {
        try {
            return configManager.readConfigValue(configGroup, group, param);
        } catch(ProductLookupException e) {
            throw new ConfigException2(e.getMessage(), e);
        }
    }

    /**
     * A null value throws ConfigException2, and a blank value gives an empty array. Otherwise the
     * value is split on commas and each piece trimmed, e.g. " a, b ,c" gives a, b and c.
     * String.split drops trailing empty pieces, so "a,b," gives two entries, while "a,,b" keeps an
     * empty middle one.
     */
    private static String[] readStringList(String configGroup, String group, String param) throws ConfigException2 {
        String[] result = new String[0];
        String s = readString(configGroup, group, param);
        if(s == null)
            throw new ConfigException2("Brak parametru " + param, (ProductLookupException) null);
        if(s.trim().length() != 0) {
            result = s.split(",");
            for(int i = 0; i < result.length; i++) {
                result[i] = result[i].trim();
            }
        }
        return result;
    }

    /**
     * Any ConfigException2, including a null stored value, stores defValue and returns it. A
     * stored blank value instead returns an empty array, not the default.
     */
    private static String[] readStringListOrDefault(String configGroup, String group, String param, String[] defValue) {
        String[] result = null;
        try {
            result = readStringList(configGroup, group, param);
        } catch (ConfigException2 e) {
            try {
                writeStringList(configGroup, group, param, defValue);
            } catch (ConfigException2 e1) {
                e.printStackTrace();
            }
            result = defValue;
        }
        return result;
    }

    /**
     * Joins with bare commas: {"a","b"} becomes a,b and an empty array becomes an empty string.
     * Items containing commas are read back as several items.
     */
    private static void writeStringList(String configGroup, String group, String param, String[] value) throws ConfigException2 {
        String s = "";
        for(int i = 0; i < value.length; i++) {
            if(i > 0)
                s = s + ",";
            s = s + value[i];
        }
        writeStringValue(configGroup, group, param, s);
    }

    /**
     * Rewraps write failures as ConfigException2 for the list helpers.
     */
    private static void writeStringValue(String configGroup, String group, String param, String value) throws ConfigException2 {
        try {
            configManager.writeConfigValue(configGroup, group, param, value);
        } catch(LotServiceException e) {
            throw new ConfigException2(e.getMessage(), e);
        }
    }

    /**
     * Y is the text readBoolean treats as true.
     */
    public static void setBooleanParam(String configGroup, String group, String param, boolean value) throws LotServiceException {
        String s = "";
        if(value)
            s = "Y";
        else
            s = "N";
        configManager.writeConfigValue(configGroup, group, param, s);
    }

    /**
     * Reads once to see whether a value exists; a non-null value is then parsed by readBoolean,
     * which reads it a second time. A null value or lookup failure stores defValue, ignoring any
     * write failure, and returns it. A stored empty string counts as present and yields false.
     */
    public static boolean readBooleanOrDefault(String configGroup, String group, String param, boolean defValue) {
        boolean result = false;
        boolean stored = false;
        try {
            stored = configManager.readConfigValue(configGroup, group, param) != null;
            if(stored)
                result = readBoolean(configGroup, group, param);
        } catch (ProductLookupException ex) {
            stored = false;
        }
        if(!stored) {
            try {
                // zapisz wartość domyślną
                setBooleanParam(configGroup, group, param, defValue);
            } catch (LotServiceException ex1) {
            }
            result = defValue;
        }
        return result;
    }

    /**
     * Y and 1, in any case, give true, and any other text gives false. The value must not be null,
     * since compareToIgnoreCase is called on it.
     */
    public static boolean readBoolean(String configGroup, String group, String param) throws ProductLookupException {
        boolean result = false;
        String s = configManager.readConfigValue(configGroup, group, param);
        if(s.compareToIgnoreCase("Y") == 0 || s.compareToIgnoreCase("1") == 0)
            result = true;
        else
            result = false;
        return result;
    }

    /**
     * The parameter name is paramsGroup plus Columns, e.g. Sales becomes SalesColumns, in group
     * UiNonFood of configGroup.
     */
    public static String[] readColumns(String configGroup, String paramsGroup, String[] defValue) {
        return readStringListOrDefault(configGroup, "UiNonFood", paramsGroup + "Columns", defValue);
    }

    /**
     * Write failures are only printed.
     */
    public static void writeColumns(String configGroup, String paramsGroup, String[] value) {
        String paramName = paramsGroup + "Columns";
        try {
            writeStringList(configGroup, "UiNonFood", paramName, value);
        } catch (ConfigException2 e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current timestamp from DateUtils under Reload/<lParam>.
     */
    public static void setReloadParam(String configGroup, String lParam) throws ConfigException2 {
        writeStringValue(configGroup, "Reload", lParam, DateUtils.getInstance().currentTimestamp());
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes the same list under MiniMarket for each POS in posList, using pos.toString() as the
     * configuration key. A failure for one POS is printed and the loop goes on with the next.
     */
    public static void writeMiniMarketColumns(String group, String[] value) {
        String paramName = group + "Columns";
        Iterator<ProductRef2> pi = posList.iterator();
        while(pi.hasNext()) {
            ProductRef2 pos = pi.next();
            try {
                writeStringList(pos.toString(), "MiniMarket", paramName, value);
            } catch (ConfigException2 e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same per-POS loop as writeMiniMarketColumns, but in group UiNonFood.
     */
    public static void writeUiNonFoodColumns(String group, String[] value) {
        String paramName = group + "Columns";
        Iterator<ProductRef2> pi = posList.iterator();
        while(pi.hasNext()) {
            ProductRef2 pos = pi.next();
            try {
                writeStringList(pos.toString(), "UiNonFood", paramName, value);
            } catch (ConfigException2 e1) {
                e1.printStackTrace();
            }
        }
    }

    public static ArrayList<Integer> getGridSizes() {
        return gridSizes;
    }

    public static void setGridSizes(ArrayList<Integer> gridSizes) {
        ConfigParams.gridSizes = gridSizes;
    }

    public static pl.com.galnolix.pcpos7.application.main.PanelItem[] getPanelItems() {
        return panelItems;
    }

    public static void setPanelItems(pl.com.galnolix.pcpos7.application.main.PanelItem[] panelItems) {
        ConfigParams.panelItems = panelItems;
    }

}
