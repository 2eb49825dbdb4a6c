package pl.com.galnolix.pcpos7.application.main;

/**
 * One item (button) of the sales card panel.
 */
public class PanelItem {
}
