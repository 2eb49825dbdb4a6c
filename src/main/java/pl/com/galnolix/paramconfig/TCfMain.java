package pl.com.galnolix.paramconfig;

import unnamed.DbException;
import unnamed.PosConfigManager;

/**
 * The configuration tool (menedżer konfiguracji): its POS parameter store, the user's rights and
 * the POS profile view.
 */
public class TCfMain {

    /** Rights of the logged-in user, by right name (e.g. "ProfilKasa"). */
    public interface AccessRights {
        boolean hasRight(String right) throws DbException;
    }

    PosConfigManager configManager;
    final AccessRights accessRights;
    private final Runnable posProfileView;

    public TCfMain(PosConfigManager configManager, AccessRights accessRights, Runnable posProfileView) {
        this.configManager = configManager;
        this.accessRights = accessRights;
        this.posProfileView = posProfileView;
    }

    // Opens the profile of the current POS.
    void openPosProfile() {
        posProfileView.run();
    }
}
