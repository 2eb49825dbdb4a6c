/*
 * Holds the configuration tool's config manager, its rights check and the action that shows the
 * POS profile, and builds the tool's window. create sets up a manager over the database in the
 * static ConfigParams settings before returning the tool, so code that reads ConfigParams uses the
 * same manager. The profile action searches the manager's POS list for the configured name and
 * reports either the match or its absence in a message box. The window's button passes the tool to
 * KasaProfileListener.
 */
package pl.com.galnolix.paramconfig;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import unnamed.ConfigDbException;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.DbException;
import unnamed.Logger;
import unnamed.PosConfigManager;
import unnamed.RecordCursor;

/**
 * The configuration tool (menedżer konfiguracji): its POS parameter store, the user's rights and
 * the POS profile view.
 */
public class TCfMain {

    /** Rights of the logged-in user, by right name (e.g. "ProfilKasa"). */
    public interface AccessRights {
        boolean hasRight(String right) throws DbException;
    }

    /**
     * Neither final nor private, so code in the package can replace the manager after
     * construction.
     */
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

    /**
     * The tool over the POS parameters kept in database db (tables Kasa and KasPar), also handed
     * to ConfigParams; its profile view shows the POS named posName.
     */
    public static TCfMain create(DbConnection db, Logger logger, AccessRights rights, String posName) throws ConfigDbException {
        // ConfigParams receives its connection and manager before the tool is built, so they are
        // already set when any profile lookup runs.
        SimpleConfigManager manager = new SimpleConfigManager(db, logger);
        ConfigParams.setConnectionProvider(db);
        ConfigParams.setConfigManager(manager);
        return new TCfMain(manager, rights, () -> showProfile(manager, posName));
    }

    private static void showProfile(PosConfigManager manager, String posName) {
        try {
            RecordCursor stations = manager.readPosList(false, null);
            try {
                // The first POS whose Name equals posName wins; the finally block closes the
                // cursor both on that early return and when an exception is thrown.
                while (stations.next()) {
                    DataRecord pos = stations.getRecord();
                    if (pos.getString("Name").equals(posName)) {
                        AppSettings.showMessage("Profil kasy", "Kasa " + posName + ", numer " + pos.getInt("Number"));
                        return;
                    }
                }
            } finally {
                stations.close();
            }
            // Reached only when no record matched; any exception, including one from readPosList,
            // goes to the catch and is shown with its message.
            AppSettings.showError("Profil kasy", "Brak kasy " + posName + " na liście kas");
        } catch (Exception e) {
            AppSettings.showError("Profil kasy", e.getMessage());
        }
    }

    /** The tool's window: "Profil kasy" opens the POS profile when the user has the right. */
    public JFrame createWindow() {
        JFrame frame = new JFrame("Konfiguracja");
        frame.setLayout(new FlowLayout());
        JButton profile = new JButton("Profil kasy");
        profile.addActionListener(new KasaProfileListener(this));
        frame.add(profile);
        // The frame is returned without being shown; a new JFrame starts hidden, so the caller
        // must make it visible.
        frame.pack();
        return frame;
    }
}
