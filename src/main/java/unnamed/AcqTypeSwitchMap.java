/*
 * Maps each PromotionType constant's ordinal to a fixed case number from 1 to 9, so code that
 * switches on a PromotionType can branch on a stable int. The array is sized to the enum's full
 * constant count and is filled once in the static initializer, and any slot not assigned keeps 0.
 */
package unnamed;

class AcqTypeSwitchMap {
    /**
     * Indexed by ordinal(); an entry of 0 means no case number was assigned to that constant.
     */
    static final int[] $SwitchMap$unnamed$PromotionType = new int[PromotionType.values().length];

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one constant leaves only that
        // slot at 0 and the rest are still filled.
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.Progowy_wartosciowy.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.Wartosciowy_staly.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.Progowy_Ilosciowy.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.Ilosciowy_staly.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.Cross_sellingowe.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.Prawie_gratis.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.nr2_ZakupDoXProduktowZGrupy_CenaY_PowyzejCenaZ.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.nr3_ZakupPowyzejXPLN_RabatZProcNaKazdeKolejneYPLN.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$unnamed$PromotionType[PromotionType.nr4_ZakupWGodzinach_ProduktowZGrupy_RabatXProc.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
    }
}
