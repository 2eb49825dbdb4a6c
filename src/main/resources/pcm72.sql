-- pcm72 back-office database (used by pcm72, paramconfig and the points rules): the tables and
-- columns that the code's SQL names. Runs on H2 in MODE=MSSQLServer through h2bridge.BridgeDriver;
-- loaded by unnamed.SchemaLoader.

CREATE TABLE Asort (
    AsId INT IDENTITY,
    HurtRabat DECIMAL(19,4),
    Marza DECIMAL(19,4),
    Nazwa VARCHAR(255),
    NocNarzut DECIMAL(19,4),
    OpcjaMarzy INT,
    OpcjaNarzutu INT,
    OpcjaRabatu INT
);

CREATE TABLE Dok (
    DokId INT IDENTITY,
    Aktywny INT,
    Brutto DECIMAL(19,4),
    Data DATETIME,
    DataDod DATETIME,
    DataPom DATETIME,
    DoZaplaty DECIMAL(19,4),
    FormaPlat INT,
    KolejnyWDniu INT,
    Kwota1 DECIMAL(19,4),
    Kwota2 DECIMAL(19,4),
    Kwota3 DECIMAL(19,4),
    Kwota6 DECIMAL(19,4),
    MagId INT,
    Netto DECIMAL(19,4),
    NettoDet DECIMAL(19,4),
    NettoMag DECIMAL(19,4),
    NrDok VARCHAR(255),
    Opcja1 INT,
    Opcja2 INT,
    Opcja3 INT,
    Opcja4 INT,
    Param3 INT,
    Param4 INT,
    Podatek DECIMAL(19,4),
    PodatekDet DECIMAL(19,4),
    PodatekMag DECIMAL(19,4),
    Razem DECIMAL(19,4),
    TerminPlat INT DEFAULT 0,
    TypDok INT,
    UzId INT,
    Zaplacono DECIMAL(19,4),
    Zmiana DATETIME
);

CREATE TABLE DokKasa (
    DokId INT,
    KasaId INT
);

CREATE TABLE DokKontr (
    DokId INT,
    KontrId INT
);

CREATE TABLE DokPunkty (
    DokId INT,
    Kiedy VARCHAR(255),
    Kwota DECIMAL(19,4),
    Typ INT
);

CREATE TABLE HarmCeny (
    Cena5 DECIMAL(19,4),
    Cena6 DECIMAL(19,4),
    CenaDet DECIMAL(19,4),
    CenaDod DECIMAL(19,4),
    CenaHurt DECIMAL(19,4),
    CenaNoc DECIMAL(19,4),
    CenaOtwarta INT,
    HarmId INT,
    Inne VARCHAR(255),
    ProgPromocji DECIMAL(19,4),
    TowId INT
);

CREATE TABLE HarmWpis (
    Aktywny INT,
    CentrHarmId INT,
    HarmId INT,
    HarmTyp INT,
    Nazwa VARCHAR(255),
    Opcje INT,
    PolId INT,
    Uwzgledniony INT,
    WaznyDo DATETIME,
    WaznyOd DATETIME,
    Zmiana DATETIME
);

CREATE TABLE IsTw (
    MagId INT,
    StanMag DECIMAL(19,4),
    TowId INT
);

CREATE TABLE JM (
    JMId INT IDENTITY,
    Nazwa VARCHAR(255),
    Precyzja INT
);

CREATE TABLE Kasa (
    Aktywny INT,
    KasaId INT,
    MagId INT,
    Nazwa VARCHAR(255),
    Numer INT,
    Rodzaj INT,
    Stanowisko VARCHAR(255),
    Typ VARCHAR(255)
);

CREATE TABLE KasPar (
    KasaId INT,
    ParNazwa VARCHAR(255),
    ParWartosc VARCHAR(4000)
);

CREATE TABLE KodDod (
    IleWKodzie DECIMAL(19,4),
    Kod VARCHAR(255),
    Kolejnosc INT,
    PoziomCen INT,
    PrefPLU VARCHAR(255),
    Skrot VARCHAR(255),
    TowId INT
);

CREATE TABLE Konfig (
    ParGrupa VARCHAR(255),
    ParNazwa VARCHAR(255),
    ParWartosc VARCHAR(4000)
);

CREATE TABLE Kontrahent (
    KontrId INT IDENTITY,
    Aktywny INT,
    KodKarty VARCHAR(255),
    Nazwa VARCHAR(255),
    NIP VARCHAR(255),
    Rezerwa1 VARCHAR(255),
    Zmiana DATETIME
);

CREATE TABLE Parametr (
    ParId INT IDENTITY,
    Nazwa VARCHAR(255),
    TypPar INT,
    WartMax INT,
    WartMin INT
);

CREATE TABLE ParPunkty (
    Kiedy VARCHAR(255),
    Kwota DECIMAL(19,4),
    ParId INT,
    Typ INT
);

CREATE TABLE ParWartosc (
    KolejnoscListy INT,
    ParId INT,
    Tekst VARCHAR(4000),
    Wartosc INT
);

CREATE TABLE Powiazanie (
    OpakId INT,
    Tandem INT,
    TowId INT
);

CREATE TABLE PozDok (
    CenaDet DECIMAL(19,4),
    CenaDomyslna DECIMAL(19,4),
    CenaMag DECIMAL(19,4),
    CenaPoRab DECIMAL(19,4),
    CenaPrzedRab DECIMAL(19,4),
    DokId INT,
    IleWZgrzewce DECIMAL(19,4),
    IloscMinus DECIMAL(19,4),
    IloscPlus DECIMAL(19,4),
    Kolejnosc INT,
    Metoda INT,
    Netto DECIMAL(19,4),
    NrPozycji INT,
    Podatek DECIMAL(19,4),
    PoziomCen INT,
    RabatProc DECIMAL(19,4),
    Stawka INT,
    StawkaDod INT,
    TowId INT,
    TypPoz INT,
    TypTowaru INT,
    Wartosc DECIMAL(19,4)
);

CREATE TABLE Przydzial (
    AsId INT,
    KasaId INT
);

CREATE TABLE RozbicieDok (
    DokId INT,
    Netto DECIMAL(19,4),
    NettoDet DECIMAL(19,4),
    Podatek DECIMAL(19,4),
    PodatekDet DECIMAL(19,4),
    Stawka INT
);

CREATE TABLE Rozlicza (
    DokId INT,
    Kolejnosc INT,
    RozliczanyDokId INT,
    Rozliczenie DECIMAL(19,4)
);

CREATE TABLE Sesja (
    SesjaId INT IDENTITY,
    Stanowisko VARCHAR(255),
    TypAplikacji INT,
    UzId INT,
    Wersja VARCHAR(255)
);

CREATE TABLE TekstDok (
    DokId INT,
    Tekst VARCHAR(4000),
    Znaczenie INT
);

CREATE TABLE Towar (
    TowId INT IDENTITY,
    Aktywny INT,
    AsId INT,
    BlokCenSp INT,
    BlokCenyZak INT,
    BlokDostawcow INT,
    BlokZmian INT,
    CenaDet DECIMAL(19,4),
    CenaDod DECIMAL(19,4),
    CenaEw DECIMAL(19,4),
    CenaHurt DECIMAL(19,4),
    CenaNoc DECIMAL(19,4),
    CenaOtwarta INT,
    Cku VARCHAR(255),
    Glebokosc DECIMAL(19,4),
    HurtRabat DECIMAL(19,4),
    IleWCalosci DECIMAL(19,4),
    IleWZgrzewce DECIMAL(19,4),
    Indeks1 VARCHAR(255),
    Indeks2 VARCHAR(255),
    JMId INT,
    Kod VARCHAR(255),
    KodZgrzewki VARCHAR(255),
    Marza DECIMAL(19,4),
    Nazwa VARCHAR(255),
    NocNarzut DECIMAL(19,4),
    NrDrukarki INT,
    OpcjaMarzy INT,
    OpcjaNarzutu INT,
    OpcjaRabatu INT,
    Opis1 VARCHAR(255),
    Opis2 VARCHAR(255),
    Opis3 VARCHAR(255),
    Opis4 VARCHAR(255),
    PoziomCen INT,
    PrefPLU VARCHAR(255),
    Rezerwa1 VARCHAR(255),
    Rezerwa2 VARCHAR(255),
    Skrot VARCHAR(255),
    SledzPartii INT,
    Stawka INT,
    Szerokosc DECIMAL(19,4),
    TermWazn INT,
    TypTowaru INT,
    Waga DECIMAL(19,4),
    Wysokosc DECIMAL(19,4),
    Zmiana DATETIME
);

CREATE TABLE TowWartosc (
    ParId INT,
    TowId INT,
    Wartosc INT
);

CREATE TABLE Uprawnienie (
    Rodzaj INT,
    UzId INT
);

CREATE TABLE Uzytkownik (
    UzId INT IDENTITY,
    Aktywny INT,
    Haslo VARCHAR(255),
    Identyfikator VARCHAR(255),
    KodKasjera VARCHAR(255),
    Nazwisko VARCHAR(255),
    NrKasjera INT,
    Rola INT
);

CREATE TABLE Vat (
    Stawka INT
);

CREATE TABLE Waluta (
    WalId INT IDENTITY,
    Aktywny INT,
    Kod VARCHAR(255),
    Kurs DECIMAL(19,6),
    Nazwa VARCHAR(255),
    Znaczenie INT
);

CREATE TABLE Zaleznosc (
    DokId INT,
    PoprzedniDokId INT
);

CREATE TABLE Zmiana (
    ZmId INT IDENTITY,
    Akcja INT,
    Czas DATETIME,
    -- text, because ChangeLogSql joins it to Konfig.ParNazwa
    SesjaId VARCHAR(255),
    SklepId INT,
    Tabela INT,
    TabId INT,
    Tekst VARCHAR(4000)
);

-- weighed-barcode formats (BarcodeFormatQueries)
CREATE TABLE FormatKodu (
    FormatId INT IDENTITY,
    Aktywny INT,
    Nazwa VARCHAR(255),
    Prefiks VARCHAR(255),
    DlugoscNumeru INT,
    GrupaPLU INT,
    KontrolaCeny INT,
    Interpretacja INT,
    Precyzja INT
);

CREATE TABLE Magazyn (
    MagId INT IDENTITY,
    Nazwa VARCHAR(255),
    Kod VARCHAR(255),
    Numer INT,
    Aktywny INT
);
