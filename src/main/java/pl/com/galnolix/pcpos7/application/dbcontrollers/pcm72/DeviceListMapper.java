/*
 * Hands FieldMapper the id factory and five fixed specs, each written as name=column:letter, for
 * warehouse rows.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// Warehouses (stock places) of the device list.
class DeviceListMapper extends FieldMapper {

    DeviceListMapper(IdentifierFactory ids) {
        super(ids, "StockId=MagId:I", "Name=Nazwa:S", "Code=Kod:S", "Number=Numer:N", "IsDeleted=Aktywny:X");
    }
}
