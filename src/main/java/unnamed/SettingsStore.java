/*
 * Stores each filter's period choices as flat keys built from the filter id and the period kind
 * name, and reads them back into an EnumMap. loadParams and saveParams must be given the same id:
 * one takes it from the filter, the other as a plain string. Dates go through the same yyyy-MM-dd
 * pattern in both directions.
 */
package unnamed;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Keeps the period choices of the list filters in the station settings, under the filter's id.
 */
public class SettingsStore {

    /**
     * Both format and parse use this pattern, so only the year, month and day survive a save and
     * load.
     */
    private static final String PATTERN = "yyyy-MM-dd";

    private final Settings settings;

    public SettingsStore(Settings settings) {
        this.settings = settings;
    }

    // every kind, from the stored values (1 day back and today where nothing is stored)
    public Map<PeriodKind, PeriodParam> loadParams(PeriodFilter filter) {
        Map<PeriodKind, PeriodParam> params = new EnumMap<PeriodKind, PeriodParam>(PeriodKind.class);
        for (PeriodKind kind : PeriodKind.values()) {
            // For filter id F and kind K the keys are F.K.days, F.K.begin and F.K.end; one entry
            // is made per kind, so the map always holds every PeriodKind.
            String key = filter.getId() + "." + kind.name();
            params.put(kind, new PeriodParam(kind, settings.get(key + ".days", 1), readDate(key + ".begin"), readDate(key + ".end")));
        }
        return params;
    }

    public void saveParams(String filterId, Map<PeriodKind, PeriodParam> params) {
        try {
            for (PeriodParam p : params.values()) {
                String key = filterId + "." + p.getKind().name();
                settings.set(key + ".days", p.getDays());
                // A null date is skipped rather than cleared, so the value stored earlier stays
                // and is loaded again.
                if (p.getBeginDate() != null) {
                    settings.set(key + ".begin", p.getBeginDate().format(PATTERN));
                }
                if (p.getEndDate() != null) {
                    settings.set(key + ".end", p.getEndDate().format(PATTERN));
                }
            }
        } catch (ConfigException2 e) {
            AppContext2.getLogger().log(Level.WARNING, "Błąd zapisu ustawień filtra " + filterId, e);
        }
    }

    public void saveCurrentPeriod(PeriodFilter filter) {
        try {
            // Only the kind name of the current period is kept, under the key F.current.
            settings.set(filter.getId() + ".current", filter.getCurrentPeriod().getKind().name());
        } catch (ConfigException2 e) {
            AppContext2.getLogger().log(Level.WARNING, "Błąd zapisu ustawień filtra " + filter.getId(), e);
        }
    }

    private DatePeriod readDate(String key) {
        String text = settings.get(key, null);
        // A missing key and text the pattern cannot parse both give the current date, so a bad
        // entry never stops loading.
        if (text == null) {
            return DateUtils.now();
        }
        try {
            return DateUtils.parse(PATTERN, text);
        } catch (DateException e) {
            return DateUtils.now();
        }
    }
}
