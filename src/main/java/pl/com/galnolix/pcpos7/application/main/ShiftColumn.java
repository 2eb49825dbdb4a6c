/*
 * Lists the totals columns of the cashier-shift monitor as enum constants, named as they stand.
 * Their declaration order fixes ordinal() and values(), so adding or moving a constant changes
 * both for any code that relies on them.
 */
package pl.com.galnolix.pcpos7.application.main;

/**
 * Columns of the cashier-shift monitor, one per shift total.
 */
public enum ShiftColumn {
    Stan_Kasetki, Wplaty, Wyplaty, Odbiory_Czesciowe, Utarg_stan_kasetki_wplaty_wyplaty, Przychod_gotowka_wplaty,
    Rozchod_wyplaty_za_opakowania, Wartosc_anulowanych_paragonow, Ilosc_anulowanych_paragonow,
    Wartosc_zwroconych_opakowan, Wartosc_sprzedanych_opakowan, Wartosc_rabatow, Wartosc_stornowanych_pozycji,
    Ilosc_stornowanych_pozycji, Ilosc_paragonow, Wartosc_sprzedanych_prepaid, Ilosc_sprzedanych_prepaid,
    Wartosc_wplat_za_rachunki, Ilosc_wplat_za_rachunki, Ilosc_otwartych_rachunkow, Wartosc_otwartych_rachunkow,
    Ilosc_faktur_VAT, Wartosc_faktur_VAT, Wartosc_faktur_VAT_gotowka, Wartosc_faktur_VAT_karta,
    Wartosc_faktur_VAT_przelewy
}
