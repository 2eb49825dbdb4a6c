/*
 * Captures a document's header values (two dates, title, attribute map, code, number, note,
 * reference, two parties, two detail records, count and status) so they can be duplicated with
 * copy. The constructor starts both dates at the current moment and trims the first to the date
 * alone.
 */
package unnamed;

import java.util.HashMap;

class DocumentSnapshot {
   DatePeriod primaryRows;
   DatePeriod secondaryRows;
   String title;
   HashMap<Integer, String> attributes;
   String code;
   Integer number;
   int sortIndex;
   String note;
   String reference;
   InvoiceParty sourceRecord;
   InvoiceParty targetRecord;
   CustomerRecord firstDetails;
   CustomerRecord secondDetails;
   Integer count;
   DocumentStatus status;
   int lineCount;
   final SaleDocument document;

   DocumentSnapshot(SaleDocument document) {
      this.document = document;
      this.primaryRows = DateUtils.now();
      this.secondaryRows = DateUtils.now();

      this.title = "";
      this.attributes = new HashMap();
      this.code = "";
      this.note = "";
      this.reference = "";
      this.sourceRecord = null;
      this.targetRecord = null;
      this.firstDetails = null;
      this.secondDetails = null;
      this.count = null;
      this.status = null;
      this.lineCount = 0;            
      // If trimming fails the error is printed and primaryRows keeps the full current time.
      try {            
         // keep only the date part
         this.primaryRows = DateUtils.of(this.primaryRows.getYear(), this.primaryRows.getMonth(), this.primaryRows.getDay());
      } catch (ConfigException3 e) {
         e.printStackTrace();
      }
   }

   /**
    * Parties are copied through copy(true) and strings and numbers are duplicated, but the
    * attributes map, both detail records and the status are shared with the original, so changing
    * the map affects both snapshots. number must be set before copying, since it is unboxed.
    */
   DocumentSnapshot copy() {
      DocumentSnapshot snapshot = new DocumentSnapshot(this.document);
      snapshot.primaryRows = this.primaryRows.copy();
      snapshot.secondaryRows = this.secondaryRows.copy();
      snapshot.code = new String(this.code);
      snapshot.number = new Integer(this.number.intValue());
      
      if (this.sourceRecord != null)
         snapshot.sourceRecord = sourceRecord.copy(true);
      
      if (this.targetRecord != null)
         snapshot.targetRecord = targetRecord.copy(true);
      
      snapshot.title = this.title;
      snapshot.attributes = this.attributes;
      snapshot.note = new String(this.note);
      
      if (this.count != null)
         snapshot.count = new Integer(this.count.intValue());
      
      if (this.status != null)
         snapshot.status = this.status;
      
      snapshot.secondDetails = this.secondDetails;
      snapshot.firstDetails = this.firstDetails;
      snapshot.reference = this.reference;
      snapshot.sortIndex = this.sortIndex;
      snapshot.lineCount = this.lineCount;
      
      return snapshot;
   }
}
