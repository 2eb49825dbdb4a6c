/*
 * Handles an action by opening the POS profile through main, but only when main.accessRights
 * grants ProfilKasa.
 */
package pl.com.galnolix.paramconfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.DbException;

/**
 * Listener wykonujący {@link TCfMain#openPosProfile} po sprawdzeniu uprawnienia ProfilKasa.
 *
 */
class KasaProfileListener implements ActionListener {

    final TCfMain main;
    
    KasaProfileListener(final TCfMain main) {
        this.main = main;
    }
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Without the right nothing happens; a DbException from the try block is printed and the
        // event is dropped.
        try {
            if (main.accessRights.hasRight("ProfilKasa"))
                main.openPosProfile();
        } catch (final DbException ex) {
            ex.printStackTrace();
        }
    }
}
