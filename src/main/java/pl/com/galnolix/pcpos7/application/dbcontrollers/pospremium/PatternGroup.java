/*
 * A plain holder: the id is fixed at construction and the list starts empty, to be filled by
 * PatternIndex.add.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

/**
 * The transfer patterns received in one exchange-engine record, under that record's external id.
 */
class PatternGroup {
    final Integer externalId;
    final ArrayList<TransferPattern> patterns = new ArrayList<TransferPattern>();

    PatternGroup(Integer externalId) {
        this.externalId = externalId;
    }
}
