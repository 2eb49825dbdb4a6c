/*
 * Converts loyalty point rules between XML text kept in Konfig rows and DataMap/DataRecord
 * structures, and books awarded points into the database. loadRulesActive reads the rows of one
 * group, joins the chunks of each rule by the rule number in their names, and passes each joined
 * XML to buildRule, which dispatches on RuleCodeName to one of three parsers. toConfigEntries goes
 * the other way: it builds the XML with the matching writer and cuts it into 255-character rows
 * named Rule_index_chunk, in the group chosen by IsActive. applyRulePoints and updateReserve
 * insert point rows and add amounts to the first numeric slot of the semicolon-separated
 * Kontrahent.Rezerwa1 text, using parseFirstDecimal and fillEmptyDecimals. remapProducts and
 * remapAsorts rewrite ids inside a rule that is already loaded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

import pl.com.galnolix.pos72db.ParameterDao;

/**
 * Struktura XML dla obslugi regul punktowych.
 * Obsluga odczytu i zapisu regul punktowych (XML).
 * 
 */
public class PointsRules
{
	// ------------------------------------------------------------
	// public methods
	// ------------------------------------------------------------

	/**
	 * Narzedzie do naliczania punktow.
	 * Dla dokumentu <b>doc</b> i kontrahenta <b>contr</b> na podstawie parametrow <b>rec</b>
	 * naliczonych punktow (wyliczenia wykonane wczesniej) zapisywane sa punkty dla
	 * dokumentu <b>doc</b> oraz, jesli <b>par</b> jest rozne od -1, dla partii <b>par</b>.
	 * Suma punktow jest dodawana do rezerwy kontrahenta.
	 * @param db polaczenie z baza danych
	 * @param contr referencja do kontrahenta
	 * @param doc referencja do dokumentu
	 * @param par identyfikator partii lub -1
	 * @param rec rekord wstepnie wygenerowany
	 * @param noQueryMap odwzorowanie unikalnych identyfikatorow
	 * @param close true jesli nalezy zamknac polaczenie
	 * @return suma naliczonych punktow
	 * @throws DbException blad bazy danych
	 */
	public static Amount applyRulePoints( DbConnection3 db,
										  ProductRef2 contr,
										  ProductRef2 doc,
										  int par,
										  DataRecord rec,
										  IdentifierFactory noQueryMap,
										  boolean close ) throws DbException
	{
		// ------------------------------------------------------------
		// initialize
		// ------------------------------------------------------------
		
		Amount points = AmountFactory.ZERO;
		
		// Each detail yields one DokPunkty row: the rule id goes into Typ, the current time into
		// Kiedy and the detail's points into Kwota.
		String docQueryStr = "insert into DokPunkty (DokId, Typ, Kiedy, Kwota) "
							+"values (:dDokId, :dTyp, :dKiedy, :dKwota)";
		// The ParPunkty row mirrors the DokPunkty row, with the partia id in place of the document
		// id, and is written only when par is not -1.
		String parQueryStr= "insert into ParPunkty (ParId, Typ, Kiedy, Kwota) "
							+"values (:dParId, :dTyp, :dKiedy, :dKwota)";
		
		// ------------------------------------------------------------
		// apply
		// ------------------------------------------------------------
		
		try
		{
			// An empty PointsDetails list inserts nothing and leaves points at zero, but the
			// reserve is still rewritten below as its current first value plus zero.
			RecordList list = rec.getList("PointsDetails");
			for( int i=0; i<list.size(); ++i )
			{
				// fetch record details
				
				DataRecord el = (DataRecord)list.get(i);
				// The document id parameter is built for each detail, and the three per-detail
				// values are appended to it below.
				ArrayList params = NamedQueryParams.idParams("dDokId",doc,noQueryMap);
				
				// insert point information into DokPunkty
								
				Amount point = AmountFactory.parse( el.getString("PointsNumber") );
				// The running total is both the return value and the amount added to the reserve;
				// details of 10 and 2.5 points give 12.5.
				points = points.add(point);
				
				// A detail without RuleId is written with Typ -1; otherwise the stored identifier
				// is turned back into its integer through noQueryMap.
				int ruleId = el.hasField("RuleId") ? noQueryMap.getIntValue(el.getRef("RuleId")) : -1;
				
				params.add( NamedQueryParams.param("dTyp",ruleId));
				// The time is taken separately for each insert, so the DokPunkty and ParPunkty
				// rows of one detail can differ slightly in Kiedy.
				params.add( NamedQueryParams.param("dKiedy",DateUtils.now().format()));
				params.add( NamedQueryParams.param("dKwota",point));

				// A DbException here ends the loop, so later details and the reserve update are
				// skipped; the finally block still runs.
				NamedQueryParams.execute(db,docQueryStr,params,"",false);

				// insert information into ParPunkty if parent exists

				if( par!=-1 )
				{
					ArrayList pars = NamedQueryParams.newParams();

					pars.add( NamedQueryParams.param("dParId",par));
					pars.add( NamedQueryParams.param("dTyp",ruleId));
					pars.add( NamedQueryParams.param("dKiedy",DateUtils.now().format()));
					pars.add( NamedQueryParams.param("dKwota",point));

					NamedQueryParams.execute(db,parQueryStr,pars,"",false);
				}
			}
			
			// ------------------------------------------------------------
			// update reserve
			// ------------------------------------------------------------
			
			// fetch rezerwa information
			
			DataRecord res = NamedQueryParams.querySingle( db,
										  "select Rezerwa1 from Kontrahent where KontrId = :dKontrId",
										  NamedQueryParams.idParams("dKontrId",contr,noQueryMap),null,false );
		
			// if contractor found increase rezerwa by the points sum
			
			if( res!=null )
			{
				// Rezerwa1 is semicolon-separated text; only its first parsable number is treated
				// as the points reserve, and fillEmptyDecimals carries the other segments through.
				String oldValue = res.getString("Rezerwa1");
				// With Rezerwa1 "abc;40;7" and points 12.5, "abc" fails to parse, 40 is the first
				// number, and sum is 52.5.
				Amount sum = parseFirstDecimal(oldValue).add(points);

				// Continuing the example, "abc" is kept, "40" is replaced by 52.5 formatted with
				// pattern 0.0000, and ";7" stays at the end.
				String value = fillEmptyDecimals(oldValue,sum);
				
				// Zmiana is stamped by the database's getdate(), not by the application clock.
				String queryStr = "update Kontrahent set Rezerwa1 = :dRezerwa1, Zmiana = getdate() "
								+ "where KontrId = :dKontrId";
				ArrayList params = NamedQueryParams.idParams("dKontrId",contr,noQueryMap);
				params.add( NamedQueryParams.param("dRezerwa1",value));
				NamedQueryParams.execute(db,queryStr,params,"",false);					
			}
		}
		finally
		{
			// With close true the connection is closed after success and after failure alike; with
			// false the caller keeps it open and owns it.
			if( close==true )	db.close();			
		}
		
		// The sum of the details is returned even when no contractor row matched and no reserve
		// was changed.
		return points;
	}

	/**
	 * Aktualizacja rezerwy na kontrahenie.
	 * Dla kontrahenta modyfikowana jest pierwsza wartosc z rezerwy <b>Rezerwa1</b>:
	 * do pierwszej wartosci dodawana jest roznica przekazana jako wartosc <b>dif</b>.
	 * Jesli kontrahent nie zostanie znaleziony, rezerwa nie jest aktualizowana.
	 * @param db polacznie z baza
	 * @param contr identyfikator kontrahenta
	 * @param dif roznica do dodania
	 * @param close true jesli nalezy zamknac polacznie
	 * @return nowa wartosc rezerwy lub zero, jesli kontrahenta nie znaleziono
	 * @throws DbException blad bazy danych
	 */
	public static Amount updateReserve( DbConnection3 db,
										int contr,
										Amount dif,
										boolean close ) throws DbException
	{
		// ------------------------------------------------------------
		// update reserve
		// ------------------------------------------------------------
		
		Amount diff = AmountFactory.ZERO;
		// The same read-modify-write of the first Rezerwa1 slot as in applyRulePoints, but keyed
		// by a plain int id rather than an identifier mapped through IdentifierFactory.
		try
		{
			// fetch rezerwa information
			
			DataRecord res = NamedQueryParams.querySingle( db,
										  "select Rezerwa1 from Kontrahent where KontrId = :dKontrId",
										  NamedQueryParams.singleParams("dKontrId",contr),null,false );
		
			// if contractor found increase rezerwa by difference
			
			if( res!=null )
			{
				String oldValue = res.getString("Rezerwa1");
				// dif may be negative to lower the reserve: a first value of 30 and dif -5 give
				// 25, which is both stored and returned.
				Amount sum = parseFirstDecimal(oldValue).add(dif);
				diff = sum;

				String value = fillEmptyDecimals(oldValue,sum);
				
				String queryStr = "update Kontrahent set Rezerwa1 = :dRezerwa1, Zmiana = getdate() "
								+ "where KontrId = :dKontrId";
				ArrayList params = NamedQueryParams.singleParams("dKontrId",contr);
				params.add( NamedQueryParams.param("dRezerwa1",value));
				NamedQueryParams.execute(db,queryStr,params,"",false);
			}
		}
		finally
		{
			if( close==true )	db.close();			
		}

		return diff;
	}
	
	/**
	 * Wczytanie aktywnych regul.
	 * Metoda czyta reguly z tabeli Konfig.
	 * @param base polaczenie z baza danych
	 * @param mapper odwzorowanie id do cyklu dodawania
	 * @return tablica wczytanych regul
	 */
	public static DataRecord[] loadRules( DbConnection3 base, IdentifierFactory mapper ) throws Exception
	{
		// Reads only the LPS_RulesConfiguration group; deleted rules need loadRulesActive with
		// false.
		return loadRulesActive(base,mapper,true);
	}
	
	/**
	 * Wczytanie regul.
	 * Metoda czyta reguly z tabeli Konfig.
	 * @param base polaczenie z baza danych
	 * @param mapper odwzorowanie id do cyklu dodawania
	 * @param active true dla parametrow aktywnych false dla nie aktywnych
	 * @return tablica wczytanych regul
	 */
	public static DataRecord[] loadRulesActive( DbConnection3 base, IdentifierFactory mapper, boolean active ) throws Exception
	{
		// The group decides live or deleted rules (suffix _Del); toConfigEntries writes to the
		// same two groups according to IsActive.
		String query = "select ParNazwa, ParWartosc from Konfig "
						+ "where ParGrupa='LPS_RulesConfiguration' order by ParNazwa";		
		if( active==false )
			query = "select ParNazwa, ParWartosc from Konfig "
						+ "where ParGrupa='LPS_RulesConfiguration_Del' order by ParNazwa";
		
		RecordCursor cursor = null;
		try
		{
			cursor = NamedQueryParams.query( base,query,NamedQueryParams.newParams(),null,true);

			// allocate view to read parameters
			
			int index = -1;
			ArrayList rules = new ArrayList();
			ArrayList recs = new ArrayList();
			
			while( cursor.hasNext()==true )
			{
				DataRecord rec = cursor.nextRecord();
				// All rows are buffered first so that they can be sorted before their chunks are
				// joined.
				recs.add( new ParameterDao(rec) );
			}
			
			// sort parameters by Nazwa
			
			Collections.sort(recs, new EntryComparator());
			
			String value = "";
			// Consecutive rows with the same rule number are concatenated into one XML string, and
			// a change of number flushes the collected string. Sorted names Rule_1_0, Rule_1_1,
			// Rule_2_0 give two rules: value(1_0)+value(1_1) and value(2_0).
			for( int i=0; i<recs.size(); ++i )
			{
				ParameterDao new_ = (ParameterDao)recs.get(i);
				
				// A name that is not of the form Rule_n_m throws here, and the catch blocks below
				// turn that into a failure of the whole load.
				int no = parseRuleIndex(new_.getName());
				// index -1 marks the first row, whose value always opens the first group.
				if( no==index || index==-1 )
				{
					value += new_.getValue();
				}
				else
				{
					rules.add(value);
					value = new_.getValue();
				}
				index = no;
			}

			// The loop never flushes the last group, so it is added here; with no rows, value
			// stays empty and no rule is produced.
			if( value.length()>0 )
			{
				rules.add(value);
			}
			
			// construct map from string rules
			
			ArrayList reguly = new ArrayList();
			for( int i=0; i<rules.size(); ++i )
			{
				String str = (String)rules.get(i);
				// buildRule returns null for XML it cannot parse or an unknown RuleCodeName; such
				// rules are dropped, so the array can be shorter than the number of groups.
				DataMap rule = buildRule(base,str,mapper);
				if( rule!=null )
				{
					// IsActive is overwritten from the group that was read, whatever Active
					// element the parser found.
					if( active==true )
						rule.put("IsActive",1);
					else
						rule.put("IsActive",0);
					reguly.add(rule);
				}
					
			}
			

			// construct record list
			
			DataRecord[] arr = null;
			arr = new DataRecord[reguly.size()];
			for( int i=0; i<reguly.size(); ++i )
			{
				arr[i] = (DataRecord)reguly.get(i);
			}
					
			return arr;
		}
		catch( DbException e ) { throw new Exception("Błąd podczas odczytu reguł punktowych",e); }
		catch( RecordException e ) { throw new Exception("Błąd podczas odczytu reguł punktowych",e); }
		catch( Exception e ) { throw new Exception("Błąd podczas odczytu reguł punktowych",e); }
		finally
		{
			// The cursor is closed even when reading or parsing fails; it is null only if the
			// query call itself threw.
			if( cursor!=null )	cursor.close();
		}
	}

	/**
	 * Returns n from a name "Rule_n_m", matching "Rule" in any case: "Rule_12_3" yields 12, while
	 * "Rule_12" or "Rule_x_0" throw a bare Exception.
	 */
	private static int parseRuleIndex( String s ) throws Exception
	{
		// parse group name in the following format:
		// 'Rule' '_' rule_no '_' string_no
		
		String[] arr = s.split("[_]");
		
		// rule splitted correctly check header and if index can be parsed
		
		if( arr.length==3 && arr[0].equalsIgnoreCase("rule") )
		{
			try
			{
				// Only the rule number is parsed; the chunk number m is not checked.
				int no = Integer.parseInt(arr[1]);
				return no;
			}
			catch( NumberFormatException nfe )
			{ throw new Exception(); }
		}
		else
			throw new Exception();
	}
	
	// ------------------------------------------------------------
	// import helpers
	// ------------------------------------------------------------
	
	private static DataMap buildRule( DbConnection3 dc, String str, IdentifierFactory mapper ) 
	{
		// Parse errors and missing fields from the builders are caught below, printed and turned
		// into null, so one bad rule does not stop the others from loading.
		XmlBuilder xml = new XmlBuilder();
		XmlBuilder node = new XmlBuilder();		
		try 
		{
			xml.parse(str);
			// Without a RuleCodeName element, or with a name other than the three handled here,
			// the method falls through to null.
			if( xml.find("RuleCodeName",node)==true )
			{
				String type = node.getText();

				// Names match in any case; only the proportional builder gets the connection,
				// which it uses to look up assortment names.
				if( type.equalsIgnoreCase("LinearValue2Points")==true )
					return buildProportionalRule(dc,xml,mapper);
				else if( type.equalsIgnoreCase("ProductMix2Points")==true )
					return buildProductMixRule(xml,mapper);
				else if( type.equalsIgnoreCase("ProductGroup2Points")==true )
					return buildProductGroupRule(xml,mapper);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Builds a ProportionalValue map from LinearValue2Points XML. A missing required element
	 * throws an Exception whose "Brak pola" message names it; optional elements (dates, Active,
	 * Points, IsPackageValueExcluded, IsProgressiveCalculation, ExcludedAsort) fall back to absent
	 * or default values.
	 */
	private static DataMap buildProportionalRule( DbConnection3 dc, XmlBuilder xml, IdentifierFactory mapper ) throws Exception
	{
		XmlBuilder node = new XmlBuilder();
		DataMap rule = new DataMap();

		try
		{
			// ------------------------------------------------------------
			// start adding proportional rule
			// ------------------------------------------------------------

			rule.put("RuleType","ProportionalValue");

			if( xml.find("RuleName",node)==true )	rule.put("RuleName",node.getText());
			else
				throw new Exception("Brak pola RuleName");
			
			if( xml.find("RuleId",node)==true )		rule.put("RuleId",mapper.createIntIdentifier(Integer.parseInt(node.getText())));
			else
				throw new Exception("Brak pola RuleId");

			if( xml.find("CreateDate",node)==true )	rule.put("CreateDate",node.getText());
			if( xml.find("DeleteDate",node)==true )	rule.put("DeleteDate",node.getText());

			// An Active text other than true or false leaves IsActive unset here; loadRulesActive
			// overwrites it anyway.
			if( xml.find("Active",node)==true )
			{
				if( node.getText().equalsIgnoreCase("true")==true )	
					rule.put("IsActive",1);
				else if( node.getText().equalsIgnoreCase("false")==true )	
					rule.put("IsActive",0);
			}

			// The flag element is required, but MinReceiptValue is read only when the flag is "1";
			// any other flag leaves MinimalValue absent, which buildProportionalXml writes back as
			// flag 0.
			if( xml.find("IsMinValueDefined",node)==true )
			{
				if( node.getText().equalsIgnoreCase("1")==true )
				{
					if( xml.find("MinReceiptValue",node)==true )
						rule.put("MinimalValue",AmountFactory.parse(node.getText()).toBigDecimal());
					else
						throw new Exception("Brak pola MinReceiptValue");
				}
			}
			else
				throw new Exception("Brak pola IsMinValueDefined");

			if( xml.find("IsMaxValueDefined",node)==true )
			{
				if( node.getText().equalsIgnoreCase("1")==true )
				{
					if( xml.find("MaxReceiptValue",node)==true )
						rule.put("MaximalValue",AmountFactory.parse(node.getText()).toBigDecimal());
					else
						throw new Exception("Brak pola MaxReceiptValue");
				}
			}
			else
				throw new Exception("Brak pola IsMaxValueDefined");

			if( xml.find("PlnForPoint",node)==true )	rule.put("ValueForPoint",AmountFactory.parse(node.getText()).toBigDecimal());
			else
				throw new Exception("Brak pola PlnForPoint");
			
			// Points defaults to one when the element is missing.
			Amount points = AmountFactory.ONE;
			if( xml.find("Points",node)==true )	points = AmountFactory.parse(node.getText());
			rule.put("Points",points.toBigDecimal());
			
			// The XML code is shifted into RoundingMode as 0→1, 1→2, 2→3 and any other number→0;
			// buildProportionalXml applies the inverse, so a stored 2 is written back as 1.
			// Non-integer text throws NumberFormatException.
			if( xml.find("RoundupMethod",node)==true )
			{
				int n = Integer.parseInt(node.getText());
				if( n==0 )		rule.put("RoundingMode",1);
				else if( n==1 )	rule.put("RoundingMode",2);
				else if( n==2 )	rule.put("RoundingMode",3);
				else			rule.put("RoundingMode",0);
			}
			else
				throw new Exception("Brak pola RoundupMethod");

			// Only the text "1" sets the flag; a missing element or any other text gives false.
			boolean dopack = false;
			if( xml.find("IsPackageValueExcluded",node)==true ) 
			{
				if( node.getText().equalsIgnoreCase("1")==true )	dopack = true;
				else												dopack = false;				
			}
			rule.put("IsPackageValueExcluded",dopack);

			// progressive
			
			boolean progressive = false;
			if( xml.find("IsProgressiveCalculation",node)==true )
			{
				if( node.getText().equalsIgnoreCase("1")==true )	progressive = true;
				else												progressive = false;				
			}
			// ConstNumPts becomes PointsOffset only for progressive rules; without PointsOffset
			// the writer emits IsProgressiveCalculation 0.
			if( progressive==true )
			{
				if( xml.find("ConstNumPts",node)==true )
					rule.put("PointsOffset",AmountFactory.parse(node.getText()).toBigDecimal());
				else
					throw new Exception("Brak pola ConstNumPts");				
			}
						
			// ------------------------------------------------------------
			// process excluded
			// ------------------------------------------------------------
			
			DataList excluded = new DataList(ValueType.STRUCT);
			if( xml.find("ExcludedAsort",node)==true )
			{
				String str = node.getText();
				// ExcludedAsort holds comma-separated integer assortment ids, so "5,7" gives two
				// entries.
				String[] arr = str.split("[,]");
				
				// The length check is needed because splitting an empty string yields one empty
				// element, which Integer.parseInt would reject.
				if( str.length()>0 )
				{
					for( int i=0; i<arr.length; ++i )
					{
						DataMap map = new DataMap();
						// Each id is looked up so that the entry carries the assortment name; an
						// id with no match gets an empty name.
						Assortment as = Assortment.find(dc,Integer.parseInt(arr[i]),false);
						map.put("Param1",mapper.createIntIdentifier(Integer.parseInt(arr[i])));
						if( as!=null )		map.put("AsortNazwa",as.getName());
						else				map.put("AsortNazwa","");
						
						excluded.add(map);
					}
				}
			}
			rule.put("ExcludedAsort",excluded);
		}
		catch( NumberFormatException e )
		{
			// Both handlers wrap the cause under its own message, so buildRule sees a plain
			// Exception either way.
			throw new Exception(e.getMessage(),e);
		}
		catch( Exception e )
		{
			throw new Exception(e.getMessage(),e);
		}
		
		return rule;
	}
	
	/**
	 * Builds a ProductMix map; its header fields match readRuleHeader except for RuleType, and the
	 * products come from elements Item_0, Item_1, ... under the root.
	 */
	private static DataMap buildProductMixRule( XmlBuilder xml, IdentifierFactory mapper ) throws Exception
	{
		XmlBuilder node = new XmlBuilder();
		DataMap rule = new DataMap();
		
		try
		{
			// ------------------------------------------------------------
			// build definition
			// ------------------------------------------------------------

			rule.put("RuleType","ProductMix");
			
			if( xml.find("RuleName",node)==true )	rule.put("RuleName",node.getText());
			else
				throw new Exception("Brak pola RuleName");
			
			if( xml.find("RuleId",node)==true )		rule.put("RuleId",mapper.createIntIdentifier(Integer.parseInt(node.getText())));
			else
				throw new Exception("Brak pola RuleId");

			if( xml.find("CreateDate",node)==true )	rule.put("CreateDate",node.getText());
			if( xml.find("DeleteDate",node)==true )	rule.put("DeleteDate",node.getText());

			if( xml.find("Active",node)==true )
			{
				if( node.getText().equalsIgnoreCase("true")==true )	
					rule.put("IsActive",1);
				else if( node.getText().equalsIgnoreCase("false")==true )	
					rule.put("IsActive",0);
			}

			// The start and stop flags are required; each date element is read only when its flag
			// is "1", in either format that parseDate accepts.
			if( xml.find("IsStartDateDefined",node)==true )
			{
				if( node.getText().equalsIgnoreCase("1")==true )
				{
					if( xml.find("StartDate",node)==true )
						rule.put("StartDate",parseDate(node.getText()).toDate());
					else
						throw new Exception("Brak pola StartDate");
				}
			}
			else
				throw new Exception("Brak pola IsStartDateDefined");

			if( xml.find("IsStopDateDefined",node)==true )
			{
				if( node.getText().equalsIgnoreCase("1")==true )
				{
					if( xml.find("StopDate",node)==true )
						rule.put("EndDate",parseDate(node.getText()).toDate());
					else
						throw new Exception("Brak pola StopDate");
				}
			}
			else
				throw new Exception("Brak pola IsStopDateDefined");

			if( xml.find("PointsForMix",node)==true )	rule.put("PointsNumber",AmountFactory.parse(node.getText()).toBigDecimal());
			else
				throw new Exception("Brak pola PointsForMix");

			// ------------------------------------------------------------
			// add items one by one
			// ------------------------------------------------------------
			
			DataList items = new DataList(ValueType.STRUCT);
			
			// Items are scanned by consecutive index from 0, and the scan stops at the first
			// missing Item_i, so with Item_0 and Item_2 only Item_0 is read.
			int i = 0;
			while( true )
			{
				DataMap item = new DataMap();
				
				if( xml.find("Item_"+i,node)==false )
					break;				
				
				// parse item description
				
				String inner = node.toXml();
				// The found Item_i node is serialised and parsed again so that the nested Item
				// element can be searched on its own; an Item_i without an inner Item is skipped,
				// but the index still advances.
				XmlBuilder ib = new XmlBuilder();
				ib.parse(inner);
				
				if( ib.find("Item",node)==true )
				{
					XmlBuilder t = new XmlBuilder();			
					
					// Id and Quant are required for each item; Name and Price are optional, and a
					// missing one leaves its key absent.
					if( node.find("Id",t)==true )	item.put("ProductId",mapper.createIntIdentifier(Integer.parseInt(t.getText())));
					else
						throw new Exception("Brak pola Id");
					
					if( node.find("Quant",t)==true )	item.put("Quantity",AmountFactory.parse(t.getText()).toBigDecimal());
					else
						throw new Exception("Brak pola Quant");

					if( node.find("Name",t)==true )		item.put("Name",t.getText());
					if( node.find("Price",t)==true )	item.put("SellPrice",AmountFactory.parse(t.getText()).toBigDecimal());
					
					items.add(item);
				}
				i++;				
			}
			rule.put("ProductMix",items);
		}
		catch( NumberFormatException e )
		{
			throw new Exception(e.getMessage(),e);
		}
		catch( Exception e )
		{
			throw new Exception(e.getMessage(),e);
		}
		
		return rule;
	}
	
	/**
	 * Uses the same item scan as buildProductMixRule, but readRuleHeader and readProductItem do
	 * the parsing, and the list is stored under ProductGroup.
	 */
	private static DataMap buildProductGroupRule( XmlBuilder xml, IdentifierFactory mapper ) throws Exception
	{
		try
		{
			// ------------------------------------------------------------
			// start building groups
			// ------------------------------------------------------------
			
			DataMap rule = readRuleHeader(xml,mapper);
			
			XmlBuilder node = new XmlBuilder();

			DataList items = new DataList(ValueType.STRUCT);
			
			int i = 0;
			while( true )
			{
				if( xml.find("Item_"+i,node)==false )
					break;				
				
				// parse item description
				
				String inner = node.toXml();
				XmlBuilder ib = new XmlBuilder();
				ib.parse(inner);
				
				if( ib.find("Item",node)==true )
				{
					items.add(readProductItem(mapper, node));
				}
				i++;								
			}
			rule.put("ProductGroup",items);
			return rule;
		}
		catch( NumberFormatException e )
		{
			throw new Exception(e.getMessage(),e);
		}
		catch( Exception e )
		{
			throw new Exception(e.getMessage(),e);
		}
	}
	
	/**
	 * Reads the fields shared by mix and group rules: RuleName and RuleId are required, the dates
	 * and Active are optional, and the start/stop flags and PointsForMix are required,
	 * PointsForMix becoming PointsNumber.
	 */
	private static DataMap readRuleHeader( XmlBuilder xml, IdentifierFactory mapper ) throws Exception
	{
		XmlBuilder node = new XmlBuilder();
		DataMap rule = new DataMap();

		// ------------------------------------------------------------
		// build definition
		// ------------------------------------------------------------

		rule.put("RuleType","ProductGroup");

		if( xml.find("RuleName",node)==true )	rule.put("RuleName",node.getText());
		else
			throw new Exception("Brak pola RuleName");
		
		if( xml.find("RuleId",node)==true )		rule.put("RuleId",mapper.createIntIdentifier(Integer.parseInt(node.getText())));
		else
			throw new Exception("Brak pola RuleId");

		if( xml.find("CreateDate",node)==true )	rule.put("CreateDate",node.getText());
		if( xml.find("DeleteDate",node)==true )	rule.put("DeleteDate",node.getText());

		if( xml.find("Active",node)==true )
		{
			if( node.getText().equalsIgnoreCase("true")==true )	
				rule.put("IsActive",1);
			else if( node.getText().equalsIgnoreCase("false")==true )	
				rule.put("IsActive",0);
		}

		if( xml.find("IsStartDateDefined",node)==true )
		{
			if( node.getText().equalsIgnoreCase("1")==true )
			{
				if( xml.find("StartDate",node)==true )
					rule.put("StartDate",parseDate(node.getText()).toDate());
				else
					throw new Exception("Brak pola StartDate");
			}
		}
		else
			throw new Exception("Brak pola IsStartDateDefined");

		if( xml.find("IsStopDateDefined",node)==true )
		{
			if( node.getText().equalsIgnoreCase("1")==true )
			{
				if( xml.find("StopDate",node)==true )
					rule.put("EndDate",parseDate(node.getText()).toDate());
				else
					throw new Exception("Brak pola StopDate");
			}
		}
		else
			throw new Exception("Brak pola IsStopDateDefined");

		if( xml.find("PointsForMix",node)==true )	rule.put("PointsNumber",AmountFactory.parse(node.getText()).toBigDecimal());
		else
			throw new Exception("Brak pola PointsForMix");

		return rule;
	}
	
	/**
	 * Id becomes a ProductId identifier through mapper and Quant becomes a decimal Quantity; Name
	 * and SellPrice are set only when present.
	 */
	private static DataMap readProductItem( IdentifierFactory mapper, XmlBuilder xml ) throws Exception
	{
		DataMap item = new DataMap();
		XmlBuilder t = new XmlBuilder();			
		
		if( xml.find("Id",t)==true )	item.put("ProductId",mapper.createIntIdentifier(Integer.parseInt(t.getText())));
		else
			throw new Exception("Brak pola Id");
		
		if( xml.find("Quant",t)==true )	item.put("Quantity",AmountFactory.parse(t.getText()).toBigDecimal());
		else
			throw new Exception("Brak pola Quant");

		if( xml.find("Name",t)==true )	item.put("Name",t.getText());
		if( xml.find("Price",t)==true )	item.put("SellPrice",AmountFactory.parse(t.getText()).toBigDecimal());
		return item;
	}
	
	/**
	 * Writes the inverse of readProductItem; a missing Name becomes "Towar o id: " plus the id,
	 * and a missing SellPrice is written as Price 0.00, so after a round trip both are always
	 * present.
	 */
	private static XmlBuilder writeProductItem( IdentifierFactory mapper, DataRecord rec )
	{
		XmlBuilder item = new XmlBuilder();
		item.openElement("Item");

		// The id text is computed once and used both for the fallback name and for the Id element.
		String n = ""+mapper.createIntIdentifier(rec.getInteger("ProductId"));
		
		if( rec.has("Name")==true )		writeField(rec,item,"Name",rec.getString("Name"));
		else							writeField(rec,item,"Name","Towar o id: "+n);
		
		writeField(rec,item,"Id",n);
		writeField(rec,item,"Quant",formatValue(rec,"Quantity"));
		if( rec.has("SellPrice")==true )	writeField(rec,item,"Price",formatValue(rec,"SellPrice"));
		else								writeField(rec,item,"Price","0.00");
				
		return item;
	}
	
	/**
	 * No default applies here, so callers check has() first for optional fields such as
	 * MinimalValue, MaximalValue, PointsOffset and SellPrice.
	 */
	private static String formatValue( DataRecord rec, String field )
	{
		Amount amount = AmountFactory.parse( rec.getString(field) );
		return amount.format(2);		
	}
	
	// ------------------------------------------------------------
	// export helpers
	// ------------------------------------------------------------
	
	/**
	 * Konstruuje XmlBuilder dla struktury DataRecord, ktora zawiera pelny opis grupy
	 * produktow ProductGroup2Points.
	 * @return konstruktor XmlBuilder dla grupy produktow
	 */
	private static XmlBuilder buildProductGroupXml( IdentifierFactory mapper, DataRecord rec )
	{
		// RuleCodeName comes first, then the shared header and the Item_i list, as in
		// buildProductMixXml.
		XmlBuilder root = new XmlBuilder();
		root.openElement("RuleDefinition");
				
		writeField(rec,root,"RuleCodeName","ProductGroup2Points");						
		writeRuleHeader(mapper,rec,root);
		
		RecordList list = rec.getList("ProductGroup");
		writeItems(mapper,list,root);
						
		return root;
	}
	
	/**
	 * Odwzorowuje numery produktow we wszystkich listach, ktore sa zawarte w regule:
	 * - lista [ProductGroup], [ProductMix] odpowiednio do RuleType.
	 * @param rule definicja reguly
	 * @param mapper mapowanie lokalnych numerow produktow
	 * @param mapList mapowanie produktow
	 * @return regula <b>rule</b>
	 */
	public static DataRecord remapProducts( DataRecord rule, IdentifierFactory mapper, ProductIdMap mapList )
	{
		// ------------------------------------------------------------
		// remap proportional
		// ------------------------------------------------------------
		
		if( rule.getString("RuleType").equalsIgnoreCase("ProportionalValue")==true )
		{
			// Proportional rules hold no product lists, so nothing is remapped.
			return rule;
		}
		
		// ------------------------------------------------------------
		// remap product mix
		// ------------------------------------------------------------
		
		else if( rule.getString("RuleType").equalsIgnoreCase("ProductMix")==true )
		{
			RecordList list = rule.getList("ProductMix");
			for( int i=0; i<list.size(); ++i )
			{
				DataMap map = RecordUtils.toMap( (DataRecord)list.get(i) );
				
				// An id for which mapList.map returns -1 keeps its local value; any other id is
				// replaced by an identifier created for the mapped id.
				int lId = mapper.getIntValue(map.getRef("ProductId"));
				
				int npId = mapList.map(lId);
				if( npId!=-1 )
				{
					map.put("ProductId",mapper.createIntIdentifier(npId));
				}
			}
		}
		
		// ------------------------------------------------------------
		// remap product group
		// ------------------------------------------------------------
		
		else
		{
			// Any RuleType other than ProportionalValue and ProductMix is treated as a product
			// group rule.
			RecordList list = rule.getList("ProductGroup");
			for( int i=0; i<list.size(); ++i )
			{
				DataMap map = RecordUtils.toMap( (DataRecord)list.get(i) );
				
				int lId = mapper.getIntValue(map.getRef("ProductId"));
				
				int npId = mapList.map(lId);
				if( npId!=-1 )
				{
					map.put("ProductId",mapper.createIntIdentifier(npId));
				}
			}
		}		
		
		return rule;
	}
	
	/**
	 * Odwzorowuje numery asortymentow we wszystkich listach:
	 * - [ExcludedAsort]
	 * @param rule definicja reguly
	 * @param mapper mapowanie lokalnych numerow asortymentow
	 * @param mapList mapowanie asortymentow
	 * @return regula <b>rule</b>
	 */
	public static DataRecord remapAsorts( DataRecord rule, IdentifierFactory mapper, AsortIdMap mapList )
	{		
		// ------------------------------------------------------------
		// remap proportional
		// ------------------------------------------------------------
		
		if( rule.getString("RuleType").equalsIgnoreCase("ProportionalValue")==true )
		{
			// Only proportional rules carry ExcludedAsort; other rule types pass through
			// untouched.
			RecordList list = rule.getList("ExcludedAsort");
			for( int i=0; i<list.size(); ++i )
			{
				// fetch excluded map on the first level
				
				DataMap map = RecordUtils.toMap( (DataRecord)list.get(i) );
				
				// map local id or find by name
				
				int lId = mapper.getIntValue(map.getRef("Param1"));
				String name = map.getString("AsortNazwa");
				
				// The id is looked up first and the stored AsortNazwa second, so an unknown id
				// with a known name still maps; if both give -1, Param1 stays as it was.
				int npId = mapList.map(lId);
				if( npId==-1 )
					npId = mapList.map(name);
				
				// store mapped id
				
				if( npId!=-1 )
				{
					map.put("Param1",mapper.createIntIdentifier(npId));
				}
			}
		}
		
		return rule;
	}
	
	/**
	 * Tworzy wpis z licznikiem regul dla <b>counter</b>.
	 * @param counter liczba regul
	 * @return wygenerowany wpis konfiguracji
	 */
	public static ParameterDao createCounterEntry( int counter )
	{
		ParameterDao rec = new ParameterDao();
		rec.setGroup("LPS_RulesCount");
		rec.setName("Counter");
		
		// A counter of 3 gives a value containing <RuleCount>3</RuleCount>; the text is built by
		// concatenation, not through XmlBuilder.
		String str = "<SysLoyalCounter><RuleCount>" + Integer.toString(counter) + "</RuleCount></SysLoyalCounter>";
		rec.setValue(str);
		return rec;
	}
	
	/**
	 * Metoda zwraca liste parametrow, umozliwiajacych pelny opis reguly.
	 * @param rec definicja reguly
	 * @param index numer reguly
	 * @param mapper odwzorowanie identyfikatorow
	 * @return lista wpisow konfiguracji
	 * @throws Exception
	 */
	public static ArrayList<ParameterDao> toConfigEntries( DataRecord rec, int index, IdentifierFactory mapper ) throws Exception
	{
		// The inverse of loadRulesActive for one rule: joining the returned rows in order gives
		// back the complete XML.
		ArrayList<ParameterDao> result = new ArrayList<ParameterDao>();
		
		try
		{
			XmlBuilder root = new XmlBuilder();
			
			// Any RuleType other than the two named here is written as ProductGroup2Points.
			if( rec.getString("RuleType").equalsIgnoreCase("ProportionalValue")==true )
				root = buildProportionalXml(mapper,rec);		
			else if( rec.getString("RuleType").equalsIgnoreCase("ProductMix")==true )
				root = buildProductMixXml(mapper,rec);
			else
				root = buildProductGroupXml(mapper,rec);
	
			// ------------------------------------------------------------
			// add create / delete date
			// ------------------------------------------------------------
			
			if( rec.has("CreateDate")==true )
				writeField(rec,root,"CreateDate",rec.getString("CreateDate"));
			// The dates are written only when present in the record, after the type-specific
			// elements.
			if( rec.has("DeleteDate")==true )
				writeField(rec,root,"DeleteDate",rec.getString("DeleteDate"));

			// ------------------------------------------------------------
			// process splitting and building entries
			// ------------------------------------------------------------
			
			boolean active = rec.getInteger("IsActive")==1 ? true : false;
			
			// The whole XML is serialised once and then cut: 600 characters with index 4 give
			// Rule_4_0 (characters 0–254), Rule_4_1 (255–509) and Rule_4_2 (the last 90).
			String str = root.toXml();
			
			int cyc = 0;
			while( str.length()>0 )
			{
				// Every chunk but the last is exactly 255 characters; a text of exactly 255 takes
				// the else branch and becomes a single row.
				if( str.length()>255 )
				{
					ParameterDao item = new ParameterDao();
					if( active==true )	item.setGroup("LPS_RulesConfiguration");
					else				item.setGroup("LPS_RulesConfiguration_Del");
				
					// Chunk numbers start at 0 for each rule; the rule index must be unique within
					// a group, or loadRulesActive merges the two rules.
					item.setName("Rule_"+Integer.toString(index)+"_"+Integer.toString(cyc));
					item.setValue(str.substring(0,255));
					result.add(item);
					str = str.substring(255);
				}
				else
				{
					ParameterDao item = new ParameterDao();
					if( active==true )	item.setGroup("LPS_RulesConfiguration");
					else				item.setGroup("LPS_RulesConfiguration_Del");
					item.setName("Rule_"+Integer.toString(index)+"_"+Integer.toString(cyc));
					item.setValue(str);
					result.add(item);
					str = "";
				}
				cyc++;
			}			
		}
		catch( Throwable e )
		{
			// Any error, runtime ones included, is rethrown as a checked Exception that carries
			// the cause.
			throw new Exception(e.getMessage(),e);
		}
		
		return result;
	}
	
	/**
	 * Writes the LinearValue2Points form that buildProportionalRule reads back, plus fixed
	 * elements (IsMaxPtsDefined 0, MaxPts 0, IsPointsForMotherCard 0) that the reader does not
	 * store.
	 */
	private static XmlBuilder buildProportionalXml( IdentifierFactory mapper, DataRecord rec )
	{
		// ------------------------------------------------------------
		// initialize
		// ------------------------------------------------------------
		
		XmlBuilder root = new XmlBuilder();
		root.openElement("RuleDefinition");
		
		// standard rule definition
		
		writeField(rec,root,"RuleCodeName","LinearValue2Points");
		writeField(rec,root,"RuleName",rec.getString("RuleName"));
		writeField(rec,root,"RuleId",""+mapper.createIntIdentifier(rec.getInteger("RuleId")));
		writeDefaults(rec,root);
		
		// add other info		
		
		writeField(rec,root,"PlnForPoint",formatValue(rec,"ValueForPoint"));
		writeField(rec,root,"Points",formatValue(rec,"Points"));
		
		// An absent bound is written as flag 0 with value 0.00; the reader ignores that value
		// because it reads the value only when the flag is "1".
		if( rec.has("MinimalValue")==true )
		{
			writeField(rec,root,"IsMinValueDefined","1");
			writeField(rec,root,"MinReceiptValue",formatValue(rec,"MinimalValue"));
		}
		else
		{
			writeField(rec,root,"IsMinValueDefined","0");
			writeField(rec,root,"MinReceiptValue","0.00");
		}

		if( rec.has("MaximalValue")==true )
		{
			writeField(rec,root,"IsMaxValueDefined","1");
			writeField(rec,root,"MaxReceiptValue",formatValue(rec,"MaximalValue"));
		}
		else
		{
			writeField(rec,root,"IsMaxValueDefined","0");
			writeField(rec,root,"MaxReceiptValue","0.00");
		}
		
		// The inverse of the mapping in buildProportionalRule: 0→3, 1→0, 2→1, 3→2. Any other mode
		// writes no RoundupMethod element, and buildProportionalRule then rejects the XML with
		// "Brak pola RoundupMethod".
		Integer rounding = rec.getInteger("RoundingMode");
		if( rounding==0 )		writeField(rec,root,"RoundupMethod","3");
		else if( rounding==1 )	writeField(rec,root,"RoundupMethod","0");
		else if( rounding==2 )	writeField(rec,root,"RoundupMethod","1");
		else if( rounding==3 )	writeField(rec,root,"RoundupMethod","2");
		
		// PointsOffset is written as MinPts, and also as ConstNumPts with IsProgressiveCalculation
		// set to 1; without it both are written as 0.
		if( rec.has("PointsOffset")==true )
		{
			writeField(rec,root,"IsMinPtsDefined","1");
			writeField(rec,root,"MinPts",formatValue(rec,"PointsOffset"));
		}
		else
		{
			writeField(rec,root,"IsMinPtsDefined","0");
			writeField(rec,root,"MinPts","0.00");
		}
		
		// max number undefined
		
		writeField(rec,root,"IsMaxPtsDefined","0");
		writeField(rec,root,"MaxPts","0");
		
		// package 
		
		writeField(rec,root,"IsPackageValueExcluded",""+(rec.getBoolean("IsPackageValueExcluded")==true ? 1 : 0));
		
		// progressive
		
		if( rec.has("PointsOffset")==true )
		{
			writeField(rec,root,"IsProgressiveCalculation","1");
			writeField(rec,root,"ConstNumPts",formatValue(rec,"PointsOffset"));
		}
		else
		{
			writeField(rec,root,"IsProgressiveCalculation","0");
			writeField(rec,root,"ConstNumPts","0");
		}

		writeActive(rec,root);
		writeField(rec,root,"IsPointsForMotherCard","0");
		
		// The ids are joined with commas and no spaces, so Param1 values 5 and 7 give "5,7"; an
		// empty list gives an empty element, which the reader skips.
		RecordList list = rec.getList("ExcludedAsort");
		String str = "";
		for( int i=0; i<list.size(); ++i )
		{
			DataRecord rc = ((DataRecord)list.get(i));
			int n = mapper.getIntValue(rc.getRef("Param1"));
			if( str.length()>0 )	str += ",";
			str += Integer.toString(n);
		}
		writeField(rec,root,"ExcludedAsort",str);
		
		// ------------------------------------------------------------
		// return root
		// ------------------------------------------------------------
		
		return root;
	}

	/**
	 * Only IsActive 1 is written as "true"; any other value becomes "false".
	 */
	private static void writeActive( DataRecord rec, XmlBuilder root )
	{
		Integer n = rec.getInteger("IsActive");
		String active = (n==1) ? "true" : "false";
		writeField(rec,root,"Active",active);		
	}
	
	/**
	 * Each item is wrapped in Item_i, where i is its list position, so the numbering has no gaps
	 * and the reader's scan from Item_0 sees every item.
	 */
	private static void writeItems( IdentifierFactory mapper, RecordList list, XmlBuilder root )
	{
		for( int i=0; i<list.size(); ++i )
		{
			DataRecord rec = (DataRecord)list.get(i);
			XmlBuilder item = writeProductItem(mapper,rec);
			
			XmlBuilder xml = new XmlBuilder();
			xml.openElement("Item_"+i);
			xml.append(item);		
			root.append(xml);
		}		
	}
	
	private static XmlBuilder buildProductMixXml( IdentifierFactory mapper, DataRecord rec )
	{
		// ------------------------------------------------------------
		// initialize
		// ------------------------------------------------------------
		
		XmlBuilder root = new XmlBuilder();
		root.openElement("RuleDefinition");
		
		// standard
		
		writeField(rec,root,"RuleCodeName","ProductMix2Points");						
		writeRuleHeader(mapper,rec,root);
						
		RecordList list = rec.getList("ProductMix");
		writeItems(mapper,list,root);
						
		return root;
	}	
	
	/**
	 * Writes the shared header in the order RuleName, RuleId, Exclusive, Priority, PointsForMix,
	 * dates, Active, IsPointsForMotherCard; the dates use dd.MM.yyyy, which parseDate splits at
	 * the dots.
	 */
	private static void writeRuleHeader( IdentifierFactory mapper, DataRecord rec, XmlBuilder root )
	{
		writeField(rec,root,"RuleName",rec.getString("RuleName"));
		writeField(rec,root,"RuleId",""+mapper.createIntIdentifier(rec.getInteger("RuleId")));
		writeDefaults(rec,root);
		
		// points mix
		
		writeField(rec,root,"PointsForMix",formatValue(rec,"PointsNumber"));
		
		// A missing date is written as flag 0 with an empty element, which readRuleHeader skips.
		if( rec.has("StartDate")==true )
		{
			writeField(rec,root,"IsStartDateDefined","1");
			writeField(rec,root,"StartDate",DateUtils.fromDate(rec.getDate("StartDate")).format("dd.MM.yyyy"));
		}
		else
		{
			writeField(rec,root,"IsStartDateDefined","0");
			writeField(rec,root,"StartDate","");
		}

		if( rec.has("EndDate")==true )
		{
			writeField(rec,root,"IsStopDateDefined","1");
			writeField(rec,root,"StopDate",DateUtils.fromDate(rec.getDate("EndDate")).format("dd.MM.yyyy"));
		}
		else
		{
			writeField(rec,root,"IsStopDateDefined","0");
			writeField(rec,root,"StopDate","");
		}
		
		writeActive(rec,root);
		writeField(rec,root,"IsPointsForMotherCard","0");		
	}

	/**
	 * Exclusive and Priority are always written as 0, and none of the readers here stores them.
	 */
	private static void writeDefaults( DataRecord rec, XmlBuilder root )
	{
		writeField(rec,root,"Exclusive","0");
		writeField(rec,root,"Priority","0");		
	}
	
	/**
	 * Appends to root one child element named field, with value as its text.
	 */
	private static void writeField( DataRecord rec, XmlBuilder root, String field, String value )
	{
		XmlBuilder node = new XmlBuilder();
		node.openElement(field);
		node.setText(value);
		root.append(node);
	}

	/**
	 * Metoda konstruuje obiekt DatePeriod na podstawie string s. Przyjmowane
	 * formaty:
	 * - dd.mm.yyyy
	 * - yyyymmdd
	 */
	private static DatePeriod parseDate( String s ) throws DateException
	{
		// match 01.01.2010
		
		String[] arr = s.split("[.]");
		// Three dot-separated parts are taken as day, month and year in that order and passed to
		// DateUtils.of as year, month, day; a part that is not a number throws
		// NumberFormatException.
		if( arr.length==3 )
		{
			int day = Integer.parseInt(arr[0]);
			int month = Integer.parseInt(arr[1]);
			int year = Integer.parseInt(arr[2]);
			
			return DateUtils.of(year,month,day);
		}
		
		// else
		
		String year = s.substring(0,4);
		String month = s.substring(4,6);
		String day = s.substring(6,8);
		
		return DateUtils.of(Integer.parseInt(year),Integer.parseInt(month),Integer.parseInt(day));
	}
	
	/**
	 * Metoda zwraca wartosc pierwszej poprawnej liczby w tekscie rozdzielonym srednikami
	 * lub zero, jesli takiej nie ma.
	 */
	public static Amount parseFirstDecimal( String string )
	{
		// "abc;;12.5;3" yields 12.5: the empty segment is skipped and "abc" fails to parse. An
		// empty text, or one with no parsable segment, yields zero.
		String[] arr = string.split("[;]");
		for( int i=0; i<arr.length; ++i )
		{
			if( arr[i].length()>0 )
			{
				try
				{
					Amount value = AmountFactory.parse(arr[i]);
					return value;					
				}
				catch( NumberFormatException e )
				{ 
				}
			}
		}
		return AmountFactory.ZERO;
	}
	
	/**
	 * Zwraca formatowany tekst na podstawie <b>string</b> i <b>numerek</b>. Algorytm
	 * odczytuje liste wartosci rozdzielonych srednikami i zastepuje pierwsza pusta
	 * lub liczbowa pozycje wartoscia numerek. Jesli takiej pozycji nie ma,
	 * numerek zostanie dodany jako ostatni.
	 * @return formatowany rezultat
	 */
	public static String fillEmptyDecimals( String string, Amount numerek )
	{
		// repl records whether an existing slot was replaced; if none was, the value is appended
		// as a new last segment. String.split drops trailing empty segments, so "5;;" comes back
		// as only the replaced value, without the trailing semicolons.
		boolean repl = false;
		
		// parse decimals into internal table
		
		String[] arr = string.split("[;]");
		
		// replace first empty positon or number
		
		for( int i=0; i<arr.length; ++i )
		{
			// An empty segment counts as a free slot as soon as the scan reaches it, so "abc;;7"
			// with 2 becomes "abc;", then 2 formatted with pattern 0.0000, then ";7".
			if( arr[i].length()==0 )
			{
				repl = true;
				arr[i] = numerek.format("0.0000");
				break;
			}
			
			try
			{
				AmountFactory.parse(arr[i]);
				repl = true;
				arr[i] = numerek.format("0.0000");
				break;
			}
			catch( NumberFormatException e )
			{
				continue;
			}
		}
		
		// no number was added
		
		if( repl==false )
		{
			// "abc;def" has no empty or numeric segment, so the result is "abc;def;" followed by
			// the formatted value.
			String[] nArr = new String[arr.length+1];
			for( int i=0; i<arr.length; ++i ) nArr[i] = arr[i];
			nArr[arr.length] = numerek.format("0.0000");
			arr = nArr;
		}
		
		// scatter with semicolon
		
		String result = "";
		for( int i=0; i<arr.length; ++i )
		{
			if( i>0 )	result += ";";
			result += arr[i];
		}
		return result;
	}
}
