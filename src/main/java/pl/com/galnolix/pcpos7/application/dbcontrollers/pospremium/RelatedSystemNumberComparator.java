/*
 * Orders DataRecord objects by their RelatedSystemNumber integers, through a raw Comparator. If
 * reading either value throws a RecordException, the trace is printed and the pair compares as
 * equal (0).
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.Comparator;

import unnamed.RecordException;
import unnamed.DataRecord;

class RelatedSystemNumberComparator implements Comparator {

  public int compareByRelatedSystemNumber(DataRecord d1,
          DataRecord d2) {
    int retVal = 0;

    try {
      retVal = d1.getInteger("RelatedSystemNumber").compareTo(d2.getInteger(
              "RelatedSystemNumber"));
    } catch (RecordException ex) {
      ex.printStackTrace();
    }
    return retVal;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareByRelatedSystemNumber((DataRecord) o1, (DataRecord) o2);
  }
}
