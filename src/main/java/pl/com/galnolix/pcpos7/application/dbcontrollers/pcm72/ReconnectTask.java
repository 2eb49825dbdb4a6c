/*
 * Polls in a loop: it sleeps five seconds, then asks the remote controller whether it is valid. On
 * success it turns the remote connection and remote writing back on and stops.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.logging.Level;

import unnamed.IdentifierFactory;

/**
 * Started when the remote link is lost: asks the remote controller every few seconds whether its
 * database answers again, and then switches reads and document writes back to it. Ends when the
 * link is back, in remote-only work, or when the MainDbController closes.
 */
class ReconnectTask implements Runnable {

    static final long PAUSE_MS = 5000L;

    private final MainDbController owner;

    ReconnectTask(MainDbController owner, IdentifierFactory ids) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The condition is checked before each pause, so once isWriting or remote-only work is
        // set, the task ends at the next check after the current pause. An interrupt ends it at
        // once.
        while (!MainDbController.isWriting() && !owner.isWorkOnlyRemote()) {
            try {
                Thread.sleep(PAUSE_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (owner.getRemoteController().isValid()) {
                MainDbController.getLogger().log(Level.INFO, "[TMainDbController:ReconnectTask] Przywrócono połączenie z bazą zdalną");
                owner.setRemoteConnection(true);
                owner.setRemoteWrite(true);
                return;
            }
        }
    }
}
