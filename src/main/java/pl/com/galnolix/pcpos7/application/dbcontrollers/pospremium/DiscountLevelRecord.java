/*
 * Holds one rate row read from a DataRecord: an integer id, an external id, the value as an Amount
 * and an active flag. DiscountLevelIndex searches these records by value, checking active ones
 * before inactive ones.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.DataRecord;

/**
 * Wiersz stawki VAT: identyfikator, identyfikator zewnętrzny, wartość i aktywność
 */
class DiscountLevelRecord {
	
	private int vatRateId;
	private String externalId;
	private Amount value;
	private boolean active;
	
	DiscountLevelRecord(DataRecord dm) {
		vatRateId = dm.getInteger("VatRateId");
		externalId = dm.getString("Externalid");
		value = AmountFactory.of(dm.getValue("Value"));
		active = dm.getBoolean("isactive");
	}

	int getVatRateId() {
		return vatRateId;
	}

	String getExternalId() {
		return externalId;
	}

	Amount getValue() {
		return value;
	}
	
	boolean isActive() {
		return active;
	}
	
}
