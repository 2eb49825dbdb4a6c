/*
 * Builds the printable receipt data for one card payment. The constructor seeds a
 * TEFTPrintableData from the payment editor: amount, cashier, POS, shop and sale or refund.
 * fillFromTlv then overwrites and completes it from the terminal's TLV records. getPrintData
 * returns that same object, optionally with the card number masked. Every method works on the
 * single printData field, so fillFromTlv is meant to run before getPrintData, and both change the
 * shared object rather than a copy.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pl.com.galnolix.cardpayment.ICardPaymentEditor;
import pl.com.galnolix.cardpayment.ICardPaymentEditor.CP_Direction;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.IEFTPrintableData;
import pl.com.galnolix.cardpayment.ICardPaymentPrinter.IEFTPrintableData.AUTORIZATION_METHOD;
import pl.com.galnolix.cardpayment.TEFTPrintableData;

public class CardPaymentReceipt {
  /**
   * The one receipt object that every method writes to; getPrintData returns this instance itself.
   */
  TEFTPrintableData printData = new TEFTPrintableData();

  CardPaymentReceipt(ICardPaymentEditor editor) {
    // The editor amount is multiplied by a hundred and formatted with zero decimals before
    // Integer.parseInt, so the field holds an integer count of hundredths, for example 12.34 gives
    // 1234.
    printData.setAmountTransaction(
        Integer.parseInt(editor.getAmount().multiply(AmountFactory.HUNDRED).format(0)));
    printData.setPOSCashierName(Integer.toString(editor.getCashierNumber()));
    printData.setPOSNumber(editor.getPOSNumber());
    printData.setPOSShopInfo(editor.getShopInfo());
    printData.setPOSTransactionNumber(editor.getPOSTransactionNumber());
    // Any direction other than CPD_Refund prints as a sale "S"; a 0x14 value under tag 0x9C in
    // fillFromTlv can still switch it to "R".
    printData.setTransactionType(
        editor.getDirection() == CP_Direction.CPD_Refund ? "R" : "S");
  }

  /**
   * Walks every entry of every record in order and maps each tag onto a receipt field. When a tag
   * repeats, or several tags feed one setter (0x1A05, 0x1A0E and 0x1B10 for the card number,
   * 0x1B09 and 0x9F26 for EMV_TC), the last one read wins. Date, time, DCC amount, contactless
   * mode and marketing lines are collected in locals and applied after the loop, where they can
   * depend on each other regardless of tag order.
   */
  public void fillFromTlv(ArrayList<TlvEntry[]> tlvRecordsForReceipt) {
    // Date and time are kept as text and joined after the loop for one yyMMddHHmmss parse; if that
    // parse throws, the transaction time is left unset.
    String dd = "";
    String tt = "";
    boolean contactless = false;
    boolean destroyEMVTC = false;
    Amount DCC_CurrencyAmount = AmountFactory.ZERO;
    int DCC_CurrencyDecimalPoints = 2;
    String MarketingText = "";
    for (TlvEntry[] tlvOnReceipt : tlvRecordsForReceipt) {
      for (TlvEntry tlvObj : tlvOnReceipt) {

        switch (tlvObj.getTagNumber()) {
          case 0x1B03:
            printData.setMessageReceipt(tlvObj.getValueText());
            break;
          case 0x9F02:
            // Replaces the editor's amount with the raw integer value, which is formatted as is
            // with no scaling, unlike the constructor.
            printData.setAmountTransaction(
                Integer.parseInt(AmountFactory.of(tlvObj.getValueInt()).format(0)));
            break;
          case 0x9F03:
            // Cashback is divided by a hundred to two decimals, so a value of 1550 becomes 15.50.
            printData.setCashbackAmountAuthorized(
                AmountFactory.of(tlvObj.getValueInt()).divide(AmountFactory.HUNDRED, 2));
            break;
          case 0x1C05:
            printData.setAuthorizationText(tlvObj.getValueText());
            break;
          case 0x1A07:
            printData.setAuthorizationSourceCode(tlvObj.getValueText());
            break;
          case 0x1A05:
            printData.setPrimaryAccountNumber_Receipt(tlvObj.getValueText());
            break;
          case 0x1B11:
            printData.setCardDataInputModeIndicator(tlvObj.getValueText());
            break;
          case 0x1A0E:
            printData.setPrimaryAccountNumber_Receipt(tlvObj.getValueText());
            break;
          case 0x1B10:
            printData.setPrimaryAccountNumber_Receipt(tlvObj.getValueText());
            break;
          case 0x1A06:
            printData.setCardDataInputModeIndicator(tlvObj.getValueText());
            // Mode "A" sets both flags, "M" only marks contactless, and "C" or "F" only cause the
            // EMV TC to be blanked after the loop.
            contactless = tlvObj.getValueText().equals("A") || tlvObj.getValueText().equals("M");
            destroyEMVTC = tlvObj.getValueText().equals("A") || tlvObj.getValueText().equals("C")
                || tlvObj.getValueText().equals("F");
            break;
          case 0x1A04:
            printData.setCardName(tlvObj.getValueText());
            break;
          case 0x9A:
            // transaction date
            dd = Integer.toString(tlvObj.getValueInt());
            break;
          case 0x9F21:
            // transaction time
            tt = Paths.padLeft(Integer.toString(tlvObj.getValueInt()), 6, '0');
            break;
          case 0x1A08:
            printData.setApprovalCode(tlvObj.getValueText());
            break;
          case 0x1B01:
            printData.setTransactionNumber(Integer.parseInt(tlvObj.getValueText()));
            break;
          case 0x9C:
            int code = tlvObj.getValueInt();
            if (code == 0x14) {
              printData.setTransactionType("R");
            }
            break;
          case 0x1B08: {
            // authorization method flags
            String flags = tlvObj.getValueText();
            // Values shorter than seven characters are ignored; when both positions hold '1', the
            // flag at index 6 (MOBILE) wins over the one at index 5 (BLIK).
            if (flags != null && flags.length() >= 7) {
              if (flags.charAt(6) == '1') {
                printData.setAuthorizationMethod(AUTORIZATION_METHOD.MOBILE);
              } else if (flags.charAt(5) == '1') {
                printData.setAuthorizationMethod(AUTORIZATION_METHOD.BLIK);
              }
            }
            break;
          }
          case 0x1A20:
            printData.setCardAcceptorTerminalIdentification(tlvObj.getValueText());
            break;
          case 0x1A1F:
            printData.setCardAcceptorIdentificationCodeMID(tlvObj.getValueText());
            break;
          case 0x1B09:
            printData.setEMV_TC(tlvObj.getValueText());
            break;
          case 0x9F26:
            printData.setEMV_TC(tlvObj.getValueHex());
            break;
          case 0x9F36:
            printData.setEMV_ATC(tlvObj.getValueHex());
            break;
          case 0x4F:
            printData.setEMV_AID(tlvObj.getValueHex());
            break;

          case 0x1A0B:
            // The DCC parsers and setters sit in try blocks that ignore any exception, so a bad
            // value leaves that field at its earlier value and the loop goes on.
            try {
              printData.setDCC_CurrencyShortcut(tlvObj.getValueText());
            } catch (Exception e) {
            }
            break;
          case 0x1A0C:
            try {
              DCC_CurrencyAmount = AmountFactory.parse(tlvObj.getValueText());
            } catch (Exception e) {
            }
            break;
          case 0x1C07:
            // The decimal-place count read here is used after the loop to scale the DCC amount.
            DCC_CurrencyDecimalPoints = Paths.toInt(tlvObj.getValueText(), 1);
            break;
          case 0x1A0A:
            try {
              printData.setDCC_ConversionRate(AmountFactory.parse(tlvObj.getValueText()));
            } catch (Exception e) {
            }
            break;
          case 0x1B05:
            printData.setDCC_ConversionMarkUp(tlvObj.getValueText());
            break;
          case 0x1A14:
            try {
              printData.setDCC_ConversionCommision(
                  AmountFactory.parse(tlvObj.getValueText()).divide(AmountFactory.HUNDRED, 2));
            } catch (Exception e) {
            }
            break;
          case 0x1A15:
            printData.setDCC_Statement(tlvObj.getValueText());
            break;

          case 0x1C25:
            // Each marketing line is appended with its own trailing newline, in the order the
            // entries arrive.
            MarketingText += tlvObj.getValueText() + "\n";
            break;
          case 0x1C26:
            MarketingText += tlvObj.getValueText() + "\n";
            break;

          default:
            break;
        }
      }
    }
    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    try {// dateExpiration receipt type is a date
      // The expiration date is always set to the same fixed value, not taken from any tag.
      printData.setDateExpiration(dataFormat.parse("20000101120000"));
    } catch (ParseException e) {
    }

    SimpleDateFormat dataFormat2 = new SimpleDateFormat("yyMMddHHmmss");
    try {
      printData.setDateTimeTransaction(dataFormat2.parse(dd + tt));
    } catch (ParseException e) {
    }

    // This runs after the loop, so CONTACTLESS replaces any BLIK or MOBILE method set from tag
    // 0x1B08.
    if (contactless) {
      // set for card some indicator that it was contactless
      String cardname = printData.getCardName();
      printData.setCardName(cardname + " Contactless");
      printData.setAuthorizationMethod(AUTORIZATION_METHOD.CONTACTLESS);

    }

    // A zero amount means no DCC data; otherwise it is divided by ten to the decimal count, so
    // 12345 with 2 decimals becomes 123.45.
    if (!DCC_CurrencyAmount.isZero()) {
      try {
        printData.setDCC_CurrencyAmount(
            DCC_CurrencyAmount.divide(AmountFactory.of(Math.pow(10, DCC_CurrencyDecimalPoints)), 2));
      } catch (Exception e1) {
      }
    }
    if (MarketingText != null && MarketingText.length() > 0) {
      printData.setMarketingText(MarketingText);
    }

    // The TC is cleared after the loop, so tags 0x1B09 or 0x9F26 cannot restore it whatever order
    // the tags come in.
    if (destroyEMVTC) {
      printData.setEMV_TC("");
    }
    // These fields get the same constant values after every fill, whatever the TLV records held.
    printData.setDCC_Service("FirstData");
    printData.setBatchNumber(0);
    printData.setCommercialCode("");
    printData.setResponseCode("");

  }

  /**
   * Masking is skipped when the authorization method is BLIK or MOBILE, or when the card name
   * contains "BLIK" in any letter case. Because the stored object is changed in place, later calls
   * see the masked number.
   */
  public IEFTPrintableData getPrintData(boolean maskCardPanNumber) {
    TEFTPrintableData rv = printData;
    if (printData.getAuthorizationMethod() != AUTORIZATION_METHOD.BLIK
        && printData.getAuthorizationMethod() != AUTORIZATION_METHOD.MOBILE
        && printData.getCardName().toUpperCase().contains("BLIK") == false) {
      if (maskCardPanNumber == true) {
        String pan = rv.getPrimaryAccountNumber_Receipt();
        // Numbers of four characters or fewer, or ones already holding '*', are left as they are.
        // For example, 1234567890123456 keeps 3456 and is padded back to 16 characters with '*'.
        if (pan.length() > 4 && pan.contains("*") == false) {
          pan = pan.substring(pan.length() - 4);
          pan = Paths.padLeft(pan, rv.getPrimaryAccountNumber_Receipt().length(), '*');
        }
        rv.setPrimaryAccountNumber_Receipt(pan);
      }
    }
    return rv;
  }

}
