/*
 * Holds one PosAdminDbController so that it can be passed on wherever an adapter is expected.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

/**
 * Wraps a PosAdmin database controller for the actions that take it through an adapter.
 */
class PosAdminControllerAdapter {

    /**
     * The wrapped controller, fixed at construction.
     */
    final PosAdminDbController controller;

    PosAdminControllerAdapter(PosAdminDbController controller) {
        this.controller = controller;
    }
}
