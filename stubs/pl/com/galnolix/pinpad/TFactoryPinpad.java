/*
 * Hands out an IPinpad that overrides nothing, so only IPinpad's own method bodies run.
 */
package pl.com.galnolix.pinpad;

// Stand-in for the pinpad factory: there is no pinpad on this machine, so the spoof pinpad reads no card.
public class TFactoryPinpad {

    public static IPinpad createPinpadSpoof() {
        return new IPinpad() {
        };
    }
}
