/*
 * Maps a related-document row to eight fields: six numeric or date values copied from columns of
 * the same name, and two optional strings, ReleatedDocNumber and ReleatedExternalId.
 * describeColumns and mapRow share the same positions, and the two optional strings are never null
 * in the output.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ColumnMap;
import unnamed.QueryOptions;
import unnamed.RecordUtils;
import unnamed.ValueType;
import unnamed.ColumnDef;

class RelatedDocumentMapper implements QueryOptions {

	@Override
	public ColumnMap describeColumns(ColumnMap columns) {
		ColumnMap result = RecordUtils.newColumnMap();

		result.put("RelatedSystemNumber", new ColumnDef(0, ValueType.INTEGER));
		result.put("RelatedPosNumber", new ColumnDef(1, ValueType.INTEGER));
		result.put("RelatedType", new ColumnDef(2, ValueType.INTEGER));
		result.put("RelatedDateTime", new ColumnDef(3, ValueType.DATE));
		result.put("RelatedPosId", new ColumnDef(4, ValueType.INTEGER));
		result.put("RelatedDocType", new ColumnDef(5, ValueType.INTEGER));
		result.put("ReleatedDocNumber", new ColumnDef(6, ValueType.STRING));
		result.put("ReleatedExternalId", new ColumnDef(7, ValueType.STRING));
		

		return result;
	}

	@Override
	public Object[] mapRow(ColumnMap columns, Object[] values) {
		Object[] result = new Object[8];

		// Numeric columns go through RecordUtils.toInt; the date is copied as read.
		result[0] = RecordUtils.toInt(values[columns.get("RelatedSystemNumber").getIndex()]);
		result[1] = RecordUtils.toInt(values[columns.get("RelatedPosNumber").getIndex()]);
		result[2] = RecordUtils.toInt(values[columns.get("RelatedType").getIndex()]);
		result[3] = values[columns.get("RelatedDateTime").getIndex()];
		result[4] = RecordUtils.toInt(values[columns.get("RelatedPosId").getIndex()]);
		result[5] = RecordUtils.toInt(values[columns.get("RelatedDocType").getIndex()]);
		
		// The column may be absent from the result set; a missing column and a null value both
		// yield an empty string, so callers need no null check.
		if (columns.get("ReleatedDocNumber")!=null) {
			if (values[columns.get("ReleatedDocNumber").getIndex()]==null) {
				result[6]="";
			} else {
				result[6] = values[columns.get("ReleatedDocNumber").getIndex()];	
			}
			
		} else {
			result[6]="";
		}
		
		// The external id follows the same rule.
		if (columns.get("ReleatedExternalId")!=null) {
			if (values[columns.get("ReleatedExternalId").getIndex()]==null) {
				result[7]="";
			} else {
				result[7] = values[columns.get("ReleatedExternalId").getIndex()];	
			}
			
		} else {
			result[7]="";
		}
		return result;
	}

}
