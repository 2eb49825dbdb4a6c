/*
 * Builds the fiscal report window through DocumentWindowFactory.createFiscalDocWindow and checks
 * its rows, column captions, station and cashier names, and the POS filter. Rows come from an H2
 * memory database through a DocumentRepository whose findDocuments runs the query. A proxied
 * cashier service names operator 3, and Stations are built from Pos rows. Column layout is read
 * from a temporary pcm.ini. Reloads run on a worker, so the test waits on each future and then
 * flushes the Swing queue before reading the model.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

class DocumentWindowFactoryTest {

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, args) -> answers.get(m.getName()));
    }

    /**
     * Copies every cursor record into a DataList, which is returned as the RecordList the
     * repository and stations expect.
     */
    private static RecordList rows(DbConnection3 db, String sql, List<QueryParam2> params) throws Exception {
        DataList list = new DataList(ValueType.STRUCT);
        RecordCursor c = NamedQueryParams.query(db, sql, params, (QueryOptions) null, false);
        while (c.next()) {
            list.add(c.getRecord());
        }
        return list;
    }

    @Test
    void fiscalWindowListsReportsWithStationNamesAndFilters(@TempDir Path dir) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:docWindow", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        // The three stations take PosId 1 to 3; Biuro has number 999 and type 1, and Mob has type
        // 7.
        con.createStatement().executeUpdate("INSERT INTO Pos (Name, Number, Type, IsActive) VALUES ('1', 1, 0, 1), ('Biuro', 999, 1, 1), ('Mob', 5, 7, 1)");
        // Reports 10 and 12 belong to POS 1 and report 11 to POS 2, all with operator 3.
        con.createStatement().executeUpdate("INSERT INTO FiscalReport (FiscalReportNumber, PosId, OperatorId) VALUES (10, 1, 3), (11, 2, 3), (12, 1, 3)");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "docWindow", 30, ids).openSession();

        AppSettings.setDataSource(new DocumentRepository() {
            public DataRecord getRecord(ProductRef2 ref) { return null; }
            public DataRecord findRecord(ProductRef2 ref, DataRecord options) { return null; }
            public ProductRef2[] getRefs(ProductRef2 ref, boolean activeOnly, int kind) { return null; }
            public ColumnSettings getColumnSettings() { return null; }
            public RecordList findDocuments(EditorRequest request, Map<String, String> filters, int limit) {
                try {
                    List<QueryParam2> p = NamedQueryParams.newParams();
                    String sql = "SELECT FiscalReportId AS DocId, FiscalReportNumber, PosId, OperatorId FROM FiscalReport";
                    // The posid filter value arrives as text and is parsed to an int; the ORDER BY
                    // keeps rows as 10, 11, 12.
                    if (filters.containsKey("posid")) {
                        sql += " WHERE PosId = :pos";
                        p.add(NamedQueryParams.param("pos", Integer.valueOf(filters.get("posid"))));
                    }
                    return rows(db, sql + " ORDER BY FiscalReportNumber", p);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // One cashier whose ref is 3 and whose name is Anna, so operator 3 shows as Anna.
        CashierCollection cashiers = proxy(CashierCollection.class, Map.of("size", 1, "getRef", ids.createIntIdentifier(3), "getName", "Anna"));
        AppSettings.getInstance().setOperators(proxy(CashierService.class, Map.of("getCashiers", cashiers)));
        Stations stations = new Stations() {
            public Station[] list(boolean all) throws StationListException {
                try {
                    List<Station> out = new ArrayList<Station>();
                    // PosId is aliased as PrinterId for StationFactory.create.
                    RecordList pos = rows(db, "SELECT PosId AS PrinterId, Name, Number, Type FROM Pos", NamedQueryParams.newParams());
                    for (int i = 0; i < pos.size(); i++) {
                        out.add(StationFactory.create((DataRecord) pos.get(i)));
                    }
                    return out.toArray(new Station[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            public DataRecordCursorHolder query(boolean all) { return null; }
        };
        ReceiptContext context = proxy(ReceiptContext.class, Map.of("getStations", stations, "getFiscalRequest", new EditorRequest()));

        File ini = dir.resolve("pcm.ini").toFile();
        // FrLi lists field:caption pairs in column order, so the third column is captioned Kasjer.
        Files.writeString(ini.toPath(), "[PosAdminDocumentList]\nFrLi=FiscalReportNumber:Numer, PosName:Stanowisko, OperatorName:Kasjer\n");
        DocumentWindow window = DocumentWindowFactory.createFiscalDocWindow(new ButtonFactory(null), context, new Config(ini, null), AppContext2.getLogger());
        // Waits for the worker's reload, then an empty invokeAndWait lets model updates already
        // posted to the event thread run first.
        window.getWorker().reload().get();
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        DocumentListModel model = window.getWorker().getModel();
        assertEquals(3, model.getRowCount());
        assertEquals("Kasjer", model.getColumnName(2));
        // Row 1 is report 11 of POS 2, so its station column reads Biuro.
        assertEquals("Biuro", model.getValueAt(1, 1));
        assertEquals("Anna", model.getValueAt(0, 2));
        // stations of the three accepted kinds only, by order; 999 is the back office
        assertEquals(List.of("Kasa 1", "Zaplecze"), new ArrayList<String>(model.getFilterOptions("posid").values()));

        // Filtering on POS 1 leaves reports 10 and 12, with 12 in row 1 after the reload.
        model.setFilter("posid", "1");
        window.getWorker().reload().get();
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2, model.getRowCount());
        assertEquals(12, ((Number) model.getValueAt(1, 0)).intValue());
    }
}
