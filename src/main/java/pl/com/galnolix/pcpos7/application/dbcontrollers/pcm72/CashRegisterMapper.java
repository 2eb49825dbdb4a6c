/*
 * Configures FieldMapper with eight output=column:code pairs, with record field names on the left
 * and Kasa columns on the right.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// Registers (Kasa) as printer records.
class CashRegisterMapper extends FieldMapper {

    CashRegisterMapper(IdentifierFactory ids) {
        super(ids, "PrinterId=KasaID:I", "StockId=MagID:I", "Number=Numer:N", "Name=Nazwa:S", "Kind=Rodzaj:N",
                "Type=Typ:S", "IsDeleted=Aktywny:X", "StationName=Stanowisko:S");
    }
}
