/*
 * Brings a target database up to the source's latest receipt, fiscal report and session event. The
 * receipt is compared first, by the second element of the docId's int array. When the source's
 * receipt is newer, the code ensures the shift exists in the target, copies the receipt row, then
 * copies the yearly and monthly document counters. The fiscal report and session event are checked
 * independently of the receipt outcome, using isNewer on their last ids. Every failure reaches the
 * caller as a DatabaseException, and autoCommit closes both sessions afterwards.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.RecordException;
import unnamed.DatabaseException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DateException;
import unnamed.DatePeriod;
import unnamed.RecordCursor;
import unnamed.DbConnection3;
import unnamed.DocSynchronizer;
import unnamed.DocumentKind;
import unnamed.DocumentTypeCode;
import unnamed.PosPremiumException;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.ReceiptDao;

/**
 * Copies the newest document, fiscal report and session event from one database to another
 * when the source holds a newer one, and updates the document counters in the target.
 *
 */
public class DocumentMerger extends ReceiptDao {

    /**
     * Runs its three steps in a fixed order: receipt with counters, then fiscal report, then
     * session event. A newer source is copied over in each step.
     */
    static void mergeDocuments(DbConnection3 sessionPrincipal, DbConnection3 sessionRemote, ProductRef2 procedureId,
        String stationId, boolean finalizeJob, boolean autoCommit)
        throws DatabaseException {
        try {
            DataRecord rowRemote = null;
            DataRecord rowPrincipal = null;

            // Only the first row of each cursor is used, as the last receipt of the procedure in
            // that database.
            RecordCursor rsFromSilos = readLastReceipts(sessionPrincipal, procedureId, false);
            RecordCursor rsFromRemote = readLastReceipts(sessionRemote, procedureId, false);

            if (rsFromSilos != null && rsFromSilos.next()) {
                rowPrincipal = rsFromSilos.getRecord();
            }
            rsFromSilos.close();

            if (rsFromRemote != null && rsFromRemote.next()) {
                rowRemote = rsFromRemote.getRecord();
            }
            rsFromRemote.close();

            // With no receipt in the source, the counter copying is skipped as well, but the
            // fiscal report and event checks below still run.
            if (rowPrincipal != null) {

                // Jezeli nie ma w bazie docelowej lub jest tam starszy
               if (rowRemote == null ||
                   ((PremiumRegistry.getDialect().getIntArrayValue(rowPrincipal.getRef("docId"))[1] >
                    PremiumRegistry.getDialect().getIntArrayValue(rowRemote.getRef("docId"))[1]))) {

                    // Runs before the receipt row is copied, and only when the receipt carries a
                    // ShiftId.
                    if (rowPrincipal.getValue("ShiftId") != null) {
                        OperatorShiftDb.ensureShiftForReceipt(sessionPrincipal, sessionRemote, rowPrincipal,
                            finalizeJob, false);
                    }

                    try {
                        DocSynchronizer.synchronizeReceiptRow(sessionPrincipal, sessionRemote,
                            rowPrincipal.getId("docId"), stationId, PremiumRegistry.getDialect(), finalizeJob,
                            false);
                    } catch (PosPremiumException e) {
                        throw new DatabaseException(e.getMessage(), e);
                    }

                    // wartosci ujemne to typ dokumentu z dodatkowym kodem, rozwijane w petli
                    int[] paymentTypes = {
                        2,
                        3,
                        4,
                        5,
                        6,
                        7,
                        8,
                        9,
                        10,
                        11,
                        12,
                        13,
                        14,
                        15,
                        -1,
                        -2,
                        -3
                    };

                    // The yearly window spans from 00:00 on January 1 of the current year Y up to
                    // January 1 of Y+1. The counters found in it are anchored at January 1 of Y.
                    DatePeriod dateTime = DateUtils.now();
                    int month = 0;
                    DatePeriod proceedFrom = null;
                    DatePeriod proceedTo = null;
                    DatePeriod shockDate = null;
                    try {
                        proceedFrom = DateUtils.of(dateTime.getYear(), 1, 1, 0, 0, 0);
                        proceedTo = DateUtils.of(dateTime.getYear() + 1, 1, 1, 0, 0, 0);
                        shockDate = DateUtils.of(dateTime.getYear(), 1, 1, 0, 0, 0);
                    } catch (DateException e) {
                        throw new DatabaseException(e.getMessage(), e);
                    }
                    // Negative entries expand into a type plus an extra code. -1 becomes 9 with
                    // the rrkFakturaDoParagonuZNIP code, -2 becomes 31 with the
                    // tdFakturaVatSplitPayment code, and -3 becomes 12 with the
                    // rrkFakturaDoParagonuZNIP code. Other entries keep their value with code 0.
                    // The variable named month carries this code, not a calendar month.
                    for (int receiptType : paymentTypes) {
                        month = 0;
                        if (receiptType == -1) {
                            receiptType = 9;
                            month = DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode();
                        } else if (receiptType == -2) {
                            receiptType = 31;
                            month = DocumentKind.tdFakturaVatSplitPayment.getCode();
                        } else if (receiptType == -3) {
                            receiptType = 12;
                            month = DocumentTypeCode.rrkFakturaDoParagonuZNIP.getCode();
                        } else {
                            month = 0;
                        }
                        int value = readLastDocCounter(sessionPrincipal, procedureId, receiptType, month, proceedFrom,
                            proceedTo, false);

                        // A counter is linked only when the source returns a positive value; zero
                        // leaves the target's counter as it was.
                        if (value > 0) {
                            DbLibDocument.linkReceiptCounter(receiptType, month, shockDate, value, sessionRemote, true, false);
                        }
                    }

                    // licznik liczony od poczatku biezacego miesiaca
                    try {
                        // This is the current-month window for type 1. For months 1 to 11 it ends
                        // on the first day of the next month of the same year. For month 12 it
                        // rolls over to January 1 of the next year.
                        proceedFrom = DateUtils.of(dateTime.getYear(), dateTime.getMonth(), 1, 0, 0, 0);
                        if (dateTime.getMonth() < 12) {
                            proceedTo = DateUtils.of(dateTime.getYear(), dateTime.getMonth() + 1, 1, 0, 0, 0);
                        } else {
                            proceedTo = DateUtils.of(dateTime.getYear() + 1, 1, 1, 0, 0, 0);
                        }
                        shockDate = DateUtils.of(dateTime.getYear(), dateTime.getMonth(), 1, 0, 0, 0);

                        // The variable month is reused here to hold the type 1 counter value read
                        // from the source.
                        month = readLastDocCounter(sessionPrincipal, procedureId, 1, 0, proceedFrom, proceedTo, false);
                        if (month > 0) {
                            DbLibDocument.linkReceiptCounter(1, 0, shockDate, month, sessionRemote, true, false);
                        }
                    } catch (DateException e) {
                        throw new DatabaseException(e.getMessage(), e);
                    }
                }
            }

            // The last FiscalReportId is read on each side. isNewer returns false when the source
            // has none and true when only the target has none.
            ProductRef2 pdaProcId = readLastDocId(sessionPrincipal, procedureId, "FiscalReport", "FiscalReportId", false);
            ProductRef2 remotePdaProcId = readLastDocId(sessionRemote, procedureId, "FiscalReport", "FiscalReportId", false);
            // synchronize fiscals
            if (isNewer(pdaProcId, remotePdaProcId)) {
                try {
                    DocSynchronizer.synchronizeFiscalRow(sessionPrincipal, sessionRemote, pdaProcId, stationId, PremiumRegistry.getDialect(), finalizeJob, false);
                } catch (PosPremiumException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }

            // Synchronizacja zdarzen
            ProductRef2 pdaSessionEventId = readLastDocId(sessionPrincipal, procedureId, "SessionEvent", "EventId", false);
            // The session events follow the same rule as the fiscal report, keyed by EventId.
            ProductRef2 remoteSessionEventId = readLastDocId(sessionRemote, procedureId, "SessionEvent", "EventId", false);
            if (isNewer(pdaSessionEventId, remoteSessionEventId)) {
                try {
                    DocSynchronizer.synchronizeEventRow(sessionPrincipal, sessionRemote, pdaSessionEventId, stationId, PremiumRegistry.getDialect(), finalizeJob, false);
                } catch (PosPremiumException e) {
                    throw new DatabaseException(e.getMessage(), e);
                }
            }

        } catch (Throwable e) {
            // Any Throwable, including the DatabaseExceptions raised above and runtime errors, is
            // printed and wrapped again. Callers therefore see only DatabaseException.
            e.printStackTrace();
            throw new DatabaseException(e.getLocalizedMessage(), e);
        } finally {
            // Both sessions are closed on success and on failure alike, but only when autoCommit
            // is set.
            if (autoCommit) {
                sessionPrincipal.close();
                sessionRemote.close();
            }
        }
    }

    /**
     * Determines whether the first identifier is newer than the second.
     *
     * @param pdaId source identifier.
     * @param hqId target identifier.
     * @return true if pdaId is newer than hqId.
     */
    static boolean isNewer(ProductRef2 pdaId, ProductRef2 hqId) throws RecordException {
        if (pdaId == null) {
            return false;
        }

        if (pdaId != null && hqId == null) {
            return true;
        }
        // Only the second int of each identifier is compared. For example, [1, 7] against [1, 5]
        // gives true, and equal values give false.
        return PremiumRegistry.getDialect().getIntArrayValue(pdaId)[1] > PremiumRegistry.getDialect().getIntArrayValue(hqId)[1];
    }
}
