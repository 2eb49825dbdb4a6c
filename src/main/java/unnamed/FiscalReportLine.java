package unnamed;

// One line of a fiscal report computed from the database (not supported on the PC-Market database).
public class FiscalReportLine {
}
