/*
 * Serves POS configuration from a ConfigSource, forwarding string-keyed reads, writes, removals,
 * POS lists, groups and reload checks to it. Reads and writes wrap any exception from the source
 * into ProductLookupException or LotServiceException, with a localized message ending in the
 * parameter name. Every overload keyed by ProductRef2, the mask removals and the two period-based
 * readers always throw, most after printing a trace line to standard output, so callers must use
 * the string-keyed forms.
 */
package pl.com.galnolix.paramconfig;

import java.util.ArrayList;

import unnamed.Callback;
import unnamed.ConfigDbException;
import unnamed.ConfigSource;
import unnamed.ProductRef2;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.LotServiceException;
import unnamed.Logger;
import unnamed.PosConfigManager;
import unnamed.PosGroup;
import unnamed.PosType;
import unnamed.ProductLookupException;
import unnamed.RecordCursor;
import unnamed.ReloadParam;

class PosGroupConfigManager implements PosConfigManager, ShiftController {

    /**
     * Backing store for each supported operation, set once in the constructor; the logger argument
     * is not kept.
     */
    private ConfigSource configSource;

    PosGroupConfigManager(final ConfigSource configSource, Logger logger) {
        this.configSource = configSource;
    }

    /**
     * Starts from an empty string but returns whatever the source gives, null included. Any
     * exception, checked or not, becomes ProductLookupException with the parameter name appended
     * to the localized text.
     */
    @Override
    public String readConfigValue(String pos, String group, String param) throws ProductLookupException {
        String result = "";
        try {
            result = configSource.readConfigValue(pos, group, param);
        } catch (Exception ex) {
            throw new ProductLookupException(Messages.getBundle().getString("TCfPcPosConfigManager.Blad_podczas_odczytu_parametru") + param, ex);
        }
        return result;
    }

    /**
     * Any exception from the source becomes LotServiceException naming the parameter.
     */
    @Override
    public void writeConfigValue(String pos, String group, String param, String value) throws LotServiceException {
        try {
            configSource.writeConfigValue(pos, group, param, value);
        } catch (Exception ex) {
            throw new LotServiceException(Messages.getBundle().getString("TCfPcPosConfigManager.Blad_podczas_zapisu_parametru") + param, ex);
        }
    }

    /**
     * posTypes is not used; the list comes from readRecords, which asks the source only by the
     * desktop flag.
     */
    @Override
    public RecordCursor readPosList(boolean desktop, PosType[] posTypes) throws LotServiceException {
        return readRecords(desktop);
    }

    public RecordCursor readRecords(boolean desktop) throws LotServiceException {
        return configSource.readPosList(desktop);
    }

    /**
     * Passes its three arguments straight to the source, whose LotServiceException reaches the
     * caller unchanged.
     */
    @Override
    public void removeParam(String group, String params, String value) throws LotServiceException {
        configSource.removeParam(group, params, value);
    }

    /**
     * Writes the current DateUtils timestamp as Reload/<reloadParam> under the key pos.toString().
     * configGroup takes no part, and the write goes through writeConfigValue so failures get its
     * wrapping.
     */
    @Override
    public void markForReload(String configGroup, ReloadParam reloadParam, ProductRef2 pos) throws LotServiceException {
        String value = DateUtils.getInstance().currentTimestamp();
        writeConfigValue(pos.toString(), "Reload", reloadParam.toString(), value );
    }

    /**
     * Unlike markForReload, this check passes configGroup and pos to the source as they are.
     */
    @Override
    public boolean hasReloadMark(String configGroup, ProductRef2 pos) throws LotServiceException {
        return configSource.hasReloadMark(configGroup, pos);
    }

    /**
     * Prints the request to standard output, then always throws; lookup by ProductRef2 is not
     * served here.
     */
    @Override
    public String readConfigValue(ProductRef2 pos, String group, String param) throws ProductLookupException {
        System.out.println(String.format("%s (%s) %s/%s", "(POSGROUP)readConfigValue", pos.toString(), group, param));
        throw new ProductLookupException(Messages.getBundle().getString("TCfPcPosConfigManager.Odczyt_parametru_przez_wskazanie_grupy_nie_jest_obslugiwany"));
    }

    /**
     * includeMissing is passed unchanged to the source.
     */
    @Override
    public ArrayList<PosGroup> readPosGroups(boolean includeMissing) throws LotServiceException {
        return configSource.readPosGroups(includeMissing);
    }

    @Override
    public void removeParam(ProductRef2 pos, String group, String param) throws LotServiceException {
        System.out.println(String.format("%s (%s) %s/%s", "(POSGROUP)removeParam", pos.toString(), group, param));
        throw new LotServiceException(Messages.getBundle().getString("TCfPcPosConfigManager.Usuwanie_parametru_przez_wskazanie_grupy_nie_jest_obslugiwane"));
    }

    @Override
    public void removeParamGroupByMask(String pos, String group, String param) throws LotServiceException {
        System.out.println(String.format("%s %s", "(POSGROUP)removeParamGroupByMask", group, param));
        throw new LotServiceException(Messages.getBundle().getString("TCfPcPosConfigManager.Usuwanie_parametru_przez_wskazanie_wzorca_nie_jest_obslugiwane"));
    }

    @Override
    public void removeParamGroupByMask(ProductRef2 pos, String group, String param) throws LotServiceException {
        System.out.println(String.format("%s (%s) %s/%s", "(POSGROUP)removeParamGroupByMask", pos.toString(), group, param));
        throw new LotServiceException(Messages.getBundle().getString("TCfPcPosConfigManager.Usuwanie_parametru_przez_wskazanie_grupy_nie_jest_obslugiwane"));
    }

    @Override
    public void writeConfigValue(ProductRef2 pos, String group, String param, String value) throws LotServiceException {
        System.out.println(String.format("%s (%s) %s/%s=%s", "(POSGROUP)writeConfigValue", pos.toString(), group, param, value));
        throw new LotServiceException(Messages.getBundle().getString("TCfPcPosConfigManager.Zapis_parametru_przez_wskazanie_grupy_nie_jest_obslugiwany"));
    }

	/**
	 * Both period-based readers throw ConfigDbException on every call without touching the source.
	 */
	@Override
	public RecordCursor readConfigParamsForPos(DatePeriod period, Callback callback, int timeout) throws ConfigDbException {
		throw new ConfigDbException(Messages.getBundle().getString("TCfPcPosConfigManager.Metoda_readConfigParamsForPos_nie_jest_zaimplementowana"));
	}

	@Override
	public RecordCursor readImgDefinitionsByTime(DatePeriod period) throws ConfigDbException {
		throw new ConfigDbException(Messages.getBundle().getString("TCfPcPosConfigManager.Metoda_readImgDefinitionsByTime_nie_jest_zaimplementowana"));
	}

}
