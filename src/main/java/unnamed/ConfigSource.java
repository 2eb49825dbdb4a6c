/*
 * Declares reads and writes of one parameter by POS, group and name, removal of a parameter, lists
 * of POS entries and of POS groups, and a check of a group's reload mark for one POS.
 */
package unnamed;

import java.util.ArrayList;

/**
 * External store of POS parameters with POS groups, used through PosGroupConfigManager.
 */
public interface ConfigSource {

    String readConfigValue(String pos, String group, String param) throws ProductLookupException;

    void writeConfigValue(String pos, String group, String param, String value) throws LotServiceException;

    void removeParam(String pos, String group, String param) throws LotServiceException;

    RecordCursor readPosList(boolean desktop) throws LotServiceException;

    ArrayList<PosGroup> readPosGroups(boolean includeMissing) throws LotServiceException;

    boolean hasReloadMark(String configGroup, ProductRef2 pos) throws LotServiceException;
}
