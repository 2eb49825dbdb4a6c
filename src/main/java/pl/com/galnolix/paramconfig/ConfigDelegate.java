/*
 * Adapts TCfMain to PosConfigAccess: each of the three methods forwards its arguments unchanged to
 * main.configManager and passes back its result or exception. The manager is read from main on
 * every call, so whichever manager main holds at that moment receives the request.
 */
package pl.com.galnolix.paramconfig;

import unnamed.ProductRef2;
import unnamed.LotServiceException;
import unnamed.ProductLookupException;
import unnamed.ReloadParam;

/**
 * Delegat przekazujący odczyt i zapis konfiguracji kasy do menedżera konfiguracji {@link TCfMain}.
 *
 */
class ConfigDelegate implements PosConfigAccess {

    /**
     * Owner whose configManager field serves every call; it must be non-null when a method runs.
     */
    final TCfMain main;

    ConfigDelegate(final TCfMain main) {
        this.main = main;
    }

    @Override
    public void markForReload(final String configGroup, final ReloadParam paramName, final ProductRef2 pos) throws LotServiceException {
        main.configManager.markForReload(configGroup, paramName, pos);
    }

    @Override
    public void writeConfigValue(final String configGroup, final String group, final String param, final String value) throws LotServiceException {
        main.configManager.writeConfigValue(configGroup, group, param, value);
    }

    @Override
    public String readConfigValue(final String configGroup, final String group, final String param) throws ProductLookupException {
        return main.configManager.readConfigValue(configGroup, group, param);
    }

}
