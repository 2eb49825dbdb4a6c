/*
 * Only stores the adapter, in a final field visible within the package; it adds no other state or
 * behaviour.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.DbAction;

/**
 * A PosAdmin action working on the controller held by an adapter.
 */
class AdaptedDbAction implements DbAction {

    final PosAdminControllerAdapter adapter;

    AdaptedDbAction(PosAdminControllerAdapter adapter) {
        this.adapter = adapter;
    }
}
