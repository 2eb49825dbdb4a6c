/*
 * Builds Sale, its Header and a DataService with java.lang.reflect.Proxy, so each call is answered
 * by method name. DocumentSource and SimpleDocumentSource read their printed values from that
 * sale. DocumentServiceAdapter is expected to turn service failures into DocumentDataException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

// The data sources of printed documents: the sale's values for an invoice, the document entries of the data service.
class DocumentSourceTest {

    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        // The handler alone decides every answer, and type.cast checks the proxy against the
        // requested interface.
        return type.cast(Proxy.newProxyInstance(DocumentSourceTest.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    void printedValuesComeFromTheSale() {
        // The header answers only getNumber; every other call returns null.
        Sale.Header header = proxy(Sale.Header.class, (p, m, a) -> m.getName().equals("getNumber") ? "FV 7/2026" : null);
        Sale sale = proxy(Sale.class, (p, m, a) -> switch (m.getName()) {
            case "getHeader" -> header;
            case "getPaidTotal" -> AmountFactory.parse("100.00");
            case "getChange" -> AmountFactory.parse("12.50");
            default -> null;
        });
        DocumentSource source = new DocumentSource(null, sale);
        assertEquals("FV 7/2026", source.getDocumentNumber());
        // The payment is the paid total less the change: 100.00 minus 12.50 gives 87.50.
        assertEquals(0, source.getPaymentAmount().compareTo(AmountFactory.parse("87.50")));
        assertEquals("", source.getCashierName()); // no cashier on the header
        assertEquals("FV 7/2026", new SimpleDocumentSource(null, sale).getDocumentNumber());
    }

    @Test
    void entryFailuresBecomeDocumentDataExceptions() throws DocumentDataException {
        ServiceException failure = new ServiceException("brak wpisu");
        // Only findDocumentLink returns normally, with null; every other service call throws the
        // same ServiceException instance.
        DataService service = proxy(DataService.class, (p, m, a) -> {
            if (m.getName().equals("findDocumentLink")) {
                return null;
            }
            throw failure;
        });
        DocumentServiceAdapter adapter = new DocumentServiceAdapter(service);
        // A null link from the service comes back as null, not as an exception.
        assertNull(adapter.findLink("FV 7/2026"));
        assertThrows(DocumentDataException.class, () -> adapter.deleteEntry(null));
        DocumentDataException ex = assertThrows(DocumentDataException.class, () -> adapter.findEntry("A"));
        assertEquals("brak wpisu", ex.getMessage());
        // The wrapper keeps the service message and holds the very same failure as its cause.
        assertSame(failure, ex.getCause());
    }
}
