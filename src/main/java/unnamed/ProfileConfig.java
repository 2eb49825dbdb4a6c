/*
 * Holds one numbered profile as a map of named string values, and also keeps the name and the
 * central flag as separate fields. loadItems reads parameters named like "A<index>_<field>", and
 * toItems writes them back with the same prefix. save stores those items in the "ProfilePrtMag"
 * table inside a transaction. sameAs compares the two value maps while ignoring the
 * NarzuconyZCentrali entry.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import pl.com.galnolix.pos72db.ParameterDao;

public class ProfileConfig {

	private String name = "Domy\u015blny";
	private boolean centrallyImposed = false;
	private DataMap values = null;
	private int index = 0;
	public ProfileConfig() {
		reset();
	}
	
	public ProfileConfig(DataRecord drRec) {
		index = drRec.getInt("Indeks");
		DataRecord dr = drRec.getRecord("Dane");
		name = dr.getString("Nazwa");
		// The flag is true only when the stored string is exactly "1".
		centrallyImposed = dr.getString("NarzuconyZCentrali").equals("1");
		values = RecordUtils.toMap(dr);
	}
	public void loadItems(ArrayList<ParameterDao> pl) {
		values = new DataMap();
		for (int i=0;i<pl.size();++i) {
			ParameterDao p = pl.get(i);
			// Only names with exactly one underscore are used. For example, "A03_Nazwa" splits
			// into {"A03","Nazwa"}, and index becomes 3 once the first character is dropped. A
			// non-numeric remainder throws NumberFormatException.
			String [] q = p.getName().split("[_]");
			if (q.length == 2) {
				// Every matching parameter overwrites index, so the last one in the list decides
				// it.
				index = Integer.parseInt(q[0].substring(1));
				String value = "";
				// A null parameter value is stored as an empty string.
				if (p.getValue() !=null) {
					value = p.getValue();
				}
				values.put(q[1], value);
				if (q[1].equalsIgnoreCase("Nazwa")) {
					name = value; 
				} else if (q[1].equalsIgnoreCase("NarzuconyZCentrali")) {
					centrallyImposed = value.equals("1");
				}
				
			}
			
		}
	}
	
	public ArrayList<ParameterDao> toItems() {
		ArrayList<ParameterDao> pL = new ArrayList<ParameterDao>();
		// %02d pads the index to two digits, so index 3 gives "A03_" and index 100 gives "A100_",
		// which is the form loadItems parses back.
		String preFix = String.format("A%02d_",index);
		
		Iterator<DocumentField> itr = values.fieldIterator();
		while (itr.hasNext()) {
			DocumentField fw = itr.next();
			ParameterDao param = new ParameterDao();
			param.setName(preFix+fw.getName());
			// The cast expects every stored value to be a String, otherwise it throws
			// ClassCastException.
			param.setValue((String) fw.getValue());
			pL.add(param);
		}
		return pL;
	}
	public void reset() {
		index = 0;
		name = "Domy\u015blny";
		centrallyImposed = false;
		values = new DataMap();
		// Seeding the map this way means toItems emits the name and the flag even for a fresh
		// profile.
		values.put("Nazwa", name);
		values.put("NarzuconyZCentrali", "0");
	}

	/**
	 * Two passes check that each field of either map exists in the other with an equal string. A
	 * null on either side counts as a match, and any exception gives false.
	 */
	public boolean sameAs(ProfileConfig pc) {
		try {
			Iterator<DocumentField> itr = values.fieldIterator();
			while (itr.hasNext()) {
				DocumentField fw = itr.next();				
				if (fw.getName().equalsIgnoreCase("NarzuconyZCentrali")) {
					continue;
				}
				if (pc.values.hasField(fw.getName())) {
					if ((fw.getValue() != null) && (pc.values.getValue(fw.getName()) != null)) {
						if (!((String)fw.getValue()).equals(pc.values.getString(fw.getName()))) {
							return false;
						};
					}
				} else {
					return false;
				};			
			};
			itr = pc.values.fieldIterator();
			while (itr.hasNext()) {
				DocumentField fw = itr.next();				
				if (fw.getName().equalsIgnoreCase("NarzuconyZCentrali")) {
					continue;
				}
				if (values.hasField(fw.getName())) {
					if ((fw.getValue() != null) && (values.getValue(fw.getName()) != null)) {
						if (!((String)fw.getValue()).equals(values.getString(fw.getName()))) {
							return false;
						};
					}
				} else {
					return false;
				};			
			};
			return true;
		} catch (Throwable t) {
			return false;
		}
		
	}

	public void save(DbConnection3 con, boolean disconnectAfter) throws Exception {
		boolean transactionstarted = false;
		try {
			// A transaction is begun only if none is active, and commit or rollback happen only
			// for a transaction begun here.
			if (!con.isInTransaction()) {
				con.beginTransaction();
				transactionstarted = true;
			}
			ArrayList<ParameterDao> pL = toItems();
			for (int i=0;i<pL.size();++i) {
				ParameterDao param = pL.get(i);
				param.setTableName("ProfilePrtMag");
				param.save(true, con, false);
			}
			if (transactionstarted) {
				con.commit();
			}
		} catch (Throwable t) {
			if (transactionstarted) {
				con.rollback();
			}
			throw new Exception(t.getMessage(),t);
		} finally {
			if (disconnectAfter) {
				con.disconnect();
			}
		}
	}
	public ProfileConfig copy() {
		ProfileConfig pc = new ProfileConfig();
		pc.index = this.index;
		pc.name = this.name;
		pc.centrallyImposed = this.centrallyImposed;
		// The copy's map is built by passing values through RecordUtils.toMap twice, instead of
		// being assigned from this.values.
		pc.values = RecordUtils.toMap(RecordUtils.toMap(values));
		return pc;
	}
	public String getName() {
		return name;
	}

	
	public boolean isCentrallyImposed() {
		return centrallyImposed;
	}

	/**
	 * The field and the map entry are kept in step so that toItems writes the flag as "1" or "0".
	 */
	public void setCentrallyImposed(boolean centrallyImposed) {
		this.centrallyImposed = centrallyImposed;
		values.put("NarzuconyZCentrali", centrallyImposed?"1":"0");

	}

	public int getIndex() {
		return index;
	}

	/**
	 * Only the field changes, and the new index takes effect as the prefix on the next toItems.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
}
