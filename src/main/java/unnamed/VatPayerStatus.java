/*
 * Three constants, used as they are named, with no values attached.
 */
package unnamed;

// A party's status in the register of VAT payers.
public enum VatPayerStatus {
    ZarejestrowanyJakoCzynny, ZarejestrowanyJakoZwolniony, Niezarejestrowany
}
