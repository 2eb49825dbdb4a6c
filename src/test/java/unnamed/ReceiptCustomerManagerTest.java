/*
 * Tests ReceiptCustomerManager with collaborators built by fake, a Proxy that returns the named
 * answers. rule builds a card verification result whose accepted flag is the only argument, and
 * manager builds a manager with a null item context. The tests cover assigning a card once,
 * refusing a rejected card, clearing the card number on reset, and assigning by index when one
 * license plate matches two parties.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

// The customer and loyalty card of a live receipt, over stand-in receipt, sale context and card service.
class ReceiptCustomerManagerTest {

    // The interface answering each call named in the map, other calls with the type's default.
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Object... answers) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Answers come as name and value pairs, so an odd count would index past the end; lookup
        // is by method name alone, so all overloads of a name share one answer.
        for (int i = 0; i < answers.length; i += 2) {
            map.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (map.containsKey(m.getName())) {
                return map.get(m.getName());
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
        });
    }

    private static LoyaltyRuleSet rule(boolean accepted) {
        // The account's points, 12, are what bonusPoints reports, while the rule's own getPoints,
        // 3, is what pendingPoints reports.
        RuleReader account = fake(RuleReader.class, "getPoints", AmountFactory.of("12"), "getDiscounts", new LoyaltyDiscount[0]);
        // The card header's number, 2001, is what displayNumber shows once the card is assigned.
        return fake(LoyaltyRuleSet.class, "isAccepted", accepted, "getMessage", "karta zablokowana",
                "getCustomerCard", CustomerFactory.createHeader("2001", null, null, null, null, null),
                "getRuleReader", account, "getCustomerCode", "K-7", "getPoints", AmountFactory.of("3"));
    }

    private static ReceiptCustomerManager manager() {
        // The item context and the two arguments after the card service registry are null; the
        // proxies answer every call with false, 0 or null.
        return ReceiptCustomerManager.create(fake(Receipt.class), fake(PosContext.class), null, fake(ItemLine.class),
                fake(CardServiceRegistry.class), null, null, true, true, false);
    }

    @Test
    void assignsAnAcceptedCardOnceAndRefusesARejectedOne() throws Exception {
        ReceiptCustomerManager customer = manager();
        assertTrue(customer.isCustomerAbsent());
        customer.assignCardByNumber("2001", fake(CardService.class, "verifyCard", rule(true)));
        assertEquals("K-7", customer.customerCode());
        assertEquals(0, AmountFactory.of("12").compareTo(customer.bonusPoints()));
        assertEquals(0, AmountFactory.of("3").compareTo(customer.pendingPoints()));
        // a customer once set is not replaced by another card
        ReceiptEditingException again = assertThrows(ReceiptEditingException.class,
                () -> customer.assignCardByNumber("2002", fake(CardService.class, "verifyCard", rule(true))));
        assertEquals(ReceiptEditingError.CUSTOMER_ONCE_SET_CANOT_BE_CHANGED, again.getError());

        // A fresh manager is used so that the rejection is not hidden behind the once-set error of
        // the customer above.
        ReceiptEditingException rejected = assertThrows(ReceiptEditingException.class,
                () -> manager().assignCardByNumber("2003", fake(CardService.class, "verifyCard", rule(false))));
        assertEquals(ReceiptEditingError.CUSTOMER_CARD_CODE_NOT_ACCEPTED, rejected.getError());
    }

    @Test
    void forgetsTheCardNumberWhenTheCustomerIsReset() throws Exception {
        ReceiptCustomerManager customer = manager();
        customer.assignCardByNumber("2001", fake(CardService.class, "verifyCard", rule(true)));
        assertEquals("2001", customer.displayNumber());
        // After the reset the test accepts either a null or an empty display number.
        customer.resetCustomer(true, false);
        assertTrue(customer.isCustomerAbsent());
        assertTrue(customer.displayNumber() == null || customer.displayNumber().isEmpty());
    }

    @Test
    void assignsByIndexThroughTheSaleDataOfTheContext() throws Exception {
        // A one-element array lets the lambda record the call, because a captured local must be
        // effectively final.
        boolean[] asked = new boolean[1];
        // Returning null stands for the cashier cancelling the choice, which assignByIndex is
        // expected to turn into ReceiptException2.
        ReceiptSaleData sale = (type, parties, text, withCards) -> {
            asked[0] = true;
            return null;
        };
        InvoiceParty[] two = { fake(InvoiceParty.class), fake(InvoiceParty.class) };
        ReceiptCustomerManager customer = ReceiptCustomerManager.create(fake(Receipt.class), fake(PosContext.class, "getSaleData", sale),
                fake(ItemContext.class, "getLicensePlate", "WA 12345"), fake(ItemLine.class, "findByLicensePlate", two),
                fake(CardServiceRegistry.class), null, null, true, true, false);
        // two parties share the plate; the cashier is asked and cancels
        assertThrows(ReceiptException2.class, () -> customer.assignByIndex(0));
        assertTrue(asked[0]);
    }
}
