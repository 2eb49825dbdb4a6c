package pl.com.galnolix.pcpos7.application.main;

import unnamed.IconResource;

// Icons shared by the program's windows.
public class MainIcons {

    // shown where a window has no icon of its own
    public static final IconResource defaultIcon = IconResource.blank(32);
}
