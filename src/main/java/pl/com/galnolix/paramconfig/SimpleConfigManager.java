/*
 * Stores POS parameters directly in database tables through the connection from
 * DbConfigManagerBase: POS rows come from Kasa and parameter text from KasPar, keyed by the
 * numeric POS id parsed from the string key. Each parameter lives in one or more KasPar rows whose
 * names share a LIKE pattern built from group and name. Writes delete every matching row and
 * insert the value again in chunks, and reads concatenate the matching rows in name order. POS
 * groups and the ProductRef2-keyed variants are refused with an exception. Each statement opens
 * its own session from dbConnection.
 */
package pl.com.galnolix.paramconfig;

import java.util.ArrayList;

import unnamed.ConfigDbException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConfigManagerBase;
import unnamed.DbConnection;
import unnamed.DateUtils;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.LotServiceException;
import unnamed.Logger;
import unnamed.ProductRef2;
import unnamed.ParamRow;
import unnamed.PosConfigManager;
import unnamed.PosGroup;
import unnamed.PosType;
import unnamed.ProductLookupException;
import unnamed.Paths;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.NamedQueryParams;
import unnamed.ReloadParam;

class SimpleConfigManager extends DbConfigManagerBase  implements PosConfigManager, ShiftController {
    
    SimpleConfigManager(DbConnection connectionProvider, final Logger logger) throws ConfigDbException {
        super(connectionProvider, logger);
    }

    /**
     * POS groups are not supported; this always throws.
     */
    @Override
    public ArrayList<PosGroup> readPosGroups(boolean incl_missing) throws LotServiceException {
        throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Grupy_kas_nie_są_obsługiwane"));
    }

    /**
     * desktop is not used. A null or empty posTypes selects only DF_PC_POS_7; otherwise the enum
     * names are quoted and joined with comma and space inside the IN list. Only active rows of
     * kind 3 are read, ordered by Numer, and each is converted by toPosRecord. The cursor is
     * closed in finally, the collected list is returned as a new cursor, and any failure becomes
     * LotServiceException.
     */
    @Override
    public RecordCursor readPosList(boolean desktop, PosType[] posTypes) throws LotServiceException {
        ArrayList<DataRecord> result = new ArrayList<DataRecord>();
        RecordCursor results = null;
        try {
            String sqlPosTypes = "";
            if (posTypes == null || posTypes.length == 0) {
                sqlPosTypes = "'DF_PC_POS_7'";
            } else {
                // Lista typów kas do warunku IN
                for (int i = 0; i < posTypes.length; i++) {
                    sqlPosTypes += "'" + posTypes[i].name() + "'";
                    if (i < posTypes.length - 1) {
                        sqlPosTypes += ", ";
                    }
                }
            }
            String sql = "SELECT * FROM Kasa WHERE Typ IN (" + sqlPosTypes + ") AND Rodzaj = 3 AND Aktywny = 1 ORDER BY Numer";
            results = NamedQueryParams.query(dbConnection.openSession(), sql, new ArrayList<QueryParam2>(), (QueryOptions) null, true);
            while (results.next()) {
                DataRecord row = results.current();
                result.add(toPosRecord(row));
            }
        }
        catch(Exception e) {
            throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Blad_odczytu_listy_kas_z_tabeli_kasa"), e);
        }
        finally {
            if (results != null) {
                results.close();
            }
        }
        return RecordUtils.toCursor(result);
    }

    /**
     * Maps a Kasa row to the POS record shape. KasaId becomes the PrinterId identifier, Numer
     * fills both Number and, as text, StationName, and Nazwa becomes Name; group and stock
     * identifiers are 0 and the remaining fields are fixed. Example: Numer 12 gives Number 12 and
     * StationName "12".
     */
    private DataRecord toPosRecord(DataRecord kasa) {
        DataMap result = new DataMap();
        int kasaid = kasa.getInt("KasaId");
        String nazwa = kasa.getString("Nazwa");
        int numer = kasa.getInt("Numer");
        IdentifierFactory callback = IdentifierFactories.create();
        result.put("PrinterId", callback.createIntIdentifier(kasaid));
        result.put("PosGroupid", callback.createIntIdentifier(0));
        result.put("StockId", callback.createIntIdentifier(0));
        result.put("Number", numer);
        result.put("Name", nazwa);
        result.put("Kind", 0);
        result.put("Type", 0);
        result.put("IsDeleted", false);
        result.put("StationName", String.valueOf(numer));
        result.put("PosPremiumType", 0);
        final DataRecord dataRecord = result;
        return dataRecord;
    }

	/**
	 * The pos key is parsed with Paths.parseInt using -1 as the second argument. All rows matching
	 * the pattern are read in ParNazwa order and their ParWartosc values appended, so a value
	 * written as several chunks comes back whole. No matching row throws ProductLookupException,
	 * which the outer catch wraps again like any other failure.
	 */
	@Override
	public String readConfigValue(String pos, String group, String param) throws ProductLookupException {
		String result = "";
		try {
			String kss = buildParamPattern(group, param);
			final ArrayList<QueryParam2> queryParams = new ArrayList<>();
			queryParams.add(NamedQueryParams.param("KasaId", Paths.parseInt(pos, -1)));
			queryParams.add(NamedQueryParams.param("ParNazwa", kss));
	        RecordCursor cursor = NamedQueryParams.query(dbConnection.openSession(), "SELECT * FROM KasPar WHERE KasaId = :KasaId AND ParNazwa LIKE :ParNazwa ORDER BY ParNazwa", queryParams, (QueryOptions) null, true);
	        try {
	            StringBuilder sbuf = new StringBuilder();
	        	DataRecord dr = null;
	            while(cursor.next()) {
	                dr = cursor.current();
	                sbuf.append(dr.getString("ParWartosc"));	                
	            }
	            // dr stays null only if the cursor produced no rows.
	            if (dr == null) {
	    			throw new ProductLookupException(Messages.getBundle().getString("TCfSimpleConfigManager.Brak_w_bazie_parametru_o_nazwie") + param);	            	
	            }
	            result = sbuf.toString();
	        } finally {
	            if (cursor != null) {
	            	cursor.close();
	            }
	        }
		} catch (Exception ex) {
			throw new ProductLookupException(Messages.getBundle().getString("TCfSimpleConfigManager.Blad_podczas_odczytu_parametru") + param, ex);
		}
		return result;
	}

	/**
	 * Deletes with the same LIKE pattern that reads use, so every row a read would concatenate
	 * goes away, including extra chunks left by a longer earlier value. Each chunk from
	 * buildParamRows is then inserted under its own ParamRow name. Any failure becomes
	 * LotServiceException naming the parameter.
	 */
	@Override
	public void writeConfigValue(String pos, String group, String param, String value) throws LotServiceException {
		try {
			String kss = buildParamPattern(group, param);
			final ArrayList<QueryParam2> queryParams = new ArrayList<>();
			// Usuń istniejący wpis
			queryParams.add(NamedQueryParams.param("KasaId", Paths.parseInt(pos, -1)));
			queryParams.add(NamedQueryParams.param("ParNazwa", kss));
			NamedQueryParams.execute(dbConnection.openSession(), "DELETE FROM KasPar where KasaId = :KasaId AND ParNazwa LIKE :ParNazwa", queryParams, "", true);
			// Dodaj nowy wpis
			
			ParamRow[] records = buildParamRows(group, param, value);
	        for (ParamRow par : records) {
	        	// The list is reused, so it is cleared before each insert's three parameters are
	        	// added.
	        	queryParams.clear();
				queryParams.add(NamedQueryParams.param("KasaId", Paths.parseInt(pos, -1)));
		        queryParams.add(NamedQueryParams.param("ParNazwa", par.getName()));
		        queryParams.add(NamedQueryParams.param("ParWartosc", par.getValue()));
		        NamedQueryParams.execute(dbConnection.openSession(), "INSERT INTO KasPar (KasaId, ParNazwa, ParWartosc) VALUES (:KasaId, :ParNazwa, :ParWartosc)", queryParams, "", true);
	        }
			
		} catch (Exception ex) {
			throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Blad_podczas_zapisu_parametru") + param, ex);
		}
	}

    /**
     * Deletes every KasPar row of the POS that matches the parameter's pattern, that is, all its
     * chunks.
     */
    @Override
    public void removeParam(String pos, String group, String param) throws LotServiceException {
		try {
			String kss = buildParamPattern(group, param);
			final ArrayList<QueryParam2> queryParams = new ArrayList<>();
			// Usuń wpis
			queryParams.add(NamedQueryParams.param("KasaId", Paths.parseInt(pos, -1)));
			queryParams.add(NamedQueryParams.param("ParNazwa", kss));
			NamedQueryParams.execute(dbConnection.openSession(), "DELETE FROM KasPar where KasaId = :KasaId AND ParNazwa LIKE :ParNazwa", queryParams, "", true);
		} catch (Exception ex) {
			throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Blad_podczas_zapisu_parametru") + param, ex);
		}
    }

    /**
     * buildParamPattern always ends in /%, so the mask is widened: Paths.parentPath is applied
     * twice and % appended. The delete then removes every row whose name starts with that shorter
     * prefix.
     */
    @Override
    public void removeParamGroupByMask(String pos, String group, String param) throws LotServiceException {
    	try {
			String kss = buildParamPattern(group, param);
			// Maska obejmuje wszystkie parametry z nadrzędnej ścieżki
			if (kss.endsWith("/%")) {
				String mpath = Paths.parentPath(Paths.parentPath(kss)) + "%";
				kss = mpath;
			}
			final ArrayList<QueryParam2> queryParams = new ArrayList<>();
			// Usuń istniejący wpis
			queryParams.add(NamedQueryParams.param("KasaId", Paths.parseInt(pos, -1)));
			queryParams.add(NamedQueryParams.param("ParNazwa", kss));
			NamedQueryParams.execute(dbConnection.openSession(), "DELETE FROM KasPar where KasaId = :KasaId AND ParNazwa LIKE :ParNazwa", queryParams, "", true);
		} catch (Exception ex) {
			throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Blad_podczas_zapisu_parametru") + param, ex);
		}
    }

	@Override
	public void removeParam(ProductRef2 pos, String group, String param) throws LotServiceException {
    	System.out.println(String.format("%s (%s) %s/%s", "(POSGROUP)removeParam", pos.toString(), group, param));
		throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Usuwanie_parametru_przez_wskazanie_grupy_nie_jest_obslugiwane"));
	}

	@Override
	public void removeParamGroupByMask(ProductRef2 pos, String group, String param) throws LotServiceException {
    	System.out.println(String.format("%s (%s) %s/%s", "(POSGROUP)removeParamGroupByMask", pos.toString(), group, param));
		throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Usuwanie_parametru_przez_wskazanie_grupy_nie_jest_obslugiwane"));
	}

	/**
	 * A mark counts as present when Reload/ALL_PARAMS can be read for the pos key; a missing row
	 * or any read failure returns false. configGroup is not used.
	 */
	@Override
	public boolean hasReloadMark(String configGroup, ProductRef2 pos) {
		try {
			readConfigValue(pos.toString(), "Reload", ReloadParam.ALL_PARAMS.toString());
			return true;
		} catch (ProductLookupException ex) {}
		return false;
	}

	/**
	 * Stores the current timestamp as Reload/<reloadParam> for pos.toString(), through
	 * writeConfigValue and its delete-and-insert.
	 */
	@Override
	public void markForReload(String configGroup, ReloadParam reloadParam, ProductRef2 pos) throws LotServiceException {
        String value = DateUtils.getInstance().currentTimestamp();
        writeConfigValue(pos.toString(), "Reload", reloadParam.toString(), value );
	}

	/**
	 * ProductRef2-keyed reads and writes print the request and then always throw.
	 */
	@Override
	public String readConfigValue(ProductRef2 pos, String group, String param) throws ProductLookupException {
    	System.out.println(String.format("%s (%s) %s/%s", "(POSGROUP)readConfigValue", pos.toString(), group, param));
		throw new ProductLookupException(Messages.getBundle().getString("TCfSimpleConfigManager.Odczyt_parametru_przez_wskazanie_grupy_nie_jest_obslugiwany"));
	}

	@Override
	public void writeConfigValue(ProductRef2 pos, String group, String param, String value) throws LotServiceException {
    	System.out.println(String.format("%s (%s) %s/%s=%s", "(POSGROUP)writeConfigValue", pos.toString(), group, param, value));
		throw new LotServiceException(Messages.getBundle().getString("TCfSimpleConfigManager.Zapis_parametru_przez_wskazanie_grupy_nie_jest_obslugiwany"));
	}

	// Dzieli wartość na wiersze po 255 znaków
	private ParamRow[] buildParamRows(String grupa, String nazwa, String value) throws ConfigDbException  {
        // Each piece becomes a ParamRow numbered from 1, with the final flag set only on the last;
        // e.g. three pieces get numbers 1, 2 and 3, with only 3 flagged. If splitByLength returns
        // no pieces, the array is empty and a write only deletes.
        String[] parts = Paths.splitByLength(value, 255);
        int count = parts.length;
        ParamRow[] result = new ParamRow[count];
        for (int i = 0; i < result.length; i++) {
            String s = parts[i];
            ParamRow description = new ParamRow(this, grupa, nazwa, s, i+1, i == count - 1);
            result[i] = description;
        }
        return result;
	}

    // Wzorzec LIKE nazwy parametru w tabeli KasPar
    private String buildParamPattern(String grupa, String nazwa) {
        // The group goes through truncate with limit 7 and the name with limit 40. The format
        // gives P7/<group>/<name>/%, where %% becomes a literal %, so LIKE matches every name
        // under that prefix.
        String pod = truncate(grupa, 7);
        String lewy = truncate(nazwa, 40);
        return String.format("P7/%s/%s/%%", pod, lewy);
    }

    
}
