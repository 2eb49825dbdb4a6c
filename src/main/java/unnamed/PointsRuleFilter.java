/*
 * Filters rules against the current moment, which is read once per call so every rule in the array
 * is judged at the same instant. filterActiveRules checks the validity dates, the weekday and the
 * daily hours, while filterNotExpiredRules checks only the end date. Both keep the input order and
 * return a new array.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class PointsRuleFilter {

  public static Rule[] filterActiveRules(Rule[] rules) {
    List<Rule> out = new ArrayList<>();
    final DatePeriod now = DateUtils.now();
    for(final Rule pr: rules) {
      try {
        // data waznosci
        // sprawdzenie ograniczenia daty waznosci progu
        if(((pr.getValidFrom() != null) && (pr.getValidFrom().compareTo(now) > 0)) ||
            ((pr.getValidTo() != null) && (pr.getValidTo().compareTo(now) <= 0)) ||
            (!pr.getDaysOfWeek().contains(now.getDayOfWeek()))) {
          continue;
        }
        boolean prWdaysOfWeek = true;
        // godziny obowiazywania
        if(pr.getTimeFrom() != null) {
          // When the end time is earlier than the start time, both times are moved onto today's
          // date before they are compared with now.
          if(pr.getTimeTo() != null && (pr.getTimeTo().compareTo(pr.getTimeFrom()) < 0)) {
            DatePeriod p = pr.getTimeFrom().copy();
            p.setDate(now.getYear(), now.getMonth(), now.getDay());
            DatePeriod p2 = pr.getTimeTo().copy();
            p2.setDate(now.getYear(), now.getMonth(), now.getDay());
            if(now.compareTo(p2) > 0 && now.compareTo(p) < 0) {
              prWdaysOfWeek = true;
            }
            else {
              prWdaysOfWeek = false;
            }
          }
          else {
            DatePeriod p = pr.getTimeFrom().copy();
            p.setDate(now.getYear(), now.getMonth(), now.getDay());
            // jesli jeszcze przed poczatkiem
            if(now.compareTo(p) < 0) {
              continue;
            }
          }
        }
        if(prWdaysOfWeek != false) {
          if(pr.getTimeTo() != null) {
            DatePeriod p = pr.getTimeTo().copy();
            p.setDate(now.getYear(), now.getMonth(), now.getDay());
            if (now.compareTo(p) > 0) {
              // jesli juz po koncu
              continue;
            }
          }
        }
        out.add(pr);
      }
      catch (ConfigException3 e)
      {
        e.toString();
      }
    }
    return out.toArray(new Rule[out.size()]);
  }
  
  public static Rule[] filterNotExpiredRules(Rule[] rules) {
    List<Rule> out = new ArrayList<>();
    final DatePeriod now = DateUtils.now();
    for(final Rule pr: rules) {
      try {
        // data waznosci
        if(!((pr.getValidTo() != null) && (pr.getValidTo().compareTo(now) <= 0))) {
          out.add(pr);
        }
      }
      catch (Exception e)
      {
        e.toString();
      }
    }
    return out.toArray(new Rule[out.size()]);
  }
  
}
