/*
 * Maps a single field through FieldMapper with no identifier factory; the controller argument is
 * not kept.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

// Loyalty points of a customer card (Kontrahent.Rezerwa1 holds them as text).
class CardPointsLookup extends FieldMapper {

    CardPointsLookup(PcmDbController controller) {
        super(null, "Points=Rezerwa1:P");
    }
}
