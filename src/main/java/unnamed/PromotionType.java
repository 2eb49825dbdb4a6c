/*
 * Declares nine enum constants. Their names and declaration order fix what name() and ordinal()
 * return, so renaming or reordering them changes those values.
 */
package unnamed;

// Kinds of promotions the loyalty server can return.
public enum PromotionType {
    Progowy_wartosciowy, Wartosciowy_staly, Progowy_Ilosciowy, Ilosciowy_staly, Cross_sellingowe, Prawie_gratis,
    nr2_ZakupDoXProduktowZGrupy_CenaY_PowyzejCenaZ, nr3_ZakupPowyzejXPLN_RabatZProcNaKazdeKolejneYPLN,
    nr4_ZakupWGodzinach_ProduktowZGrupy_RabatXProc
}
