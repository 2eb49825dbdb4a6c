/*
 * Static entry points that build monitors, type descriptors and operations, and rebuild operations
 * from database rows. createMonitor checks the application kind and then calls initTypes, which
 * replaces the shared activeMonitor handler, before it builds a MonitorImpl. The create*Operation
 * methods reject types that are not operation types and stamp each operation with the current
 * time. convertRecords groups rows by OperationId: the first row creates the operation and later
 * rows append changes. parseParticipantPath turns a colon-separated path into an identifier.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MonitoringFactory
{
    /**
     * A single shared instance, whereas defaultMonitor() returns a new instance on each call.
     */
    public static Monitor defaultMonitor = new DefaultMonitorImpl();
    /**
     * Replaced on every createMonitor or initTypes call, so the most recent call decides the
     * handler for everyone who reads this field.
     */
    public static MonitorHandler activeMonitor = new DefaultMonitorHandler();

    public static Monitor createMonitor(MonitorConfig config, TypeDescriptor appType, ApplicationTypeHolder appTypeHolder,
        OperationTypeHolder opTypeHolder, TypeDescriptor[] operationTypes, TypeProvider typeResolver, ModuleTypeHolder modTypeHolder, Logger logger) throws MonitoringException
    {
        //jesli argument appType nie jest obiektem definiujacym aplikacje, rzuc wyjatek
        if (appType.getKind() != TypeKind.ApplType)
        {
            throw new MonitoringException(Messages.getBundle().getString("TFactoryMonitoring.Argument_appType_nie_jest_obiektem_definiujacym_typ_aplikacji") + appType.getKind().toString());
        }

        // Swaps the shared handler before the monitor is constructed.
        initTypes(opTypeHolder, typeResolver, modTypeHolder);

        //zwroc obiekt monitora
        return new MonitorImpl(config, (ApplicationType) appType, appTypeHolder, opTypeHolder, operationTypes, typeResolver, modTypeHolder, logger).build();
    }

    public static void initTypes(OperationTypeHolder opTypeHolder, TypeProvider typeResolver, ModuleTypeHolder modTypeHolder)
    {
        activeMonitor = new MonitorHandlerImpl(opTypeHolder, typeResolver, modTypeHolder);
    }

    public static Monitor defaultMonitor()
    {
        return new DefaultMonitorImpl();
    }

    public static TypeDescriptor createChildType(int typeId, String name, String code, String description, String localizedName, TypeDescriptor parentType) {
        return new ModuleTypeImpl(typeId, name, code, description, localizedName, parentType);
    }

    public static TypeDescriptor createModuleType(int typeId, String shortName, String code, String description)
    {
        String s = null;
        // Cuts the short name to three characters. For example, "PcPos" becomes "PcP" and "ABC"
        // stays as it is, while null or a shorter name such as "AB" becomes "---", the same marker
        // undefinedModule uses.
        if (shortName != null && shortName.length() >= 3)
        {
            if (shortName.length() > 3)
                s = shortName.substring(0, 3);
            else
                s = shortName;
        }
        else
        {
            s = "---";
        }

        return new ShortTypeImpl(typeId, s, code, description);
    }
    
    public static TypeDescriptor createApplicationType(int typeId, String name, String version)
    {
        return new ApplicationType(typeId, name, version);
    }
    
    public static TypeDescriptor createSimpleType(int typeId, String name, String code)
    {
        return new SimpleTypeImpl(typeId, name, code);
    }

    public static TypeDescriptor createTypeWithIds(int typeId, String table, String extTable, String[] colIds, String[] extIds, String[] extIdVals)
    {
        // colIds must not be null, because Arrays.asList on a null array throws. Each array is
        // copied into its own ArrayList, so later writes to the caller's array do not reach the
        // type.
        ArrayList<String> columnIds = new ArrayList(Arrays.asList(colIds));
        ArrayList<String> extensionIds = null;
        // Null extension arrays become empty lists rather than null.
        if (extIds == null)
        {
            extensionIds = new ArrayList<String>();
        }
        else
        {
            extensionIds = new ArrayList(Arrays.asList(extIds));
        }

        ArrayList<String> extensionIdValues = null;
        if (extIdVals == null)
        {
            extensionIdValues = new ArrayList<String>();
        }
        else
        {
            extensionIdValues = new ArrayList(Arrays.asList(extIdVals));
        }

        return new TypeWithIdsImpl(typeId, table, extTable, columnIds, extensionIds, extensionIdValues);
    }

    /**
     * Parses key=value pairs separated by ";". For example, "Table=A;ColId=1,2" gives table "A",
     * column ids ["1","2"], an empty extension table and empty extension lists. Unknown keys are
     * ignored, and a repeated key keeps its last value.
     */
    public static TypeDescriptor parseType(int typeId, String typeDetails)
    {
        String table = "", extTable = "";
        String[] colIds = new String[0], extIds = new String[0], extIdVals = new String[0];

        for (String par : typeDetails.split(";"))
        {
            // A value containing "=" is cut there, so "Table=a=b" gives "a". A known key with no
            // value, such as "Table=" or "Table", leaves no kv[1] and throws
            // ArrayIndexOutOfBoundsException.
            String[] kv = par.split("=");
            if (kv[0].equals("Table"))
            {
                table = kv[1];
            }
            else if (kv[0].equals("ExtTable"))
            {
                extTable = kv[1];
            }
            else if (kv[0].equals("ColId"))
            {
                colIds = kv[1].split(",");
            }
            else if (kv[0].equals("ExtId"))
            {
                extIds = kv[1].split(",");
            }
            else if (kv[0].equals("ExtIdVal"))
            {
                extIdVals = kv[1].split(",");
            }
        }

        return createTypeWithIds(typeId, table, extTable, colIds, extIds, extIdVals);
    }

    /**
     * Checks the kind before creating anything, then stamps the operation with DateUtils.now()
     * instead of a time supplied by the caller.
     */
    public static Operation createOperation(ProductRef2 ref, ProductRef2 operatorRef, TypeDescriptor applicationType, 
            TypeDescriptor moduleType, TypeDescriptor type, String details) throws MonitoringException
    {
        // Kind operacji powinien być ustawiony na `OperationType`. Jeśli nie, rzucamy wyjątek.
        if (type.getKind() != TypeKind.OperationType)
        {
            throw new MonitoringException(Messages.getBundle().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") + type.getKind().toString());
        }
        
        //utworz obiekt daty
        DatePeriod date = DateUtils.now();
        
        //zwroc nowy obiekt operacji
        return new OperationImpl(ref, operatorRef, applicationType, moduleType, type, date, details);
    }

    /**
     * Like createOperation, but also records the modified item reference and its table type; no
     * change list is supplied.
     */
    public static Operation createOperationWithParent(ProductRef2 ref, ProductRef2 operatorRef, TypeDescriptor applicationType,
        TypeDescriptor moduleType, ProductRef2 parentRef, TypeDescriptor tableType, TypeDescriptor type, String details) throws MonitoringException
    {
        // Kind operacji powinien być ustawiony na `OperationType`. Jeśli nie, rzucamy wyjątek.
        if (type.getKind() != TypeKind.OperationType)
        {
            throw new MonitoringException(Messages.getBundle().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") + type.getKind().toString());
        }

        //utworz obiekt daty
        DatePeriod date = DateUtils.now();
        
        //zwroc nowy obiekt operacji
        return new OperationImpl(ref, operatorRef, applicationType, moduleType, type, date, details, parentRef, tableType);
    }

    /**
     * Like createOperationWithParent, but also hands the caller's change list to the operation.
     */
    public static Operation createOperationWithChanges(ProductRef2 ref, ProductRef2 operatorRef,
        TypeDescriptor applicationType, TypeDescriptor moduleType, ProductRef2 parentRef, TypeDescriptor tableType,
        TypeDescriptor type, String details, ChangeList changeList) throws MonitoringException
    {
        // Kind operacji powinien być ustawiony na `OperationType`. Jeśli nie, rzucamy wyjątek.
        if (type.getKind() != TypeKind.OperationType)
        {
            throw new MonitoringException(Messages.getBundle().getString("TFactoryMonitoring.Przekazany_obiekt_rodzaju_operacji_jest_niewlasciwego_typu") + type.getKind().toString());
        }

        //utworz obiekt daty
        DatePeriod date = DateUtils.now();
        
        //zwroc nowy obiekt operacji
        return new OperationImpl(ref, operatorRef, applicationType, moduleType, type, date, details, changeList, parentRef, tableType);
    }

    /**
     * Rebuilds operations from rows, where every row of one operation carries the same
     * OperationId. The first row seen defines the operation's fields, and each later row can only
     * add one text or number change. The result follows HashMap order, not cursor order. Any
     * exception, such as a missing field or a null decimal, is wrapped in one MonitoringException,
     * so a single bad row loses the whole batch.
     */
    public static Operation[] convertRecords(RecordCursor recordCursor, IdentifierFactory resolver, TypeResolver typeResolver) throws MonitoringException
    {
        HashMap<Integer, Operation> opTable = new HashMap<Integer, Operation>();
        Operation tempOp = null;
        ChangeList tempList = null;

        try
        {
            while (recordCursor.hasNext())
            {
                DataRecord currentRecord = recordCursor.nextRecord();

                // The grouping key; intValue drops any fraction, so 5.7 groups with 5.
                int currentOpId = currentRecord.getDecimal("OperationId").intValue();

                if (opTable.containsKey(currentOpId))
                {
                    tempOp = opTable.get(currentOpId);
                    // The cast holds because only this method fills opTable, and always with
                    // OperationImpl.
                    tempList = ((OperationImpl) tempOp).getChangeList();

                    // Text wins when both value columns are present, and a row with neither adds
                    // nothing. The hasField checks let cursors without value columns pass.
                    if (currentRecord.hasField("ValBeforeTxt") && currentRecord.getString("ValBeforeTxt") != null)
                    {
                        tempList.addTextChange(currentRecord.getString("ValBeforeTxt"), currentRecord.getString("ValAfterTxt"), typeResolver.resolve(currentRecord.getDecimal("ValChangeTypeIdTxt").intValue()));
                    }
                    else if (currentRecord.hasField("ValBeforeNum") && currentRecord.getDecimal("ValBeforeNum") != null)
                    {
                        tempList.addNumberChange(AmountFactory.of(currentRecord.getDecimal("ValBeforeNum")), AmountFactory.of(currentRecord.getDecimal("ValAfterNum")), typeResolver.resolve(currentRecord.getDecimal("ValChangeTypeIdNum").intValue()));
                    }
                }
                else
                {
                    /* 
                     * Jesli pierwsza operacja nie ma ustawionego parenta (posid) to wcisnij referencje na nullową referencję do parenta, 
                     *jeśli jest to cokolwiek innego niż "-1", wciśnij odpowiednio tę wartość.
                     */
                    ProductRef2 refParent = (currentRecord.getDecimal("posid").equals(new java.math.BigDecimal(-1))) ? null : resolver.createIntIdentifier(currentRecord.getDecimal("posid").intValue());
                    // -1 means "none" for both posid and operatorid. BigDecimal.equals also
                    // compares scale, so a stored -1.00 does not match and becomes an identifier.
                    ProductRef2 refOperator = (currentRecord.getDecimal("operatorid").equals(new java.math.BigDecimal(-1))) ? null : resolver.createIntIdentifier(currentRecord.getDecimal("operatorid").intValue());

                    // resolve may return null; only the module type gets a fallback below.
                    TypeDescriptor applicationType = typeResolver.resolve(currentRecord.getDecimal("apptypeid").intValue());
                    TypeDescriptor moduleType = typeResolver.resolve(currentRecord.getDecimal("moduletypeid").intValue());
    
                    //brak typu modulu - uzyj modulu niezdefiniowanego
                    if (moduleType == null) {
                        moduleType = MonConstants.undefinedModule;
                    }
    
                    TypeDescriptor operationType = typeResolver.resolve(currentRecord.getDecimal("operationtypeid").intValue());
                    DatePeriod opTime = DateUtils.fromDate(currentRecord.getDate("operationtime"));
                    String addDesc = currentRecord.getString("additionaldesc");
                    String modItem = currentRecord.getString("moditemid");
    
                    ProductRef2 modItemRef = null;
                    TypeDescriptor modTableType = null;
                    ChangeList changes = null;
    
                    // Values on the first row are read only when moditemid is present and not
                    // "-1". Later rows of the same operation add their changes whatever their
                    // moditemid is.
                    if (modItem != null && !modItem.equals("-1"))
                    {
                        //w przeciwnym razie kontynuuj parsowanie ścieżki modyfikowanego obiektu.
                        modItemRef = parseParticipantPath(modItem, resolver);
                        // The table type is read only when there is a modified item; otherwise it
                        // stays null.
                        modTableType = typeResolver.resolve(currentRecord.getDecimal("modtabletypeid").intValue());
    
                        if (currentRecord.hasField("ValBeforeTxt") && currentRecord.getString("ValBeforeTxt") != null)
                        {
                            String valBefore = currentRecord.getString("ValBeforeTxt");
                            String valAfter = currentRecord.getString("ValAfterTxt");
                            int changeTypeId = currentRecord.getDecimal("ValChangeTypeIdTxt").intValue();
                            changes = new ChangeList();
                            changes.addTextChange(valBefore, valAfter, typeResolver.resolve(changeTypeId));
                        }
                        else if(currentRecord.hasField("ValBeforeNum") && currentRecord.getDecimal("ValBeforeNum") != null)
                        {
                            Amount valBefore = AmountFactory.of(currentRecord.getDecimal("ValBeforeNum"));
                            Amount valAfter = AmountFactory.of(currentRecord.getDecimal("ValAfterNum"));
                            int changeTypeId = currentRecord.getDecimal("ValChangeTypeIdNum").intValue();
                            changes = new ChangeList();
                            changes.addNumberChange(valBefore, valAfter, typeResolver.resolve(changeTypeId));
                        }
    
                    }
    
                    // An empty list is substituted so later rows can append through getChangeList.
                    // posid fills the first reference slot and the item path fills the parent
                    // slot, matching the argument order of createOperationWithChanges.
                    tempOp = new OperationImpl(refParent, refOperator, applicationType, moduleType, operationType, opTime, addDesc, (changes == null) ? new ChangeList() : changes, modItemRef, modTableType);
                    // The first row for an id is kept; later rows never replace it.
                    opTable.put(currentOpId, tempOp);
                }
            }
        }
        catch (Exception ex)
        {
            throw new MonitoringException(Messages.getBundle().getString("TFactoryMonitoring.Blad_podczas_konwersji_rekordu_na_tablice_zdarzen"), ex);
        }

        // Returns an empty array when the cursor has no rows.
        return opTable.values().toArray(new Operation[opTable.size()]);
    }

    /**
     * Splits on ":" and parses each part as an int, so "3:17:5" becomes [3, 17, 5] and null
     * becomes an empty array. An empty string splits to [""], and a non-numeric part such as "a"
     * also throws NumberFormatException.
     */
    public static ProductRef2 parseParticipantPath(String itemPath, IdentifierFactory resolver)
    {
        ProductRef2 parsedRef = null;

        if (itemPath != null)
        {
            String[] modItem = itemPath.split(":");
            int[] parsed = new int[modItem.length];
            for (int i = 0; i < modItem.length; i++)
            {
                parsed[i] = Integer.parseInt(modItem[i]);
            }

            parsedRef = resolver.createIntArrayIdentifier(parsed);
        }
        else
        {
            parsedRef = resolver.createIntArrayIdentifier(new int[0]);
        }

        return parsedRef;
    }
}
