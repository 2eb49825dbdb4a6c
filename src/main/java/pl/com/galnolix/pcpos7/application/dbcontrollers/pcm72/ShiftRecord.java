/*
 * A plain holder that callers fill in; posName and operatorName start as empty strings, openDate
 * starts null, and the ints start at zero.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.DatePeriod;

// A cashier shift document (Dok of type 54, its status in Opcja2) with its register and operator.
class ShiftRecord {

    int docType;
    int status;
    int mode;
    int state;
    int cashRegisterNo;
    int posNumber;
    String posName = "";
    DatePeriod openDate;
    int openTime;
    String operatorName = "";
}
