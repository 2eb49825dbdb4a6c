/*
 * Maps session and change-log rows to named values through FieldMapper pairs, each pairing an
 * output name with its source column.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import unnamed.IdentifierFactory;

// Sessions (Sesja) and their change-log rows (Zmiana).
class SessionMapper extends FieldMapper {

    SessionMapper(IdentifierFactory ids) {
        super(ids, "SessionId=SesjaID:I", "OperatorId=Uzid:I", "StationName=Stanowisko:S", "Type=TypAplikacji:N",
                "Version=Wersja:S", "Time=Czas:T", "Action=Akcja:N", "Table=Tabela:N", "Text=Tekst:S", "StoreId=SklepID:N",
                "TabId=TabId:I", "SessionKey=KSesjaId:S");
    }
}
