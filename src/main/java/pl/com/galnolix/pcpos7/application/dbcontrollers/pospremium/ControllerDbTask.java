/*
 * Gives a database task direct access to one PosAdmin database controller.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DbAction;

/**
 * A PosAdmin task working directly on a PosAdmin database controller.
 */
class ControllerDbTask implements DbAction {

    /**
     * Set once in the constructor.
     */
    final PosAdminDbController controller;

    ControllerDbTask(PosAdminDbController controller) {
        this.controller = controller;
    }
}
