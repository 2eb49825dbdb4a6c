-- POS database (used by pos72db, pospremium and unnamed): the tables and columns that the code's SQL
-- names. Runs on H2 in MODE=MSSQLServer through h2bridge.BridgeDriver; loaded by unnamed.SchemaLoader.
-- The ids of BarcodeFormat, Category, Currency and PaymentForm are keys: a synchronizing write that inserts
-- an id which stands is refused, as the manual runners (pospremium/TTest*) say it is.

CREATE TABLE AccountToAccount (
    LinkType INT,
    NewAccountId INT,
    OldAccountId INT
);

CREATE TABLE AddReceiptOperator (
    OperatorId INT,
    PosId INT,
    ReceiptId INT
);

CREATE TABLE BankAccount (
    Id INT IDENTITY,
    BankId INT,
    CurrencyId INT,
    CustomerId INT,
    ExternalId VARCHAR(255),
    IsActive INT,
    IsDefault INT,
    IsPrimary INT,
    Name VARCHAR(255),
    Number VARCHAR(255),
    Suffix VARCHAR(255),
    Type INT,
    WykazVat INT
);

CREATE TABLE BankDirectory (
    BankId INT IDENTITY,
    ExternalId VARCHAR(255),
    Name VARCHAR(255)
);

CREATE TABLE Barcode (
    Code VARCHAR(255),
    IsDefault INT,
    Multiplier DECIMAL(19,4),
    PriceLevel INT,
    ProductId INT,
    ProductName VARCHAR(255)
);

CREATE TABLE BarcodeFormat (
    BarcodeFormatId INT IDENTITY PRIMARY KEY,
    Creation DATETIME,
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    NumberLength INT,
    PluGroupIdentifier INT,
    Prefix VARCHAR(255),
    PriceVerifier INT,
    WeighedInterpretation INT,
    WeighedPrecision INT
);

CREATE TABLE CashierClearing (
    CCId INT IDENTITY,
    AutoShiftClearingType INT,
    CashierId INT,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    OperationTime DATETIME,
    OperatorId INT,
    ShiftId INT,
    ShiftStart DATETIME,
    ShiftStop DATETIME,
    TotalBillCount INT,
    TotalBillValue DECIMAL(19,4),
    TotalBreakInSec INT,
    TotalCanceledReceiptCount INT,
    TotalCanceledReceiptValue DECIMAL(19,4),
    TotalCashIn DECIMAL(19,4),
    TotalCashOut DECIMAL(19,4),
    TotalDeposit DECIMAL(19,4),
    TotalDepositReturned DECIMAL(19,4),
    TotalDiscount DECIMAL(19,4),
    TotalDiscountedReceiptCount INT,
    TotalDrawerOpenCount INT,
    TotalInvoiceToReceipt DECIMAL(19,4),
    TotalInvoiceToReceiptCount INT,
    TotalInvoiceVat DECIMAL(19,4),
    TotalInvoiceVatCount INT,
    TotalPercentDiscount DECIMAL(19,4),
    TotalPrepaidCount INT,
    TotalPrepaidValue DECIMAL(19,4),
    TotalReceiptCardCount INT,
    TotalReceiptCashCount INT,
    TotalReceiptCount INT,
    TotalReceiptCouponCount INT,
    TotalReceiptItemsSaleCount DECIMAL(19,4),
    TotalRefundToReceiptCount INT,
    TotalStornoCount INT,
    TotalStornoValue DECIMAL(19,4),
    TotalValueDiscount DECIMAL(19,4),
    Type INT
);

CREATE TABLE Category (
    CategoryId INT IDENTITY PRIMARY KEY,
    Creation DATETIME,
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255)
);

CREATE TABLE CategoryGroup (
    CatGroupId INT IDENTITY,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255)
);

CREATE TABLE CategoryGroupValue (
    CatGroupId INT
);

CREATE TABLE CategoryValue (
    CategoryValueId INT IDENTITY,
    CategoryId INT,
    ExternalId VARCHAR(255),
    Name VARCHAR(255)
);

CREATE TABLE CCCurrency (
    CCId INT,
    CurrencyId INT,
    CurrencyRate DECIMAL(19,6),
    OperatorId INT,
    ShiftId INT
);

CREATE TABLE CCDescription (
    CashierId INT,
    CCId INT,
    Description VARCHAR(4000),
    DescType INT,
    Ordinal INT,
    ShiftId INT
);

CREATE TABLE CCPayment (
    CCId INT,
    CurrencyId INT,
    OperatorId INT,
    PaymentCount INT,
    PaymentFormId INT,
    PaymentIn DECIMAL(19,4),
    PaymentInCount INT,
    PaymentInOnOpen DECIMAL(19,4),
    PaymentOut DECIMAL(19,4),
    PaymentOutCount INT,
    PaymentOutOnClose DECIMAL(19,4),
    PaymentOutOnRefund DECIMAL(19,4),
    PaymentOutOnRefundCount INT,
    PaymentOutToBank DECIMAL(19,4),
    PaymentOutToBankCount INT,
    ShiftId INT,
    Total DECIMAL(19,4),
    TotalBill DECIMAL(19,4),
    TotalBillCount INT,
    TotalBillEnergy DECIMAL(19,4),
    TotalBillEnergyCount INT,
    TotalBonCard DECIMAL(19,4),
    TotalBonCardCount INT,
    TotalCashBack DECIMAL(19,4),
    TotalCashBackCount INT,
    TotalCashier DECIMAL(19,4),
    TotalGiftCard DECIMAL(19,4),
    TotalGiftCardCount INT,
    TotalInvoiceVat DECIMAL(19,4),
    TotalInvoiceVatCount INT,
    TotalPaySafe DECIMAL(19,4),
    TotalPaySafeCount INT,
    TotalSys DECIMAL(19,4),
    TotalSysCount INT,
    Withdrawal DECIMAL(19,4)
);

CREATE TABLE CCRateLog (
    CashierId INT,
    CCId INT,
    CurrencyId INT,
    Date DATETIME,
    Rate DECIMAL(19,6),
    ShiftId INT,
    TableNumber VARCHAR(255),
    Type INT
);

-- read and written through DocumentNumberFormats (ConfigCache reads ParamGroup, Name, Value)
CREATE TABLE Config (
    Name VARCHAR(255),
    ParamGroup VARCHAR(255),
    [Value] VARCHAR(4000)
);

CREATE TABLE ConsentStatus (
    ConsentId INT,
    CustomerId INT,
    ExternalId VARCHAR(255),
    LastUpdate DATETIME,
    OperationDateStr VARCHAR(255),
    Status INT,
    Version VARCHAR(255)
);

CREATE TABLE Contract (
    ContractEnd DATETIME,
    ContractId INT,
    ContractStart DATETIME,
    ContractType INT,
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255)
);

CREATE TABLE Currency (
    CurrencyId INT IDENTITY PRIMARY KEY,
    Code VARCHAR(255),
    Creation DATETIME,
    ExternalId VARCHAR(255),
    HideOnPos INT,
    IsActive INT,
    IsDefault INT,
    IsPayoutAllowed INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    Rate DECIMAL(19,6)
);

CREATE TABLE Country (
    CountryId INT IDENTITY,
    Code VARCHAR(255),
    ExternalId VARCHAR(255),
    Name VARCHAR(255)
);

CREATE TABLE Customer (
    CustomerId INT IDENTITY,
    AbbrevName VARCHAR(255),
    Apartment VARCHAR(255),
    BankAccount VARCHAR(255),
    BankName VARCHAR(255),
    City VARCHAR(255),
    CountryId INT,
    Creation DATETIME,
    DefaultPaymentForm INT,
    DefaultPaymentTerm INT,
    DefaultPriceLevel INT,
    DiscountLevel INT,
    DiscountRate DECIMAL(19,4),
    Email VARCHAR(255),
    ExternalId VARCHAR(255),
    Gmina VARCHAR(255),
    House VARCHAR(255),
    IsActive INT,
    IsCentralStore INT,
    IsCustomer INT,
    IsManufacturer INT,
    IsPerson INT,
    IsRetailCustomer INT,
    IsShop INT,
    IsSupplier INT,
    LastUpdate DATETIME,
    LevelNumber INT,
    LoyaltyPoints DECIMAL(19,4),
    Name VARCHAR(255),
    NameOnTransfer1 VARCHAR(255),
    NameOnTransfer2 VARCHAR(255),
    Nip VARCHAR(255),
    PhoneNumber VARCHAR(255),
    PostOffice VARCHAR(255),
    Powiat VARCHAR(255),
    ShopNumber INT,
    SyncLastUpdate DATETIME,
    Street VARCHAR(255),
    Wojewodztwo VARCHAR(255),
    ZipCode VARCHAR(255)
);

CREATE TABLE CustomerAccount (
    AccountId INT IDENTITY,
    Balance DECIMAL(19,4),
    CustomerId INT,
    ExternalId VARCHAR(255),
    InitialBalance DECIMAL(19,4),
    IsActive INT,
    LastUpdate DATETIME,
    LastUpdateBalance DATETIME,
    Name VARCHAR(255),
    Type INT
);

CREATE TABLE CustomerCard (
    CustomerCardId INT IDENTITY,
    AccountId INT,
    CardCode VARCHAR(255),
    CardType INT,
    CustomerId INT,
    Desc1 VARCHAR(255),
    Desc2 VARCHAR(255),
    ExternalId VARCHAR(255),
    Invalidated DATETIME,
    IsActive INT,
    IsSuspended INT,
    Owner VARCHAR(255),
    ValidFrom DATETIME,
    ValidUntil DATETIME
);

CREATE TABLE CustomerCardFormat (
    CardFormatId INT IDENTITY,
    CodeType INT,
    ControlDigit VARCHAR(255),
    Creation DATETIME,
    CustomerCode VARCHAR(255),
    Discount DECIMAL(19,4),
    ExpireDate VARCHAR(255),
    ExternalId VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    Mask VARCHAR(255),
    Name VARCHAR(255),
    Prefix VARCHAR(255)
);

CREATE TABLE CustomerChangeLog (
    ConsentId INT,
    CustomerId INT,
    EventType INT,
    OperationDate DATETIME,
    OperationDateStr VARCHAR(255),
    PersonTypeId INT,
    Status INT,
    Version VARCHAR(255)
);

CREATE TABLE CustomerDescription (
    CustomerId INT,
    Description VARCHAR(4000),
    DescType INT,
    Ordinal INT
);

CREATE TABLE CustomerPersonType (
    CustomerId INT,
    PersonTypeId INT
);

-- schema version (pospremium VersionReader, pos72db DbVersion); the row is the version of this script
CREATE TABLE DatabaseVersion (
    Version INT
);

INSERT INTO DatabaseVersion (Version) VALUES (1);

CREATE TABLE DiscountLevel (
    Creation DATETIME,
    DiscountRate DECIMAL(19,4),
    IsActive INT,
    LastUpdate DATETIME,
    LevelNumber INT
);

CREATE TABLE DocExt (
    DeliveryDateTime DATETIME,
    ExternalDocNumber VARCHAR(255),
    IssueDateTime DATETIME,
    PosId INT,
    ReceiptId INT,
    Status INT,
    TotalRetailVat DECIMAL(19,4),
    Value1 DECIMAL(19,4),
    Value2 DECIMAL(19,4),
    Value3 DECIMAL(19,4),
    Value4 DECIMAL(19,4),
    Value5 DECIMAL(19,4)
);

CREATE TABLE DocItemExt (
    CorrectedPurchasePriceBrutto DECIMAL(19,4),
    CorrectedPurchasePriceNetto DECIMAL(19,4),
    CorrectedTotalPurchaseBrutto DECIMAL(19,4),
    CorrectedTotalPurchaseNetto DECIMAL(19,4),
    CorrectedTotalRetailBrutto DECIMAL(19,4),
    CorrectedTotalRetailNetto DECIMAL(19,4),
    DefaultPurchasePriceBrutto DECIMAL(19,4),
    DefaultPurchasePriceNetto DECIMAL(19,4),
    IsActive INT,
    IsPriceRetailPurchase INT,
    IsSourcePriceValueQuantity INT,
    IsSourcePurchaseValueBrutto INT,
    IsSourceRetailValueBrutto INT,
    OldRetailPriceBrutto DECIMAL(19,4),
    OldRetailPriceNetto DECIMAL(19,4),
    OriginalQuantity DECIMAL(19,4),
    OriginalTotalPurchaseBrutto DECIMAL(19,4),
    OriginalTotalPurchaseNetto DECIMAL(19,4),
    OriginalTotalRetailBrutto DECIMAL(19,4),
    OriginalTotalRetailNetto DECIMAL(19,4),
    PosId INT,
    PurchasePriceBrutto DECIMAL(19,4),
    PurchasePriceNetto DECIMAL(19,4),
    ReceiptId INT,
    ReceiptItemId INT,
    RetailPriceBrutto DECIMAL(19,4),
    RetailPriceNetto DECIMAL(19,4)
);

CREATE TABLE DocStatusChange (
    ChangeNr INT IDENTITY,
    ChangeTime DATETIME,
    NewStatus INT,
    OldStatus INT,
    PosId INT,
    ReceiptId INT
);

CREATE TABLE FiscalReport (
    FiscalReportId INT IDENTITY,
    CanceledReceiptCount INT,
    CanceledReceiptValue DECIMAL(19,4),
    Creation DATETIME,
    DbChangesCount INT,
    ExternalId VARCHAR(255),
    FiscalReportNumber INT,
    IsActive INT,
    LastPrintoutNo INT,
    LastReceiptNo INT,
    LastUpdate DATETIME,
    MemoryResetCount INT,
    OperatorId INT,
    PosId INT,
    PrintoutCount INT,
    ReceiptCount INT,
    ReportDate DATETIME,
    Type INT,
    UniqueFiscalNumber VARCHAR(255)
);

CREATE TABLE FiscalReportVat (
    Brutto DECIMAL(19,4),
    FiscalReportId INT,
    PosId INT,
    Vat DECIMAL(19,4),
    VatRateValue DECIMAL(19,4)
);

CREATE TABLE GastroElement (
    DifferentPrices INT,
    GastroElementOrdinal INT,
    GastroSetProductId INT,
    Name VARCHAR(255),
    Ordinal INT,
    Price DECIMAL(19,4),
    Quantity DECIMAL(19,4),
    SelectionMode INT,
    WyliczenieCeny INT
);

CREATE TABLE GastroElementList (
    ElementProductId INT,
    GastroSetProductId INT,
    IsDefault INT,
    IsPriceFromProduct INT,
    ListOrdinal INT,
    Ordinal INT,
    Price DECIMAL(19,4),
    Quantity DECIMAL(19,4)
);

CREATE TABLE Ingredient (
    IngredientId INT,
    IsAuto INT,
    Name VARCHAR(255),
    PacketId INT,
    Param1 INT,
    Quantity DECIMAL(19,4),
    Type INT,
    [Value] DECIMAL(19,4)
);

CREATE TABLE LastUpdateNotes (
    UpdateName VARCHAR(255),
    UpdateValue VARCHAR(4000)
);

CREATE TABLE LicensePlate (
    CustomerId INT,
    NumberFormat VARCHAR(255),
    NumberOrg VARCHAR(255),
    PlateType INT
);

CREATE TABLE LicensePlateCard (
    CustomerCardId INT,
    CustomerId INT,
    NumberFormat VARCHAR(255)
);

CREATE TABLE LotClear (
    Date DATETIME,
    LastUpdate DATETIME,
    LotId INT,
    PosId INT,
    Quantity DECIMAL(19,4),
    ReceiptId INT,
    ReceiptItemId INT,
    Type INT
);

CREATE TABLE LotControlProfile (
    LotProfileId INT,
    ExternalId VARCHAR(255)
);

CREATE TABLE LotStore (
    LotId INT IDENTITY,
    ClearedQuantity DECIMAL(19,4),
    Date DATETIME,
    DocNr VARCHAR(255),
    DocumentQuantity DECIMAL(19,4),
    ExpireDate DATETIME,
    ExternalId VARCHAR(255),
    LastUpdate DATETIME,
    LotNr VARCHAR(255),
    PosId INT,
    ProductId INT,
    ProductionDate DATETIME,
    ProductionNr VARCHAR(255),
    PurchasePrice DECIMAL(19,4),
    Quantity DECIMAL(19,4),
    ReceiptId INT,
    ReceiptItemId INT,
    Remaining DECIMAL(19,4),
    Reserved DECIMAL(19,4),
    Status INT,
    StoreId INT,
    Type INT,
    VatRate DECIMAL(19,4)
);

CREATE TABLE LotStoreParam (
    LotId INT,
    ParamType INT,
    ParamValue VARCHAR(4000)
);

CREATE TABLE Operator (
    OperatorId INT IDENTITY,
    CashLimit DECIMAL(19,4),
    Creation DATETIME,
    Description VARCHAR(4000),
    ExternalId VARCHAR(255),
    FamilyName VARCHAR(255),
    FirstName VARCHAR(255),
    IdCardCode VARCHAR(255),
    IsActive INT,
    IsCarDriver INT,
    IsOffline INT,
    LastUpdate DATETIME,
    LoginName VARCHAR(255),
    Number INT,
    Password VARCHAR(255),
    PosId INT,
    PrepaidPassword VARCHAR(255),
    PrepaidPasswordNew VARCHAR(255),
    PrepaidUser VARCHAR(255),
    PrepaidUserNew VARCHAR(255),
    ProfileId INT
);

CREATE TABLE OperatorConfig (
    LastUpdate DATETIME,
    OperatorId INT,
    Ordinal INT,
    ParamGroup VARCHAR(255),
    ParamName VARCHAR(255),
    ParamValue VARCHAR(4000)
);

CREATE TABLE OperatorProfile (
    ProfileId INT IDENTITY,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    LastUpdate DATETIME,
    Name VARCHAR(255),
    Type INT
);

CREATE TABLE OperatorSession (
    SessionId INT IDENTITY,
    AppType INT,
    AppVersion VARCHAR(255),
    LastUpdate DATETIME,
    Logoff DATETIME,
    Logon DATETIME,
    OperatorId INT,
    PosId INT,
    ShiftId INT
);

CREATE TABLE OperatorShift (
    ShiftId INT IDENTITY,
    ExternalId VARCHAR(255),
    LastUpdate DATETIME,
    OperatorId INT,
    SessionId INT,
    ShiftStart DATETIME,
    ShiftStatus INT,
    ShiftStop DATETIME,
    Type INT
);

CREATE TABLE PaymentForm (
    PaymentFormId INT IDENTITY PRIMARY KEY,
    CardPaymentService VARCHAR(255),
    Creation DATETIME,
    ExternalId VARCHAR(255),
    IsActive INT,
    IsAuthorization INT,
    IsChangeAllowed INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    Ordinal INT,
    Type INT
);

CREATE TABLE PaymentPlan (
    Days INT,
    Ordinal INT,
    PaymentFormType INT,
    PaymentToDate DATETIME,
    PosId INT,
    ReceiptId INT,
    Type INT
);

CREATE TABLE PersonType (
    PersonTypeId INT IDENTITY,
    ExternalId VARCHAR(255),
    Name VARCHAR(255)
);

CREATE TABLE PointsRule (
    RuleId INT,
    Code VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    ValidFrom DATETIME,
    ValidTo DATETIME,
    Type INT
);

CREATE TABLE Pos (
    PosId INT IDENTITY,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    Number INT,
    PosGroupId INT,
    Type INT
);

CREATE TABLE PosConfigParam (
    Creation DATETIME,
    LastUpdate DATETIME,
    Ordinal INT,
    ParamGroup VARCHAR(255),
    ParamName VARCHAR(255),
    ParamValue VARCHAR(4000),
    PosGroupId INT
);

CREATE TABLE PosDocCounter (
    Counter INT,
    DocType INT,
    [Month] INT,
    [Year] INT
);

CREATE TABLE PosGroup (
    PosGroupId INT IDENTITY,
    Creation DATETIME,
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255)
);

CREATE TABLE PosPaymentForm (
    IsActive INT,
    PaymentFormId INT,
    PosId INT
);

CREATE TABLE PosProductExport (
    ExportStatus INT,
    PosId INT,
    ProductId INT
);

CREATE TABLE PosProductGroup (
    GroupId INT,
    PosId INT
);

CREATE TABLE Product (
    ProductId INT IDENTITY,
    AbbrevName VARCHAR(255),
    AdditionalDiscount INT,
    ArticleId INT,
    CatGroupId INT,
    Creation DATETIME,
    CustomerAge INT,
    ExternalId VARCHAR(255),
    FileId INT,
    GroupId INT,
    GrupaGtu VARCHAR(255),
    HideOnPos INT,
    Indeks VARCHAR(255),
    IsActive INT,
    IsExisable INT,
    IsFuel INT,
    IsLocalProduct INT,
    IsPending INT,
    IsQuantityRequired INT,
    IsSeparateFiscalPrinter INT,
    IsWeightRequired INT,
    KitchenPrinterNumber INT,
    KodCn VARCHAR(255),
    LastUpdate DATETIME,
    LotControl INT,
    LotProfileId INT,
    ManufacturerId INT,
    Name VARCHAR(255),
    PackageId INT,
    Pkwiu VARCHAR(255),
    Price1 DECIMAL(19,4),
    Price2 DECIMAL(19,4),
    Price3 DECIMAL(19,4),
    Price4 DECIMAL(19,4),
    PriceForUnit DECIMAL(19,4),
    PriceMin DECIMAL(19,4),
    PriceModifyLevel INT,
    PricePurchaseNetto DECIMAL(19,4),
    ProductType INT,
    QuantityInBullPack DECIMAL(19,4),
    SourceId INT,
    StatusOrd INT,
    SyncLastUpdate DATETIME,
    TargetId INT,
    UnitNameId INT,
    VatRateId INT
);

CREATE TABLE ProductCategoryValue (
    CategoryValueId INT,
    ProductId INT
);

CREATE TABLE ProductDescription (
    Description VARCHAR(4000),
    DescType INT,
    Ordinal INT,
    ProductId INT
);

CREATE TABLE ProductGroup (
    GroupId INT IDENTITY,
    Creation DATETIME,
    CustomerAge INT,
    Displayed INT,
    ExternalId VARCHAR(255),
    HiddenOnBiller INT,
    HiddenOnPanels INT,
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    QuantityRequired INT,
    SerialNumberRequired INT,
    WeightRequired INT
);

CREATE TABLE ProductGroupTree (
    ChildGroupId INT,
    GroupId INT
);

CREATE TABLE ProductSet (
    MainProductId INT,
    SetElementId INT,
    SetSubType INT,
    SetType INT
);

CREATE TABLE ProfileConfig (
    LastUpdate DATETIME,
    Ordinal INT,
    ParamGroup VARCHAR(255),
    ParamName VARCHAR(255),
    ParamValue VARCHAR(4000),
    ProfileId INT
);

CREATE TABLE ProfilePrtMag (
    Name VARCHAR(255),
    [Value] VARCHAR(4000)
);

CREATE TABLE RateLog (
    CurrencyId INT,
    Date DATETIME,
    PurchRate DECIMAL(19,6),
    PurchSpread DECIMAL(19,4),
    PurchTableNumber VARCHAR(255),
    SellRate DECIMAL(19,6),
    SellSpread DECIMAL(19,4),
    SellTableNumber VARCHAR(255),
    SrcPurchRate DECIMAL(19,6),
    SrcSellRate DECIMAL(19,6)
);

CREATE TABLE Receipt (
    ReceiptId INT IDENTITY,
    AndroBiller INT,
    Balance DECIMAL(19,4),
    Creation DATETIME,
    CustomerCard VARCHAR(255),
    CustomerId INT,
    DepositReturned DECIMAL(19,4),
    DepositSold DECIMAL(19,4),
    DiscountRoundupMethod INT,
    DocCounter INT,
    DocNr VARCHAR(255),
    DocumentSource INT,
    ExternalId VARCHAR(255),
    ExtPrinterNumber VARCHAR(255),
    ExtType INT,
    IsActive INT,
    IsPending INT,
    LastUpdate DATETIME,
    OperationDate DATETIME,
    OperatorId INT,
    PendingOwner VARCHAR(255),
    PosId INT,
    PostalCode VARCHAR(255),
    PriceLevel INT,
    PrinterNumber INT,
    PrinterReportNumber INT,
    PrinterStatus INT,
    ReceiptText VARCHAR(4000),
    ShiftId INT,
    State INT DEFAULT 1,
    StoreId INT,
    TaxPayerId INT,
    TotalBill DECIMAL(19,4),
    TotalBrutto DECIMAL(19,4),
    TotalDiscount DECIMAL(19,4),
    TotalNetto DECIMAL(19,4),
    TotalPrePaid DECIMAL(19,4),
    TotalToPay DECIMAL(19,4),
    Type INT,
    ValueDiscount DECIMAL(19,4)
);

CREATE TABLE ReceiptBill (
    BillId INT IDENTITY,
    Barcode VARCHAR(255),
    Fee DECIMAL(19,4),
    Interest DECIMAL(19,4),
    Issuer INT,
    PosId INT,
    Reason VARCHAR(255),
    ReceiptId INT,
    Type INT,
    [Value] DECIMAL(19,4)
);

CREATE TABLE ReceiptCoupon (
    CouponId INT IDENTITY,
    CouponNumber VARCHAR(255),
    CouponType INT,
    PosId INT,
    ReceiptId INT
);

CREATE TABLE ReceiptCurrency (
    CurrencyId INT,
    CurrencyRate DECIMAL(19,6),
    PosId INT,
    ReceiptId INT,
    Total DECIMAL(19,4),
    TotalInCurrency DECIMAL(19,4)
);

CREATE TABLE ReceiptDescription (
    Description VARCHAR(4000),
    DescType INT,
    Ordinal INT,
    PosId INT,
    ReceiptId INT
);

CREATE TABLE ReceiptItem (
    ReceiptItemId INT IDENTITY,
    Barcode VARCHAR(255),
    BasePrice DECIMAL(19,4),
    CalcType INT,
    DiscountedPrice DECIMAL(19,4),
    DiscountType INT,
    DiscountValue DECIMAL(19,4),
    ExpireDate DATETIME,
    ExternalId VARCHAR(255),
    ExtReceiptItemId INT,
    IsReturn INT,
    IsStorno INT,
    ItemType INT DEFAULT 0,
    OldRetailPrice DECIMAL(19,4),
    Ordinal INT,
    PosId INT,
    Price DECIMAL(19,4),
    PriceLevel INT,
    PriceMin DECIMAL(19,4),
    ProductId INT,
    ProductType INT,
    Quantity DECIMAL(19,4),
    QuantityInBullPack DECIMAL(19,4),
    ReceiptId INT,
    RemainingQuantity DECIMAL(19,4),
    RetailPrice DECIMAL(19,4),
    SellPrice DECIMAL(19,4),
    State INT,
    TotalBrutto DECIMAL(19,4),
    TotalDifference DECIMAL(19,4),
    TotalDiscount DECIMAL(19,4),
    TotalNetto DECIMAL(19,4),
    VatRate DECIMAL(19,4)
);

CREATE TABLE ReceiptItemIndex (
    ItemIndex VARCHAR(255),
    Ordinal INT,
    PosId INT,
    ReceiptId INT,
    ReceiptItemId INT,
    Type INT
);

CREATE TABLE ReceiptItemRule (
    PosId INT,
    ReceiptId INT,
    ReceiptItemId INT,
    RuleId INT,
    Type INT
);

CREATE TABLE ReceiptPayment (
    Change DECIMAL(19,4),
    ChangeInCurrency DECIMAL(19,4),
    CurrencyId INT,
    Description VARCHAR(4000),
    PaymentFormId INT,
    PosId INT,
    ReceiptId INT,
    [Value] DECIMAL(19,4),
    ValueInCurrency DECIMAL(19,4)
);

CREATE TABLE ReceiptPaymentBon (
    CurrencyId INT,
    OrderNumber INT,
    PaymentFormId INT,
    PosId INT,
    ReceiptId INT
);

CREATE TABLE ReceiptPoints (
    CouponCode VARCHAR(255),
    LastUpdate DATETIME,
    Number_1 DECIMAL(19,4),
    Ordinal INT,
    PosId INT,
    ReceiptId INT,
    RuleId INT,
    Type INT
);

CREATE TABLE ReceiptPointsParam (
    Param1 INT,
    Param2 DECIMAL(19,4),
    Param3 VARCHAR(255),
    ParamType INT,
    PosId INT,
    ReceiptId INT,
    ReceiptPointsOrdinal INT,
    RuleId INT
);

CREATE TABLE ReceiptPaymentCoupon (
    PosId INT,
    ReceiptId INT,
    CurrencyId INT,
    PaymentFormId INT,
    Ordinal INT,
    Barcode VARCHAR(255),
    CouponType INT,
    ServiceName VARCHAR(255),
    TransactionId VARCHAR(255),
    TransactionTime DATETIME,
    CouponValue DECIMAL(19,4)
);

CREATE TABLE ReceiptRateLog (
    CurrencyId INT,
    Date DATETIME,
    PosId INT,
    Rate DECIMAL(19,6),
    ReceiptId INT,
    TableNumber VARCHAR(255),
    Type INT
);

CREATE TABLE ReceiptToReceipt (
    PosId INT,
    PosId2 INT,
    ReceiptId INT,
    ReceiptId2 INT,
    Type INT
);

CREATE TABLE ReceiptVat (
    Brutto DECIMAL(19,4),
    Netto DECIMAL(19,4),
    PosId INT,
    ReceiptId INT,
    Type INT,
    Vat DECIMAL(19,4),
    VatRate DECIMAL(19,4)
);

CREATE TABLE SessionEvent (
    EventId INT IDENTITY,
    Description VARCHAR(4000),
    EventTime DATETIME,
    EventType INT,
    LastUpdate DATETIME,
    OperatorId INT,
    PosId INT
);

-- read and written through SettingsTable.getValue/setValue(group, name)
CREATE TABLE Settings (
    Name VARCHAR(255),
    ParamGroup VARCHAR(255),
    [Value] VARCHAR(4000)
);

CREATE TABLE Stock (
    Blocked DECIMAL(19,4),
    LastUpdate DATETIME,
    Price DECIMAL(19,4),
    ProductId INT,
    Quantity DECIMAL(19,4),
    Reserved DECIMAL(19,4),
    StoreId INT
);

CREATE TABLE Store (
    StoreId INT IDENTITY,
    Creation DATETIME,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    Number INT
);

CREATE TABLE TableInfo (
    LastUpdate DATETIME,
    TableName VARCHAR(255)
);

CREATE TABLE Task (
    TaskId INT IDENTITY,
    Completed INT,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    LastUpdate DATETIME,
    PosId INT,
    Status INT,
    TaskType INT
);

CREATE TABLE TaskParam (
    ParamName VARCHAR(255),
    ParamValue VARCHAR(4000),
    PosId INT,
    TaskId INT
);

CREATE TABLE UnitName (
    UnitNameId INT IDENTITY,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    Name VARCHAR(255),
    Precission INT
);

CREATE TABLE VatRate (
    VatRateId INT IDENTITY,
    Creation DATETIME,
    ExternalId VARCHAR(255),
    IsActive INT,
    LastUpdate DATETIME,
    [Value] DECIMAL(19,4)
);
