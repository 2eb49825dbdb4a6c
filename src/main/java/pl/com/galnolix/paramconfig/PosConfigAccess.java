/*
 * Package-private contract for reading and writing named parameters of a configuration group and
 * for marking a POS to reload a parameter. Writes and reload marks throw LotServiceException;
 * reads throw ProductLookupException.
 */
package pl.com.galnolix.paramconfig;

import unnamed.LotServiceException;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.ReloadParam;

/**
 * Read and write access to the configuration of one POS (or configuration group).
 */
interface PosConfigAccess {

    void markForReload(String configGroup, ReloadParam paramName, ProductRef2 pos) throws LotServiceException;

    void writeConfigValue(String configGroup, String group, String param, String value) throws LotServiceException;

    String readConfigValue(String configGroup, String group, String param) throws ProductLookupException;
}
