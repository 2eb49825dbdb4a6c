package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.math.BigDecimal;
import java.util.HashMap;

import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * Indeks rekordów do wyszukiwania po wartości
 */
class DiscountLevelIndex {
	
	/**
	 * HashMap iteration order is unspecified. If two records with the same activity share a value,
	 * which one findByValue returns is not defined.
	 */
	HashMap<Object,DiscountLevelRecord> levels = new HashMap<>();

	/**
	 * Przeszukuje zestaw rekordów w poszukiwaniu takiego
	 * który ma żądaną wartość.<br>
	 * Poszukiwanie odbywa się w dwóch etapach.
	 * Pierwszy - przeszukujemy rekordy aktywne,
	 * drugi - nieaktywne.
	 * Pusta wartość jest traktowana jak zero.
	 */
	DiscountLevelRecord findByValue(BigDecimal value) {
		Amount dv = AmountFactory.of(value);
		// An empty amount is searched as zero, so it matches a record whose value is 0.
		if(dv.isZero()) {
			dv = AmountFactory.ZERO.copy();
		}
		// Przeszukujemy najpierw rekordy aktywne
		for(DiscountLevelRecord dr: levels.values()) {
			// Equality uses compareTo rather than equals.
			if(dr.isActive() && dr.getValue().compareTo(dv)==0) {
				return dr;
			}
		}
		// Przeszukujemy rekordy nieaktywne
		for(DiscountLevelRecord dr: levels.values()) {
			if(!dr.isActive() && dr.getValue().compareTo(dv)==0) {
				return dr;
			}
		}
		// Returns null when neither pass finds a match, so callers must check for it.
		return null;
	}
}
