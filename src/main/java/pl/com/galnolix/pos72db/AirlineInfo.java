package pl.com.galnolix.pos72db;

/**
 * The airline data of a receipt (description type 16): airline code, flight number, target
 * airport, customer status, a reserved part and boarding card number, joined by ';'.
 */
public final class AirlineInfo {
    private static final int PARTS = 6;

    private AirlineInfo() {
    }

    public static String format(String airlineCode, String flightNumber, String targetAirport, String customerStatus,
            String reserved, String boardingCardNumber) {
        return text(airlineCode) + ";" + text(flightNumber) + ";" + text(targetAirport) + ";" + text(customerStatus) + ";"
                + text(reserved) + ";" + text(boardingCardNumber);
    }

    /** The six parts of a stored text; missing parts are "" (the status "0"). */
    public static String[] parse(String text) {
        String[] parts = new String[PARTS];
        String[] found = text.split(";", -1);
        for (int i = 0; i < PARTS; i++) {
            parts[i] = i < found.length ? found[i] : "";
        }
        if (parts[3].trim().isEmpty()) {
            parts[3] = "0";
        }
        return parts;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
