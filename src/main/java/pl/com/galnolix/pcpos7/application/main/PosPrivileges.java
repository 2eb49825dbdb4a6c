package pl.com.galnolix.pcpos7.application.main;

import unnamed.OperationRight;

// POS operations checked by the back-office lists.
public class PosPrivileges {

    public static final OperationRight reprint = new OperationRight("Reprint");
}
