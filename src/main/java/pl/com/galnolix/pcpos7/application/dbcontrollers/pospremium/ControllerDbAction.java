/*
 * Gives a database action direct access to one PosAdmin database controller.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DbAction;

/**
 * A PosAdmin action working directly on a PosAdmin database controller.
 */
class ControllerDbAction implements DbAction {

    /**
     * Set once in the constructor.
     */
    final PosAdminDbController controller;

    ControllerDbAction(PosAdminDbController controller) {
        this.controller = controller;
    }
}
