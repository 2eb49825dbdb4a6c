/*
 * Turns each Receipt query row into a fixed 19-value record for the pending-receipt list, running
 * more lookups per row on the connection it was given. describeColumns names and types the 19
 * output slots, and mapRow must fill its array in the same index order. Description texts (types
 * 10, 25, 0 and, for type 33 documents, 101–104) and customer data are read for each row. Database
 * errors from these reads are printed and leave the slot at its default, so the row is still
 * produced.
 */
package unnamed;

class ReceiptRowMapper implements QueryOptions {
	/**
	 * Translator used to build the DocId and customer identifiers.
	 */
	private IdentifierFactory rgbt;
	/**
	 * Connection used for the per-row description and customer lookups.
	 */
	private DbConnection3 dbcp;
	
	ReceiptRowMapper (IdentifierFactory rgbt,DbConnection3 dbcp) {
		this.rgbt = rgbt;
		this.dbcp = dbcp;
	}

	@Override
	public ColumnMap describeColumns(ColumnMap struct) {
		ColumnMap sct = RecordUtils.newColumnMap();
		sct.put( "DocId", new ColumnDef(0, ValueType.IDENTIFIER) );
		sct.put( "Date", new ColumnDef(1, ValueType.DATE) );
		sct.put( "Description", new ColumnDef(2, ValueType.STRING) );
		sct.put( "Type", new ColumnDef(3, ValueType.STRING) );
		sct.put( "SenderName", new ColumnDef(4, ValueType.STRING) );
		sct.put( "Number", new ColumnDef(5, ValueType.STRING) );
		sct.put( "UpdatedByPcm", new ColumnDef(6, ValueType.INTEGER) );
		sct.put( "LastUpdate", new ColumnDef(7, ValueType.DATE) );
		sct.put( "Comment", new ColumnDef(8, ValueType.STRING) );
		sct.put( "ShopNumber", new ColumnDef(9, ValueType.INTEGER) );
		sct.put( "Status", new ColumnDef(10, ValueType.INTEGER) );
		sct.put( "ExternalDocNumber", new ColumnDef(11, ValueType.STRING) );
		sct.put( "TotalRetailBrutto", new ColumnDef(12, ValueType.BIGDECIMAL) );
		sct.put( "TotalRetailNetto", new ColumnDef(13, ValueType.BIGDECIMAL) );
		sct.put( "OperatorName", new ColumnDef(14, ValueType.STRING) );
		sct.put( "Text1", new ColumnDef(15, ValueType.STRING) );
		sct.put( "Text2", new ColumnDef(16, ValueType.STRING) );
		sct.put( "Text3", new ColumnDef(17, ValueType.STRING) );
		sct.put( "Text4", new ColumnDef(18, ValueType.STRING) );
		
		return sct;
	}

	@Override
	public Object[] mapRow(ColumnMap struct, Object[] data) {
		
		Object[] obj = new Object[19];
		
		// ReceiptId and PosId must be non-null in every row; both are parsed from their text and
		// combined in (PosId, ReceiptId) order, the same pair the update methods decode.
		Integer rid	= AmountFactory.parse ( data[ struct.get("ReceiptId").getIndex() ].toString()).toInteger() ;
		Integer pid	= AmountFactory.parse ( data[ struct.get("PosId").getIndex() ].toString()).toInteger() ;
		
		ProductRef2 doc = rgbt.createIntArrayIdentifier(pid.intValue(), rid.intValue()) ;
		
		obj[0]=doc;
		
		obj[1]= data[ struct.get("OperationDate").getIndex() ];
		
		String nazwa_docu="";
		try {
			nazwa_docu= pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(dbcp, doc, 10, rgbt, false);
		} catch (DbException e) {
			e.printStackTrace();
		}
		obj[2] =nazwa_docu;
				
		obj[3] = "" + data[struct.get("Type").getIndex()];
		
		String customerName="";
		
		// Only SenderName uses the customer's Name; the same customer is read again below to get
		// ShopNumber.
		if(data[struct.get("CustomerId").getIndex()]!=null) {
			try {

				DataRecord customer = pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById( rgbt.createIntIdentifier(AmountFactory.parse ( data[ struct.get("CustomerId").getIndex() ].toString()).toInteger().intValue()), dbcp, rgbt, false, false);
				customerName=customer.getString("Name");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		obj[4]= customerName;
		
		Object DocNr="";
		if(data[struct.get("DocNr").getIndex()] != null) DocNr= data[struct.get("DocNr").getIndex()];
		
		obj[5]=DocNr;
		
		String bookingStrStatus="";
		try {
			bookingStrStatus= pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(dbcp, doc, 25, rgbt, false);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		// Description type 25 holds a booking status text; "0", "1" and "2" map to those numbers
		// and any other text becomes 0.
		if (bookingStrStatus.equals("0")) obj[6]=0;
		else {
			if (bookingStrStatus.equals("1")) obj[6]=1;
			else {
				if (bookingStrStatus.equals("2")) obj[6]=2;
				else {
					obj[6]=0;
				}
			}
		}		
		obj[7]=data[struct.get("LastUpdate").getIndex()];
		
		String wiadomosc_systemowa="";
		try {
			wiadomosc_systemowa= pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptionText(dbcp, doc, 0, rgbt, false);
		} catch (DbException e) {
			e.printStackTrace();
		}
		obj[8]=wiadomosc_systemowa;
		
		int pcmId=0;
		// ShopNumber stays 0 when the row has no customer or the customer has no ShopNumber.
		if (struct.get("CustomerId")!=null) {
			if (data[struct.get("CustomerId").getIndex()]!=null) {
				ProductRef2 customerRef = rgbt.createIntIdentifier(RecordUtils.toInt(data[struct.get("CustomerId").getIndex()]));
				try {
					DataRecord customer = pl.com.galnolix.pos72db.CustomerDataExchange.readCustomerById(customerRef, dbcp, rgbt, false,false);
					if (customer.has( "ShopNumber") && customer.getInteger( "ShopNumber") != null ) {
						pcmId= customer.getInteger("ShopNumber");
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		}
		obj[9]=pcmId;
		
		// Status, ExternalDocNumber, the totals and FamilyName are checked in the column map
		// before use and default to 0, "", BigDecimal zero and "" when absent or null.
		Integer status=0;
		if (struct.get("Status")!=null &&  data[struct.get("Status").getIndex()]!=null ) 
			status=AmountFactory.parse(""+data[struct.get("Status").getIndex()]).intValue();

		obj[10]= status;
		
		Object ExternalDocNumber="";
		if (struct.get("ExternalDocNumber")!=null && data[struct.get("ExternalDocNumber").getIndex()]!=null ) 
			ExternalDocNumber=data[struct.get("ExternalDocNumber").getIndex()];
		obj[11]=ExternalDocNumber;
		
		Object TotalBrutto=AmountFactory.ZERO.toBigDecimal();
		if (struct.get("TotalBrutto")!=null &&  data[struct.get("TotalBrutto").getIndex()]!=null ) 
			TotalBrutto=AmountFactory.parse(""+data[struct.get("TotalBrutto").getIndex()]).toBigDecimal();
		obj[12]=TotalBrutto;
		
		Object TotalNetto=AmountFactory.ZERO.toBigDecimal();
		if (struct.get("TotalNetto")!=null &&  data[struct.get("TotalNetto").getIndex()]!=null ) 
			TotalNetto=AmountFactory.parse(""+data[struct.get("TotalNetto").getIndex()]).toBigDecimal();
		obj[13]=TotalNetto;
		
		Object operatorName ="";
		if (struct.get("FamilyName")!=null &&  data[struct.get("FamilyName").getIndex()]!=null ) 
			operatorName=data[struct.get("FamilyName").getIndex()];
		obj[14]=operatorName;
		
		
		// The four text slots stay empty unless the document type is 33.
		obj[15] ="";
		obj[16] ="";
		obj[17] ="";
		obj[18] ="";
		
		// dokumenty typu 33 maja dodatkowe opisy w kolumnach Text1-Text4
		if(AmountFactory.parse(data[struct.get("Type").getIndex()].toString()).intValue() == 33) {
			try {
				RecordList descrictions = pl.com.galnolix.pos72db.DbLibDocument.readReceiptDescriptions(dbcp, doc, rgbt, false);
				for (int x=0;x<descrictions.size();x++) {
					DataRecord description = (DataRecord)descrictions.get(x);
					String descriptionText=description.getString( "Description" );
					// Unlisted description types are ignored, and when two descriptions share a
					// type the later one overwrites the earlier.
					switch(description.getInteger("Type")) {
					
					// Text up to the payment-term marker is kept, trimmed, stripped of its label,
					// and loses its last character: "Forma płatności: przelew, Termin płatności:
					// 14 dni" becomes "przelew". Without the marker the text is stored as it is;
					// Math.max keeps an empty remainder from going negative.
					case 101:
						if (descriptionText.indexOf("Termin płatności")>=0) {
							descriptionText = descriptionText.substring(0 , descriptionText.indexOf( "Termin płatności" ));
							descriptionText = descriptionText.trim();
							descriptionText = descriptionText.replaceFirst( "Forma płatności:", "" );
							descriptionText = descriptionText.trim();
							descriptionText = descriptionText.substring(0 , Math.max(0, descriptionText.length()-1));
						}
						obj[15] =descriptionText;
						break;
						
					// Removes the leading label and the spaces around it; 104 below does the same
					// with its own label.
					case 102:
						descriptionText = descriptionText.replaceFirst( "Dokument realizujący:", "" );
						descriptionText = descriptionText.trim();
						obj[16] =descriptionText;
						break;
					
					case 103:
						obj[17]=descriptionText;
						break;
						
					case 104:
						descriptionText = descriptionText.replaceFirst( "Data wystawienia zamówienia:", "" );
						descriptionText = descriptionText.trim();
						obj[18]=descriptionText;
						break;
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		
		return obj;
	}

}
