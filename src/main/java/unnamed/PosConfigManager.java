/*
 * Declares the per-POS configuration store, where each value is addressed by POS, group and
 * parameter name and can be read, written or removed. Every such operation comes twice, once with
 * the POS as id text and once as a ProductRef2. The store also lists the active stations filtered
 * by PosType and lists POS groups. It keeps reload marks, which callers set with markForReload and
 * test with hasReloadMark. Reads fail with ProductLookupException, and writes, removals and lists
 * fail with LotServiceException.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Per-POS parameter store of the configuration tool. A POS is named by its id as text; the
 * ProductRef2 overloads name it by identifier.
 */
public interface PosConfigManager {

    // ProductLookupException when the parameter is missing or cannot be read.
    String readConfigValue(String pos, String group, String param) throws ProductLookupException;

    void writeConfigValue(String pos, String group, String param, String value) throws LotServiceException;

    void removeParam(String pos, String group, String param) throws LotServiceException;

    void removeParamGroupByMask(String pos, String group, String param) throws LotServiceException;

    String readConfigValue(ProductRef2 pos, String group, String param) throws ProductLookupException;

    void writeConfigValue(ProductRef2 pos, String group, String param, String value) throws LotServiceException;

    void removeParam(ProductRef2 pos, String group, String param) throws LotServiceException;

    void removeParamGroupByMask(ProductRef2 pos, String group, String param) throws LotServiceException;

    // The active POS stations, one record each.
    RecordCursor readPosList(boolean desktop, PosType[] posTypes) throws LotServiceException;

    ArrayList<PosGroup> readPosGroups(boolean includeMissing) throws LotServiceException;

    // Marks pos to reload its configuration (a timestamp under Reload/<reloadParam>).
    void markForReload(String configGroup, ReloadParam reloadParam, ProductRef2 pos) throws LotServiceException;

    boolean hasReloadMark(String configGroup, ProductRef2 pos) throws LotServiceException;
}
