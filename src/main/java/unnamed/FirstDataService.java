/*
 * Card payment service for the FirstData terminals. The constructor reads connection, timeout and
 * printing settings once into final fields, and derives the receipt print mode from several
 * settings. createTransaction gives each payment a new CardPaymentTransaction that holds a
 * reference back to this service and reads those fields. dispose closes the serial port if it is
 * open. The remaining methods report fixed capabilities.
 */
package unnamed;

import pl.com.galnolix.cardpayment.ICardPaymentPrintContainer;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter;
import pl.com.galnolix.cardpayment.ICardPaymentService;
import pl.com.galnolix.cardpayment.ICardPaymentTransaction;
import pl.com.galnolix.cardpayment.ICardPaymentVisualEditorListener;
import pl.com.galnolix.serialport.ISerialPort;

class FirstDataService implements ICardPaymentService {
  final ISerialPort serialPort;
  /**
   * Used as the RS232 connection string when FData_RS232ConnectString is not set.
   */
  private static String defaultPortConfig =
      "Port:COM4|Speed:BR__9600|Parity:PARITY_NONE|StopBits:STOPBITS_1|DataBits:DATABITS_8";
  final ICardPaymentPrinter printer;
  final ICardPaymentPrintContainer printContainer;
  /**
   * Holds a logger made by LoggerFactory.create with the "FDA" name around the passed logger, not
   * the passed logger itself.
   */
  final Logger fdaSettings;

  final Logger commonSettings;
  final String terminalName;

  ICardPaymentPrinter.PRINT_MODE printMode;
  final boolean printAfterTransaction;
  /**
   * Holds the HandlerFactory argument; inside the constructor the Settings parameter of the same
   * name shadows this field, so every settings.get there reads the Settings object.
   */
  final HandlerFactory settings;

  final int connectionType;
  final String rs232ConnectString;
  final String ipAddress;
  final int port;
  final int waitTimeoutMillis;
  final boolean skipMobilePaymentQuestion;

  FirstDataService(ISerialPort serialPort,
      Settings settings,
      ICardPaymentPrinter printer,
      ICardPaymentPrintContainer printContainer,
      Logger fdaSettings,
      Logger commonSettings,
      boolean printAfterTransaction,
      String terminalName, final HandlerFactory handlerFactory) {
    this.serialPort = serialPort;
    this.printer = printer;
    this.printContainer = printContainer;
    this.fdaSettings = LoggerFactory.create("FDA", fdaSettings);
    this.commonSettings = commonSettings;
    this.printAfterTransaction = printAfterTransaction;
    this.terminalName = terminalName;
    this.settings = handlerFactory;

    // 0 means RS232, and any other value, including the default "Ethernet", gives 1.
    connectionType =
        (settings.get("FData_TypeConnection", "Ethernet").equals("RS232")) ? 0 : 1;
    rs232ConnectString = settings.get("FData_RS232ConnectString", defaultPortConfig);
    ipAddress = settings.get("FData_IP", "192.168.0.100");
    port = settings.get("FData_Port", 5050);
    // The setting is in seconds, so the default 60 gives 60000 ms.
    waitTimeoutMillis = settings.get("FData_WaitTimeoutSec", 60) * 1000;
    skipMobilePaymentQuestion = settings.get("SkipMobilePaymentQuestion", false);

    try {
      // Three older settings combine into a default print mode. ReceiptPrintPause picks
      // ORIGINAL_AND_ASK_FOR_COPY over ORIGINAL_AND_COPY, PrintFirstPINReceipt false turns that
      // into SCO, and ReceiptPrint false turns the result into NONE. With all three unset ("F",
      // "T", "F") the default is NONE.
      boolean ReceiptPrintAfterTx =
          Paths.toBoolean(settings.get("FData_ReceiptPrintPause", "F"));
      boolean printFirstPinReceipt =
          Paths.toBoolean(settings.get("FData_PrintFirstPINReceipt", "T"));
      boolean printAll = Paths.toBoolean(settings.get("FData_ReceiptPrint", "F"));

      // precalculate correct defaults
      String mode1 = ReceiptPrintAfterTx
          ? ICardPaymentPrinter.PRINT_MODE.ORIGINAL_AND_ASK_FOR_COPY.toString()
          : ICardPaymentPrinter.PRINT_MODE.ORIGINAL_AND_COPY.toString();
      String mode2 = printFirstPinReceipt
          ? mode1
          : ICardPaymentPrinter.PRINT_MODE.SCO.toString();

      // if not printAll then override with mode NONE
      mode1 = printAll ? mode2
          : ICardPaymentPrinter.PRINT_MODE.NONE.toString();

      // read setting overriding any "compatibility setting"
      mode2 = settings.get("FData_PrintMode", mode1);
      // convert to enum value
      printMode = ICardPaymentPrinter.PRINT_MODE.valueOf(mode2);

    } catch (Exception ex) {
      printMode = ICardPaymentPrinter.PRINT_MODE.ORIGINAL_AND_COPY;
    }

  }

  @Override
  public ICardPaymentTransaction createTransaction(
      ICardPaymentVisualEditorListener listener) {
    // Each call builds a new transaction bound to this service, so the transaction uses the
    // settings read in the constructor.
    ICardPaymentTransaction rv = new CardPaymentTransaction(listener, this);
    return rv;
  }

  @Override
  public void dispose() {
    // A null or already closed port is left alone, so dispose can be called more than once.
    if (serialPort != null && serialPort.isOpen())
      serialPort.close();
  }

  @Override
  public boolean isActive() {
    return true;
  }

  @Override
  public boolean isFeatureWaitForCardSwipe() {
    return false;
  }

  @Override
  public String getDescription() {
    return "FirstData VeriFone Vx820 / Vx520, Ingenico iPP350 / iCT220";
  }

  @Override
  public String getName() {
    return "FirstData";
  }

  @Override
  public boolean isDailyReportAvailable() {
    return true;
  }

  @Override
  public boolean isLastTransactionAvailable() {
    return true;
  }

  @Override
  public boolean isParingAvailable() {
    return false;
  }

  @Override
  public boolean isMenuAvailable() {
    return false;
  }

}
