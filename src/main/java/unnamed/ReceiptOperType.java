package unnamed;

/**
 * Receipt operations. Declaration order is not the order of ReceiptOperationTables, so ordinal()
 * is no index into those tables. Each constant has one entry in operationTypes, with its key at
 * the same index in operationNames, and a new constant needs an entry in both arrays at the same
 * position. Reordering constants changes ordinal() and the order of values().
 */
public enum ReceiptOperType
{
    RcptOperType_ItemQuantity,                             //Zmiana ilości
    RcptOperType_ItemPrice,                                //Zmiana ceny
    RcptOperType_ItemDeleteSelected,                       //Usunięcie wybranej pozycji
    RcptOperType_ItemDiscountPerc,                         //Rabat procentowy
    RcptOperType_ReceiptSave,                              //Zakończenie sprzedaży
    RcptOperType_ReceiptCancel,                            //Anulowanie paragonu
    RcptOperType_ReceiptDiscountPerc,                      //Rabat globalny na wybrane pozycje (procentowo)
    RcptOperType_PriceCheck,                               //Sprawdzenie ceny
    /**
     * Its table key is CustomerCheck, not LoyaltyCheck.
     */
    RcptOperType_LoyaltyCheck,                             //Sprawdzenie stanu na karcie lojalnościowej
    RcptOperType_ReadWeight,                               //Pobranie wagi z wagi
    RcptOperType_ItemDeleteLast,                           //Usunięcie ostatniej pozycji
    RcptOperType_ItemDeleteByBarcode,                      //Wpisz numer artykułu do usunięcia z paragonu
    RcptOperType_OpenDrawer,                               //Otwarcie szuflady
    RcptOperType_PaperFeed,                                //Wysuw papieru
    RcptOperType_AddCustomer,
    RcptOperType_SetLoyaltyCouponCode,                     //Wpisz kod promocyjny karty lojalnościowej
    RcptOperType_SetLoyaltyCouponCodes,                    //Wpisz kody promocyjne karty lojalnościowej
    RcptOperType_ShowLastReceipt,
    RcptOperType_CardSale,                                 //Sprzedaż kartą
    RcptOperType_CardRefund,                               //Zwrot kartą
    RcptOperType_PackageReturn,                            //Odesłanie opakowania
    RcptOperType_PackageReturnPerm,                        //Zwrot opakowania
    RcptOperType_BillbirdBill,
    /**
     * This name differs from its table key BillbirdRemoveAllBills, so the key must be resolved
     * through the table, not by name.
     */
    RcptOperType_BillbirdlRemoveAllBills,
    RcptOperType_BillbirdRemoveSelectedBill,
    RcptOperType_BillShowInfoSelectedBill,
    RcptOperType_PrintLabels,                              //Drukuj etykietki
    RcptOperType_DrawerStatus,                             //Raport stanu pieniędzy w szufladzie
    RcptOperType_Inventory,                                //Wybierz magazyn
    RcptOperType_ImportInventory,                          //Import plików magazynowych
    RcptOperType_ReceiptRefund,
    RcptOperType_Invoice,                                  //Faktura
    RcptOperType_RePrintInvoice,                           //Ponowny wydruk faktury
    RcptOperType_RePrintRefund,                            //Ponowny wydruk zwrotu
    RcptOperType_ReceiptDiscountValue,                     //Rabat globalny na wybrane pozycje
    RcptOperType_KitchenPrinter,                           //Wysyłka danych do kuchni i barmana
    RcptOperType_SetPriceLevel,                            //Zmiana poziomu ceny
    RcptOperType_PetrolPrices,
    RcptOperType_PetrolExternalReleaseSave,
    RcptOperType_ReceiptExternalReleaseSave,               //Tryb magazynowania bez fiskalizacji WZ
    RcptOperType_RePrintRefundInvoice,                     //Ponowny wydruk faktury do zwrotu
    RcptOperType_RefundInvoice,                            //Faktura do zwrotu
    RcptOperType_ReceiptRozchodWewnetrznySave,             //Rozchód wewnętrzny
    RcptOperType_ReceiptFreeze,                            //Zamrożenie rachunku
    RcptOperType_PrintLabelsForce,                         //Drukuj etykietki
    RcptOperType_ModeWydaniePrezentu,                      //Tryb wydanie prezentu
    RcptOperType_ModePrzyjecieZuzOpak,                     //Tryb Zwrot opakowań
    RcptOperType_LoyaltyTransactionsList,                  //Historia transakcji
    RcptOperType_ZlecenieTransportu,                       //Zlecenie transportu
    RcptOperType_ItemValue,                                //Zmiana wartości pozycji
    RcptOperType_StandardExternalReleaseSave,              //Tryb magazynowania bez fiskalizacji WZ
    RcptOperType_LoyaltySrvPcflota,                        //Integracja z PCFlota
    RcptOperType_LoyaltySrvUta,
    RcptOperType_LoyaltySrvDkv,
    RcptOperType_RePrintWZ,                                //Ponowny wydruk dokumentu WZ
    RcptOperType_PetrolDocumentSS,                         //Dokument SS
    RcptOperType_MultiReceiptInvoice,                      //Faktura do wielu paragonów
    RcptOperType_AirlineTicket,                            //Bilet lotniczy
    RcptOperType_PrintItemsInfo,
    RcptOperType_PreliminaryBill,                          //Rachunek
    RcptOperType_KitchenComment,                           //Komentarz do wysyłki do kuchni
    RcptOperType_ReceiptSplit,                             //Rozdziel rachunek
    RcptOperType_PrintLabelsByReceiptItem,                 //Drukuj etykietki (dla pozycji (wskazanych) na paragonie)
    RcptOperType_AssignReceiptsToOtherCashier,             //Przypisz rachunki do innego kasjera
    RcptOperType_GastroComments,                           //Wybierz komentarz
    RcptOperType_GastroSet,                                //Wybierz zestaw
    RcptOperType_ChangePaymentMethodForAnyReceipt,         //Zmiana płatności
    RcptOperType_SetLoyaltyDiscountCouponCodes,            //Wybierz rabat
    RcptOperType_DisableDiscountRules,                     //Wyłącz autonaliczające rabaty
    RcptOperType_AddCustomerFromList,                      //Dodaj klient
    RcptOperType_PcLoyaltyCoupon,                          //Kupon z PC Loyalty
    RcptOperType_CustomerNip,                              //Dodaj nip
    RcptOperType_TransactionHistory,                       //Historia transakcji
    /**
     * Its table key is DispenserHistory.
     */
    RcptOperType_DispenserTransactions,                    //Transakcje z dystrybutora
    RcptOperType_ExtOperator,                              //Operator dodatkowy
    RcptOperType_ImportExternalOrder,                      //Import zamówienia zewnętrznego
    RcptOperType_ModeWydaniePrezentuFiskalnego,            //Tryb wydanie prezentu fiskalnego
    RcptOperType_ClearCustomer,                            //Wyczyść klient
    RcptOperType_PrintCustomerData,                        //Drukuj dane klienta
    RcptOperType_KitchenItemOrder,                         //Kolejność wysyłki do kuchni
    /**
     * Declared after KitchenItemOrder, but listed directly after KitchenComment in the tables.
     */
    RcptOperType_KitchenCommentToPosition,                 //Komentarz do pozycji do wysyłki do kuchni
    RcptOperType_ItemMarkupPerc,                           //Narzut procentowy
    RcptOperType_ReceiptMarkupPerc,                        //Narzut procentowy globalny na wybrane pozycje
    RcptOperType_ReceiptMarkupValue,                       //Narzut wartościowy globalny na wybrane pozycje
    RcptOperType_RePrintPayInPayOut,                       //Ponowny wydruk wpłaty/wypłaty
    RcptOperType_AddCardByPcLoyalty,                       //Dodanie karty lojalnościowej z PCLoyality
    RcptOperType_ZamrozJakoBon,                            //Zamrożenie paragonu jako bon
    RcptOperType_InvoiceVAT,                               //Faktura VAT
    RcptOperType_InvoiceVATSave,                           //Zapisanie pozycji jako faktura VAT
    RcptOperType_InvoiceVATReprint,                        //Ponowny wydruk faktury VAT
    RcptOperType_ReceiptDiscountFromPcLoyaltyPoints,       //Rabat paragonowy (kwotowy)
    RcptOperType_ReceiptRoomSave,                          //Zapisz do pokoju
    RcptOperType_LockSession,                              //Blokada sesji
    RcptOperType_ProfitCardAddCard,                        //Dodanie karty ProfitCard
    RcptOperType_ProfitCardCheckAwards,                    //Sprawdzanie nagród karty Profitcard
    /**
     * This constant and PCLAddCustomerByPhoneNo, MPlatformRuleList, PCLoyaltyRuleList and
     * ReadWeightReceipt get their table keys from toString(). Renaming any of them changes the
     * stored key.
     */
    RcptOperType_ProfitCardAddCustomerByPhoneNo,           //Profitcard add customer by phone
    /**
     * Listed before ProfitCardAddCustomerByPhoneNo in the tables, though declared after it.
     */
    RcptOperType_PCLAddCustomerByPhoneNo,                  //PC Loyalty add customer by phone
    RcptOperType_ReceiptDeliverySave,                      //Paragon na dostawę
    RcptOperType_ReceiptAddDeliveryDriver,                 //Dodanie kierowcy
    RcptOperType_MPlatformRuleList,                        //Lista reguł operacyjnych
    RcptOperType_PCLoyaltyRuleList,                        //Lista reguł operacyjnych PC-Loyalty
    RcptOperType_ReadWeightReceipt,
    RcptOperType_ShowLots,                                 //Pokaż partie
    RcptOperType_DocumentList,                             //Document list
    RcptOperType_ItemAddByBarcode,                         //Dodaj pozycję na podstawie wprowadzonego tekstu
    RcptOperType_SCOServiceButtons,                        //Menu przycisków usługowych SCO
    RcptOperType_ShiftClose,                               //Zamknięcie zmiany
    RcptOperType_FiscalDaily,                              //Raport dobowy fiskalny
    RcptOperType_TurnOffWorkModeSelfService,               //Tryb samoobsługowy - wyłącz
    RcptOperType_ReceiptComment,                           //Komentarz na paragonie
    RcptOperType_PagerNumber,                              //Numer pagera
    /**
     * One of two constants without the RcptOperType_ prefix. Its table key is the full name
     * SpecBtn_ExitProgram.
     */
    SpecBtn_ExitProgram,                                   //Wyjscie z programu
    RcptOperType_Fiskaltrust_PrintLastReceipt,             //Fiskaltrust - wydruk ostatniego paragonu
    RcptOperType_Fiskaltrust_PrintLastInvoice,             //Fiskaltrust - wydruk ostatniej faktury
    /**
     * Also without the prefix. The key SpecBtn_Delivery appears in both operationNames and
     * menuKeys.
     */
    SpecBtn_Delivery,                                      //Dostawa na telefon
    RcptOperType_PcLoyaltyGenerateCoupon                   // Wygeneruj kod kuponu
}
