/*
 * Builds the SQL text and bound parameter lists that record sessions and change-log rows in the
 * Sesja and Zmiana tables and read them back. Most statements put their values directly into the
 * text, with single quotes doubled by quoteText, and leave only the time as a ? placeholder. The
 * ArrayList<SqlParam> builders fill those placeholders using 1-based indices:
 * insertChangeFromDataQuery is bound with changeTimeParams, and findChangeIdQuery with
 * checkListParams. actionCodeOf turns a ControlledOperation into one of the 1000–1022 codes that
 * changesSinceQuery keeps when it reads changes back.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;

import unnamed.ControlledOperation;
import unnamed.DatabaseException;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbType;
import unnamed.IdentifierFactory;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.DataRecord;

/**
 * Holds only static members: the Integer codes are constants, and each method builds a new string
 * or list without touching shared state.
 */
class ChangeLogSql {

    
    static final Integer code1 = 1;
    static final Integer code2 = 2;
    static final Integer code3 = 3;
    static final Integer code4 = 4;
    
    static final Integer code101 = 101;
    static final Integer code102 = 102;
    static final Integer code103 = 103;
    static final Integer code104 = 104;
    static final Integer code105 = 105;
    static final Integer code106 = 106;
    static final Integer code107 = 107;
    static final Integer code108 = 108;
    static final Integer code109 = 109;
    static final Integer code111 = 111;
    static final Integer code112 = 112;
    static final Integer code113 = 113;
    static final Integer code114 = 114;
    static final Integer code115 = 115;
    
    static final Integer code121 = 121;
    static final Integer code122 = 122;
    static final Integer code123 = 123;
    
    static final Integer code131 = 131;
    static final Integer code132 = 132;
    static final Integer code133 = 133;
    static final Integer code134 = 134;
    static final Integer code135 = 135;
    
    static final Integer code141 = 141;
    static final Integer code142 = 142;
    static final Integer code143 = 143;
    
    static final Integer code151 = 151;
    static final Integer code152 = 152;
    static final Integer code153 = 153;
    
    static final Integer code161 = 161;
    static final Integer code162 = 162;
    static final Integer code163 = 163;
    
    static final Integer code171 = 171;
    static final Integer code172 = 172;
    static final Integer code173 = 173;
    static final Integer code174 = 174;
    static final Integer code175 = 175;
    static final Integer code176 = 176;
    
    static final Integer code181 = 181;
    static final Integer code182 = 182;
    static final Integer code183 = 183;
    
    static final Integer code191 = 191;
    static final Integer code192 = 192;
    static final Integer code193 = 193;
    static final Integer code194 = 194;
    static final Integer code195 = 195;
    static final Integer code196 = 196;
    
    static final Integer code201 = 201;
    static final Integer code202 = 202;
    static final Integer code203 = 203;
    static final Integer code204 = 204;
    static final Integer code205 = 205;
    static final Integer code206 = 206;
    static final Integer code207 = 207;
    static final Integer code208 = 208;
    static final Integer code209 = 209;
    static final Integer code210 = 210;
    static final Integer code211 = 211;
    static final Integer code212 = 212;
    static final Integer code213 = 213;
    static final Integer code214 = 214;
    static final Integer code215 = 215;
    static final Integer code216 = 216;
    static final Integer code217 = 217;
    static final Integer code218 = 218;
    static final Integer code219 = 219;
    static final Integer code220 = 220;
    
    static final Integer code301 = 301;
    static final Integer code302 = 302;
    static final Integer code303 = 303;
    static final Integer code304 = 304;
    static final Integer code305 = 305;
    static final Integer code306 = 306;
    static final Integer code307 = 307;
    static final Integer code308 = 308;
    
    static final Integer code401 = 401;
    static final Integer code402 = 402;
    static final Integer code403 = 403;
    static final Integer code404 = 404;
    static final Integer code405 = 405;
    static final Integer code406 = 406;
    static final Integer code407 = 407;
    static final Integer code408 = 408;
    static final Integer code409 = 409;
    
    
    
    static final Integer code501 = 501;
    static final Integer code502 = 502;
    static final Integer code503 = 503;
    static final Integer code504 = 504;
    
    static final Integer code505 = 505;
    
    static final Integer code531 = 531;
    static final Integer code532 = 532;
    static final Integer code533 = 533;
    
    static final Integer code541 = 541;
    static final Integer code542 = 542;
    static final Integer code543 = 543;
    static final Integer code544 = 544;
    static final Integer code545 = 545;
    
    static final Integer code551 = 551;
    static final Integer code552 = 552;
    static final Integer code553 = 553;
    static final Integer code554 = 554;
    
    static final Integer code561 = 561;
    static final Integer code562 = 562;
    static final Integer code563 = 563;
    
    static final Integer code601 = 601;
    static final Integer code602 = 602;
    static final Integer code603 = 603;
    static final Integer code604 = 604;
    static final Integer code605 = 605;
    static final Integer code606 = 606;
    static final Integer code607 = 607;
    static final Integer code608 = 608;
    static final Integer code609 = 609;
    static final Integer code610 = 610;
    static final Integer code611 = 611;
    static final Integer code612 = 612;
    static final Integer code613 = 613;
    static final Integer code614 = 614;
    static final Integer code615 = 615;
    static final Integer code616 = 616;
    
    static final Integer code701 = 701;
    static final Integer code702 = 702;
    static final Integer code703 = 703;
    static final Integer code704 = 704;
    static final Integer code711 = 711;
    static final Integer code712 = 712;
    static final Integer code713 = 713;
    static final Integer code714 = 714;
    
    /**
     * The codes 1000 to 1022 are the values actionCodeOf returns, one per ControlledOperation
     * case, and all of them fall inside the Akcja range 1000–1099 that changesSinceQuery keeps.
     */
    static final Integer programExitCode = 1000;
    static final Integer salesCode = 1001;
    static final Integer stornoLastItemCode = 1002;
    static final Integer stornoAnyItemCode = 1003;
    static final Integer receiptCancelCode = 1004;
    static final Integer discountReceiptDefinedValueCode = 1005;
    static final Integer discountReceiptAnyValueCode = 1006;
    static final Integer itemPriceChangeCode = 1007;
    static final Integer openDrawerCode = 1008;
    static final Integer cashInCode = 1009;
    static final Integer cashOutCode = 1010;
    static final Integer cashierShiftCloseCode = 1011;
    static final Integer fiscalDailyReportCode = 1012;
    static final Integer cardRefundCode = 1013;
    static final Integer cardSaleCode = 1014;
    static final Integer discountItemAnyValueCode = 1015;
    static final Integer discountItemDefinedValueCode = 1016;
    static final Integer fiscalPeriodReportCode = 1017;
    static final Integer cashCheckingCode = 1018;
    static final Integer databaseReportsCode = 1019;
    static final Integer inventoryCode = 1020;
    static final Integer receiptInvoiceCode = 1021;
    static final Integer receiptRefundCode = 1022;
    
      /**
       * The four placeholders are filled by checkListParams in this order: session id, time,
       * action, table. A change is found by matching all four columns, and duplicates would return
       * several rows.
       */
      public static String findChangeIdQuery() {


                  return "Select ZmId From zmiana where SesjaId=? AND Czas=? And Akcja=? And Tabela=?";

    }


    /**
     * Reads SessionId, Time, Action and Table from the record and returns them as parameters 1 to
     * 4 for findChangeIdQuery. A RecordException from reading a field or converting the session id
     * is rethrown as DatabaseException, so the caller gets either all four parameters or an
     * exception.
     */
    public static ArrayList<SqlParam> checkListParams(final DataRecord zmiana, final IdentifierFactory convertDataType) throws DatabaseException {
        
        ArrayList<SqlParam> result = new ArrayList<SqlParam>();
        DatePeriod Tim = null;
        Integer Acton = null;
        Integer Tab = null;
        ProductRef2 lAbstractRef;
        try {
                lAbstractRef = zmiana.getRef("SessionId");

                Tim = DateUtils.fromDate(zmiana.getDate("Time"));
                Acton = zmiana.getInteger("Action");
                Tab = zmiana.getInteger("Table");

        } catch (RecordException ex) {
            throw new DatabaseException("[TPcmZmiany:checkLista] Błąd odczytu danych",
                    ex);
        }


            
                    try {

                            // The converted id passes through its decimal string into a
                            // BigDecimal, which the NUMBER constructor of SqlParam turns into an
                            // Amount.
                            Integer SesId = new Integer(
                                    convertDataType.toInt(lAbstractRef));



                            result.add(new SqlParam(ParamType.NUMBER, new BigDecimal(SesId.toString()), 1));

                    } catch (RecordException ex) {
                        throw new DatabaseException("[TPcmZmiany:checkLista] Błąd odczytu danych",
                                ex);
                    }
            
            // The DatePeriod is turned back into a java.util.Date and then into a Timestamp with
            // the same millisecond value, so the parameter carries a date-time type.
            result.add(new SqlParam(ParamType.DATE_TIME, new Timestamp(Tim.toDate().getTime()), 2));
            
            // Action and Table are bound as INTEGER to match the Akcja and Tabela comparisons in
            // the lookup.
            result.add(new SqlParam(ParamType.INTEGER, Acton, 3));
            
            result.add(new SqlParam(ParamType.INTEGER, Tab, 4));
            
                return result;


        }






/**
 * The id is written into the statement as a quoted literal. The constant '-1' fills a KSESJAID
 * column, the same column name that changesSinceQuery fills from Konfig.ParWartosc.
 */
public static String sessionByIdQuery(final int sessionId) {

            
               return "select S.SesjaID as SesjaID,Uzid,Stanowisko,TypAplikacji,Wersja, '-1' as KSESJAID "
                      + " From Sesja S "
                      + " Where S.SesjaID='" + sessionId + "'";


        }



    public static String unsetSessionKeyQuery() {


               // Finds the Konfig names in group POSSesja whose value is the text '-1'. The quotes
               // make both comparisons text comparisons.
               return "Select ParNazwa From Konfig Where ParGrupa='POSSesja' And ParWartosc='-1'";


        }
    


    /**
     * Returns changes from a start time onward, bound to the single ? placeholder. Each change is
     * joined with the Konfig rows of the group named by sessionKeyName whose ParNazwa holds its
     * session id. Only Akcja values 1, 2, 533 and 1000–1099 pass: for example, 1007 from
     * itemPriceChangeCode is kept and 101 is not. Rows come back sorted by zmid.
     */
    public static String changesSinceQuery(final DbType connectionType, final String sessionKeyName) {

            String result = "";
                // PostgreSQL needs an explicit conversion of the text key to a number
                if (connectionType == DbType.POSTGRESQL) {
                    result = "Select Z.SesjaID as SesjaID,Z.Czas, Z.Akcja, Z.Tabela,Z.Tekst,Z.SklepID,Z.TabId,K.ParWartosc as KSesjaId "
                            + " From  Zmiana Z Join Konfig K on Z.SesjaID=CAST(K.ParNazwa AS NUMERIC)"
                            + " Where Z.Czas>=? And K.ParGrupa='" + quoteText(sessionKeyName) + "'"
                            + " AND (Z.Akcja in (1,2,533) OR Z.Akcja Between 1000 And 1099)"
                            + " Order by zmid";
                } else {

                    // Here SesjaID is compared with the ParNazwa text directly, without an
                    // explicit cast.
                    result = "Select Z.SesjaID as SesjaID,Z.Czas, Z.Akcja, Z.Tabela,Z.Tekst,Z.SklepID,Z.TabId,K.ParWartosc as KSesjaId "
                            + " From  Zmiana Z Join Konfig K on Z.SesjaID=K.ParNazwa"
                            + " Where Z.Czas>=? And K.ParGrupa='" + quoteText(sessionKeyName) + "'"
                            + " AND (Z.Akcja in (1,2,533) OR Z.Akcja Between 1000 And 1099)"
                            + " Order by zmid";  
                }

        
            return result;

        }


    /**
     * One placeholder takes the session id, and an empty result means no such session row exists.
     */
    public static String sessionExistsQuery() {


               return "SELECT SesjaId FROM Sesja WHERE SesjaID=?";


        }
    
    
    /**
     * Converts the operator reference to an int and writes every value into the text. For example,
     * operator 5, station POS1, type 2 and version A give Insert InTo
     * Sesja(UzId,Stanowisko,TypAplikacji,Wersja) Values(5,'POS1',2,'A'). Text values pass through
     * quoteText, so an apostrophe is doubled. A failed conversion is rethrown as
     * DatabaseException.
     */
    public static String insertSessionQuery(final ProductRef2 operatorRef, final String computerName, final int type, final String version, final IdentifierFactory convertDataType) throws DatabaseException {
                

        try {

                        Integer UzID = new Integer(
                                convertDataType.toInt(operatorRef));


                return String.format("%s(%s,'%s',%d,'%s')",
                        "Insert InTo Sesja(UzId,Stanowisko,TypAplikacji,Wersja) Values", UzID.toString(),
                        quoteText(computerName),
                        type,
                        quoteText(version)
                );

            } catch (RecordException ex) {
                throw new DatabaseException("[TPcmZmiany::getSessiob] błąd konwersji identufikatora",
                        ex);
            }
    }

   
    /**
     * Builds the same insert as insertSessionQuery from the record's OperatorId, StationName, Type
     * and Version fields. A failed field read or id conversion is rethrown as DatabaseException.
     */
    public static String insertSessionFromDataQuery(final DataRecord dataRecord, final IdentifierFactory convertDataType) throws DatabaseException {

                

        try {

                    ProductRef2 lAbstractRef = dataRecord.getRef("SessionId");

                    Integer Id_ses = new Integer(
                            convertDataType.toInt(lAbstractRef));

                    lAbstractRef = dataRecord.getRef("OperatorId");

                    Integer Id_UZrej = new Integer(
                            convertDataType.toInt(lAbstractRef));


                    String stNazStan = dataRecord.getString("StationName");
                    Integer type = dataRecord.getInteger("Type");
                    String Wersja = dataRecord.getString("Version");

                    return String.format("%s(%s,'%s',%d,'%s')",
                            "Insert InTo Sesja(UzId,Stanowisko,TypAplikacji,Wersja) Values",
                            Id_UZrej.toString(),
                            quoteText(stNazStan),
                            type,
                            quoteText(Wersja)
                    ); 

            } catch (RecordException ex) {
                throw new DatabaseException(
                        "[TPcmZmiany:getSession[UdrStruct]]Błąd odczytu danych sesji",
                        ex);
            }


    }

    
    
        /**
         * Picks the insert form by TabId: a null reference gives the five-column insert, and
         * otherwise the id is converted and added as a sixth column. Both branches pass false, so
         * the statement always holds one ? for Czas, which the caller binds with changeTimeParams
         * built from the same record.
         */
        public static String insertChangeFromDataQuery(final DataRecord dataRecord, final IdentifierFactory convertDataType) throws DatabaseException {


        try {

                    ProductRef2 lAbstractRef = dataRecord.getRef("SessionId");
                    Integer Id_ses = new Integer(
                            convertDataType.toInt(lAbstractRef));
                    Integer Acton = dataRecord.getInteger("Action");
                    Integer Tab = dataRecord.getInteger("Table");
                    String Tekst = dataRecord.getString("Text");
                    lAbstractRef = dataRecord.getRef("TabId");
                    boolean tabIdISNull = lAbstractRef.isNull();
                            if (tabIdISNull) {
                                return insertChangeQuery(Id_ses, Acton, Tab, Tekst, false);
                            } else {
                                Integer Id_Tab = new Integer(
                                        convertDataType.toInt(lAbstractRef));
                                return insertChangeWithTabQuery(Id_ses, Acton, Tab, Tekst, false, Id_Tab.toString());
                            }


            } catch (RecordException ex) {
                throw new DatabaseException(
                        "[TPcmZmiana:saveZmiana[UdrStruct]] Błąd odczytu danych",
                        ex);
            }


    }


        /**
         * Returns the single DATE_TIME parameter at index 1 that fills the Czas placeholder of the
         * change inserts. A failed read of Time becomes DatabaseException.
         */
        public static ArrayList<SqlParam> changeTimeParams(final DataRecord dataRecord) throws DatabaseException {
            
            ArrayList<SqlParam> result = new ArrayList<SqlParam>();
            DatePeriod date;

            try {

                  date = DateUtils.fromDate(dataRecord.getDate("Time"));

            } catch (RecordException ex) {
                throw new DatabaseException(
                        "[TPcmZmiana:saveZmiana[UdrStruct]] Błąd odczytu danych",
                        ex);
            }


                    // The Timestamp keeps the millisecond value of the record's Time after its
                    // round trip through DatePeriod.
                    result.add(new SqlParam(ParamType.DATE_TIME, new Timestamp(date.toDate().getTime()), 1));

                    return result;


            }


    /**
     * Session id, action and table are written in as numbers and the text as a quoted literal.
     * When useDateFromServer is false, Czas is the only placeholder. When it is true, getdate()
     * lets the database supply the time and the statement needs no parameters.
     */
    public static String insertChangeQuery(final Integer Id_ses, final Integer Acton, final Integer Tab, final String entityLongName, final boolean useDateFromServer) {



                String zmiana = entityLongName;

                // the text column holds at most 40 characters
                if (entityLongName.length() > 40) {
                    StringBuffer strCn = new StringBuffer(entityLongName);
                    // Cutting before quoting keeps a doubled apostrophe from being split at the
                    // limit. A 45-character text keeps its first 40 characters and only then has
                    // its apostrophes doubled, so the SQL literal may be longer than 40 while the
                    // stored text is not.
                    zmiana = strCn.delete(40, entityLongName.length()).toString();
                }


                return String.format("%s(%d,%s,%d,%d,'%s')",
                        "Insert InTo Zmiana(SesjaId,Czas,Akcja,Tabela,Tekst) Values",
                        Id_ses,
                        useDateFromServer ? "getdate()" : "?",
                        Acton,
                        Tab,
                        quoteText(zmiana)
                ); 
                

        }
    


    /**
     * Same as insertChangeQuery with a TabId column added. Id_Tab goes in unquoted, so it must be
     * numeric text, such as the Integer string that insertChangeFromDataQuery passes.
     */
    public static String insertChangeWithTabQuery(final Integer Id_ses, final Integer Acton, final Integer Tab, final String entityLongName, final boolean useDateFromServer, final String Id_Tab) {



                String zmiana = entityLongName;
                // obsluga apostrofow w wybranych rekordach
                if (entityLongName.length() > 40) {
                    StringBuffer strCn = new StringBuffer(entityLongName);
                    zmiana = strCn.delete(40, entityLongName.length()).toString();
                }
                // Quoting comes after the cut, as in insertChangeQuery, so the stored text stays
                // within 40 characters.
                zmiana = quoteText(zmiana);


                return String.format("%s(%d,%s,%d,%d,'%s',%s)",
                        "Insert InTo Zmiana(SesjaId,Czas,Akcja,Tabela,Tekst,TabId) Values",
                        Id_ses,
                        useDateFromServer ? "getDate()" : "?",
                        Acton,
                        Tab,
                        zmiana,
                        Id_Tab
                ); 

        }
    
    

    /**
     * Doubles each single quote so the text can sit inside a '...' SQL literal: it's becomes
     * it''s. A null is returned as null, which String.format then prints as the word null.
     */
    private static String quoteText(final String text) {
        if (text == null) {
            return null;
        }
        return text.replace("'", "''");
    }


    /**
     * Maps each listed operation to its fixed code. A null or any value without a case throws
     * ProductLookupException instead of returning a code.
     */
    static Integer actionCodeOf(final ControlledOperation controlledOperation) throws ProductLookupException {


                // This check comes first because a switch on a null enum would throw
                // NullPointerException rather than the lookup exception.
                if (controlledOperation == null) {
                    throw new ProductLookupException("Nieznany typ akcji:[null]");
                }


            switch (controlledOperation) {
                case CardRefund:
                    return cardRefundCode;
                case CardSale:
                    return cardSaleCode;
                case CashierShiftClose:
                    return cashierShiftCloseCode;
                case CashIn:
                    return cashInCode;
                case CashOut:
                    return cashOutCode;
                case DiscountItemAnyValue:
                    return discountItemAnyValueCode;
                case DiscountItemDefinedValue:
                    return discountItemDefinedValueCode;
                case DiscountReceiptAnyValue:
                    return discountReceiptAnyValueCode;
                case DiscountReceiptDefinedValue:
                    return discountReceiptDefinedValueCode;
                case FiscalDailyReport:
                    return fiscalDailyReportCode;
                case FiscalPeriodReport:
                    return fiscalPeriodReportCode;
                case ItemPriceChange:
                    return itemPriceChangeCode;
                case OpenDrawer:
                    return openDrawerCode;
                case ProgramExit:
                    return programExitCode;
                case ReceiptCancel:
                    return receiptCancelCode;
                case Sales:
                    return salesCode;
                case StornoAnyItem:
                    return stornoAnyItemCode;
                case StornoLastItem:
                    return stornoLastItemCode;
                case CashChecking:
                    return cashCheckingCode;
                case DatabaseReports:
                    return databaseReportsCode;
                case Inventory:
                    return inventoryCode;
                case ReceiptInvoice:
                    return receiptInvoiceCode;
                case ReceiptRefund:
                    return receiptRefundCode;
                default:
                    // Reached by any enum constant not listed above, so a new operation needs its
                    // own case here before it maps to a code.
                    throw new ProductLookupException("Nieznany typ akcji: [" + controlledOperation.toString() + "]");           
            }
    }



    
}
