/*
 * Turns an operator's role key into the numeric shift type written to OperatorShift.Type,
 * comparing it with the privilege keys of PrivilegeController.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pcpos7.application.main.PrivilegeController;

/**
 * Maps an operator's role key to the shift type stored in OperatorShift.Type.
 */
class PremiumTypeMapper {

    /** 0 for a cashier (and any other role), 2 supervisor, 3 manager, 4 service. */
    static int toTypeCode(String roleKey) {
        // This test comes first because every later branch calls a method on roleKey.
        if (roleKey == null) {
            return 0;
        } else if (roleKey.equalsIgnoreCase(PrivilegeController.supervisorPrivilege.getKey())) {
            return 2;
        } else if (roleKey.equalsIgnoreCase(PrivilegeController.managerPrivilege.getKey())) {
            return 3;
        } else if (roleKey.equalsIgnoreCase(PrivilegeController.servicePrivilege.getKey())) {
            return 4;
        }
        return 0;
    }
}
