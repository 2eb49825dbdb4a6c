/*
 * Repeatedly sets LastUpdate to the server time for products in a database set up from a Config
 * file. main loads the config from the path in args[0] and builds the controller. It then loads
 * into productIds every product id the read returns, and runs an endless update loop over that
 * list. Both steps share the IdentifierFactory field and use the connection from the base class.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.Config;
import unnamed.ConfigLoader;
import unnamed.DataRecord;
import unnamed.DbException;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.NamedQueryParams;
import unnamed.ProcessException2;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.StorageException;

public class TTestSynchronize extends AbstractPremiumDbController {
	IdentifierFactory session;
	ArrayList<ProductRef2> productIds = new ArrayList<ProductRef2>();
	/**
	 * getDate() is the server's current time, and :ProductId is bound on each call from
	 * productIds.
	 */
	String updateSql = "UPDATE Product SET LastUpdate=getDate() WHERE ProductId=:ProductId";

	TTestSynchronize(Config configPart) throws StorageException {
		super(configPart, "Database");
		session = IdentifierFactories.create();
	}

	public static void main(String[] args) {
		Config config = ConfigLoader
				.load(args[0], "LocalResources", "UserConfigPath");
		try {
			TTestSynchronize loop = new TTestSynchronize(config);
			loop.loadProductIds();
			loop.runUpdateLoop();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getDatabaseName() {
		return null;
	}

	public void loadProductIds() throws Exception {
		int i = 0;
		RecordCursor products = ProductDbAccess.readProductsWithDetails(session, getDbConnection(),
				session.createIntIdentifier(1), false, null, false, false, false);

		while (products.hasNext()) {
			DataRecord p = products.nextRecord();
			productIds.add(p.getRef("ProductId"));
			// Progress is printed for every hundredth row, at i = 0, 100, 200 and so on.
			if (i % 100 == 0)
				System.out.println("Wcztytuje " + i + " "
						+ p.getRef("ProductId"));
			i++;
		}
		products.close();
	}

	// Touches LastUpdate of the loaded products one by one, cycling forever.
	public void runUpdateLoop() throws InterruptedException,
			ProcessException2, DbException {

		int i = 0;
		while (true) {
			// Wraps to the first id after the last one, so with three ids the updates go 0, 1, 2,
			// 0, and so on. With an empty list, get(0) throws IndexOutOfBoundsException and the
			// loop ends.
			if (i == productIds.size()) {
				i = 0;
			}
			
			@SuppressWarnings("unchecked")
			ArrayList params = NamedQueryParams.idParams("ProductId", productIds
					.get(i), session);
			NamedQueryParams.execute(getDbConnection(), updateSql,
					params, "", true);

			// Waits 7000 ms between updates. The next id is printed only while it is in range, so
			// nothing is printed after the last id before wrapping.
			Thread.sleep(7000);
			++i;
			if (i < productIds.size()) {
				System.out.println(productIds.get(i));
			}
		}
	}

	
}
