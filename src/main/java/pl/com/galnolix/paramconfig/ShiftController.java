/*
 * Mix-in whose default bulk reads always throw ConfigDbException, so an implementing manager
 * supports a read only by overriding that method.
 */
package pl.com.galnolix.paramconfig;

import unnamed.Callback;
import unnamed.ConfigDbException;
import unnamed.DatePeriod;
import unnamed.RecordCursor;

/**
 * Bulk reads of a config manager for the POS side; a manager that has no such store refuses them.
 */
interface ShiftController {

    default RecordCursor readConfigParamsForPos(DatePeriod period, Callback callback, int timeout) throws ConfigDbException {
        // getClass() gives the runtime class, so the message names the implementing class: a class
        // named X gets "... is not supported by X".
        throw new ConfigDbException("readConfigParamsForPos is not supported by " + getClass().getSimpleName());
    }

    default RecordCursor readImgDefinitionsByTime(DatePeriod period) throws ConfigDbException {
        throw new ConfigDbException("readImgDefinitionsByTime is not supported by " + getClass().getSimpleName());
    }
}
