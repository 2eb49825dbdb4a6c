/*
 * Lists the selectable refresh periods in milliseconds, from 5 seconds to 30 minutes. fromMillis
 * maps any millisecond value onto one of them, and createChoices builds the labelled list of all
 * eight for selection.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.ChoiceList;

public enum RefreshInterval {
	
	SEC_5( 5000 ),
	SEC_10( 10000 ),
	SEC_30( 30000 ),
	SEC_60( 60000 ),
	SEC_120( 120000 ),
	SEC_300( 300000 ),
	SEC_600( 600000 ),
	SEC_1800( 1800000 );

	
	private int millis = 0;
	
	RefreshInterval( int millis ) {
		this.millis = millis;
	}
	
	public int getMillis() {
		return this.millis;
	}
	
	/**
	 * Each bound is 1.5 times a period, and the first bound not exceeded picks that period. For
	 * example, 7500 gives SEC_5, 7501 gives SEC_10, and 16000 gives SEC_30 although it is closer
	 * to 10000. Zero or negative values give SEC_5, and anything above 900000 gives SEC_1800.
	 */
	public static RefreshInterval fromMillis( int millis ) {
		if( millis <= SEC_5.getMillis() + SEC_5.getMillis() / 2 ) {
			return SEC_5;
		} else if( millis <= SEC_10.getMillis() + SEC_10.getMillis() / 2 ) {
			return SEC_10;
		} else if( millis <= SEC_30.getMillis() + SEC_30.getMillis() / 2 ) {
			return SEC_30;
		} else if( millis <= SEC_60.getMillis() + SEC_60.getMillis() / 2 ) {
			return SEC_60;
		} else if( millis <= SEC_120.getMillis() + SEC_120.getMillis() / 2 ) {
			return SEC_120;
		} else if( millis <= SEC_300.getMillis() + SEC_300.getMillis() / 2 ) {
			return SEC_300;
		} else if( millis <= SEC_600.getMillis() + SEC_600.getMillis() / 2 ) {
			return SEC_600;
		} else {
			return SEC_1800;
		}
		
	}
	
	/**
	 * Labels come from the message bundle, and entries are added in ascending order of period.
	 */
	public static ChoiceList<RefreshInterval> createChoices() {
		ChoiceList<RefreshInterval> cl = new ChoiceList<RefreshInterval>( RefreshInterval.class );
		cl.add( SEC_5, Messages.getBundle().getString( "TPosAdminTimeRefresh.5_sekund" ) );
		cl.add( SEC_10, Messages.getBundle().getString( "TPosAdminTimeRefresh.10_sekund" ) );
		cl.add( SEC_30, Messages.getBundle().getString( "TPosAdminTimeRefresh.30_sekund" ) );
		cl.add( SEC_60, Messages.getBundle().getString( "TPosAdminTimeRefresh.1_minuta" ) );
		cl.add( SEC_120, Messages.getBundle().getString( "TPosAdminTimeRefresh.2_minuty" ) );
		cl.add( SEC_300, Messages.getBundle().getString( "TPosAdminTimeRefresh.5_minut" ) );
		cl.add( SEC_600, Messages.getBundle().getString( "TPosAdminTimeRefresh.10_minut" ) );
		cl.add( SEC_1800, Messages.getBundle().getString( "TPosAdminTimeRefresh.30_minut" ) );
		return cl;
	}

}
