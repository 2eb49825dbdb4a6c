/*
 * A FieldMapper that reads KasaId and Numer as integers into the fields kasaid and numer, using a
 * new identifier factory.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// Registers: KasaId and its number (Numer).
class KasaNumberMapper extends FieldMapper {

    KasaNumberMapper() {
        super(null, "kasaid=KasaId:N", "numer=Numer:N");
    }
}
