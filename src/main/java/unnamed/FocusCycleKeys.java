/*
 * Registers one key function under the id Btn_FocusCycleBack with a single keystroke shortcut;
 * both of its text arguments come from the same localized bundle entry.
 */
package unnamed;

public class FocusCycleKeys extends KeyDefinitions {

    public static final pl.com.galnolix.keyboard.KeyFunction focusCycleBackKey = KeyDefinitions.defineKey("Btn_FocusCycleBack", new pl.com.galnolix.keyboard.KeyShortcut[]{
        KeyDefinitions.keyStroke(9, false, false, true)}, Messages.getBundle().getString("TMiniMarketKeyDef.Powrot_fokusa"), Messages.getBundle().getString("TMiniMarketKeyDef.Powrot_fokusa"));

}
