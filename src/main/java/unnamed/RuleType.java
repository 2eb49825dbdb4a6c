/*
 * Twelve constants, one per kind of promotion rule; their ordinals and the order of values()
 * follow the declaration order below.
 */
package unnamed;

// Kind of promotion rule; the stored codes are mapped by RuleBase.
public enum RuleType {
    Regula_KomunikatDlaKasjera, Regula_KomunikatDlaKlienta, Regula_KuponKwotowyEmisja,
    Regula_KuponKwotowyRealizacja, Regula_KuponProcentowyEmisja, Regula_KuponProcentowyRealizacja,
    Regula_RabatOdIlosciTow, Regula_RabatOdWartosciPar, Regula_SprzedazLimitowanaNaSklep,
    Regula_FiskalneWydaniePrezentu, Regula_MPlatform_PromosztukaZProduktem,
    Regula_MPlatform_Promo_MIX
}
