/*
 * A FieldMapper built from the single spec CustomerId=KontrId:I, with no owner.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// The customer of a document (DokKontr.KontrId).
class CustomerIdMapper extends FieldMapper {

    CustomerIdMapper() {
        super(null, "CustomerId=KontrId:I");
    }
}
