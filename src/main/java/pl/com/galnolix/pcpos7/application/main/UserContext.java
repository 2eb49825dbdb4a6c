/*
 * Gives access to the operator logged in at the POS, whose id and privilege level come through
 * Operator; getCurrentOperator throws rather than return null when nobody is logged in.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.NotFoundException;
import unnamed.PrivilegeLevel;
import unnamed.ProductRef2;

/**
 * The operator logged in at the POS.
 */
public interface UserContext {

    /** The logged-in operator: id and privilege level. */
    interface Operator {
        ProductRef2 getId();

        PrivilegeLevel getPrivilege();
    }

    // NotFoundException when no operator is logged in.
    Operator getCurrentOperator() throws NotFoundException;
}
