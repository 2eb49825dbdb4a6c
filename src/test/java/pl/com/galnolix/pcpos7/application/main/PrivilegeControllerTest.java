/*
 * Tests PrivilegeController against a reflective CashierService proxy and a lambda UserContext
 * whose operator level the test switches through the current field. Each saved authorisation is
 * recorded in saved as key:reason, so the test can see which operation was logged. The ini is
 * written and loaded into AppSettings before the controller is built, because building it reads
 * the [Privileges] section and writes back the levels it lacks.
 */
package pl.com.galnolix.pcpos7.application.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.AccessState;
import unnamed.Cashier;
import unnamed.CashierService;
import unnamed.ConfigLoader;
import unnamed.NotFoundException;
import unnamed.OperationRight;
import unnamed.OperatorListException;
import unnamed.PrivilegeLevel;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;

// Authorising POS operations by the operator's privilege, with the levels stored in [Privileges].
class PrivilegeControllerTest {

    /**
     * One entry per call to any CashierService method other than findCashierByCode: the right's
     * key, a colon, then the third argument.
     */
    private final List<String> saved = new ArrayList<>();
    /**
     * The logged-in operator's level; null stands for nobody logged in and makes the UserContext
     * throw NotFoundException.
     */
    private PrivilegeLevel current;

    // Only the members the controller calls; any other call fails the test.
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler body) {
        // A JDK dynamic proxy sends every interface call to body, so only the methods body handles
        // return meaningful values.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, body);
    }

    private Cashier cashier(PrivilegeLevel level) {
        // Answers getPrivilege with the given level and null for everything else.
        return proxy(Cashier.class, (p, m, a) -> m.getName().equals("getPrivilege") ? level : null);
    }

    private final CashierService service = proxy(CashierService.class, (p, m, a) -> {
        if (m.getName().equals("findCashierByCode")) {
            // Code 77 is the only known code and maps to a manager; any other code throws
            // ProductLookupException.
            if (a[0].equals("77")) {
                return cashier(PrivilegeController.managerPrivilege);
            }
            throw new ProductLookupException("unknown " + a[0]);
        }
        // Any other call is taken as the save: a[0] is the OperationRight and a[2] the reason, for
        // example OpenDrawer:r2.
        saved.add(((OperationRight) a[0]).getKey() + ":" + a[2]);
        return null;
    });

    private final UserContext user = () -> {
        if (current == null) {
            throw new NotFoundException("nobody");
        }
        return new UserContext.Operator() {
            public ProductRef2 getId() {
                return null;
            }
            public PrivilegeLevel getPrivilege() {
                return current;
            }
        };
    };

    @Test
    void authorisesByLevelAndAsksForAnotherOperator(@TempDir Path dir) throws Exception {
        Path ini = dir.resolve("pos.ini");
        Files.write(ini, "[Privileges]\nOpenDrawer=2\nSales=7\n".getBytes());
        AppSettings.setConfig(ConfigLoader.load(ini.toString(), "Application", "UserConfig"));
        PrivilegeController pc = new PrivilegeController(service, user);
        // There are 37 actions. Level 0 maps to CASHIER, and the service privilege is level 3.
        assertEquals(37, PrivilegeController.allActions.length);
        assertEquals("CASHIER", PrivilegeController.privilegeForLevel(0).getKey());
        assertEquals(3, PrivilegeController.privilegeLevel(PrivilegeController.servicePrivilege));
        // CashIn, which is absent from the file, was added to it at level 0.
        assertTrue(Files.readAllLines(ini).contains("CashIn=0"));

        current = PrivilegeController.cashierPrivilege;
        assertEquals(AccessState.AVAILABLE, pc.checkAccess(PrivilegeController.cashInAction));
        // A cashier may cash in freely but needs authorisation for the drawer, which is set to
        // level 2.
        assertEquals(AccessState.AUTORIZATION, pc.checkAccess(PrivilegeController.openDrawerAction));
        // Sales is granted without asking for any code, so the null request is never used.
        assertTrue(pc.authorize(PrivilegeController.salesAction, "r1", null));

        String[] codes = { "1", "77" };
        int[] next = { 0 };
        // The request yields 1, which the service rejects, then 77, a manager. The second code
        // succeeds, and the grant is saved under reason r2.
        assertTrue(pc.authorize(PrivilegeController.openDrawerAction, "r2", () -> () -> codes[next[0]++]));
        assertEquals("OpenDrawer:r2", saved.get(saved.size() - 1));
        // A prompt that throws OperatorListException ends the attempt with false.
        assertFalse(pc.authorize(PrivilegeController.openDrawerAction, "r3", () -> () -> {
            throw new OperatorListException("cancelled");
        }));
        current = null;
        // With nobody logged in the drawer still needs authorisation, while cash-out is granted
        // without any request.
        assertEquals(AccessState.AUTORIZATION, pc.checkAccess(PrivilegeController.openDrawerAction));
        assertTrue(pc.authorize(PrivilegeController.cashOutAction, "r4", null));
    }
}
