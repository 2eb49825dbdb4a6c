/*
 * JDBC connection provider for the coupon exporter's database session. It keeps the url and
 * credentials given at construction and opens a new connection through ConnectionFactory each time
 * connect() is called.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.Connection;
import java.sql.SQLException;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

import unnamed.ConfigAccessException;
import unnamed.ConnectionFactory;

class CouponConnectionSource implements ConnectionProvider {
	
		final String url;
		final String user;
		final String password;
		final PosPremiumCouponExporter outer;
		
		CouponConnectionSource(PosPremiumCouponExporter exporter, String url, String user, String password) {
			outer = exporter;
			this.url = url;
			this.user = user;
			this.password = password;
		}

		@Override
		public Connection connect() throws SQLException, ConfigAccessException {
			// Connection settings are read from AppSettings on every call, so a change there
			// applies to the next connection opened, while url, user and password stay fixed.
			return ConnectionFactory.createConnection(url, user, password,AppSettings.getConnectionSettings());
		}
	}
