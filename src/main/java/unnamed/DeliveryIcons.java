/*
 * Holds shared icon handles for document and delivery types as static fields and fills them from
 * an icon directory at a given size. Callers run loadIcons before reading the fields. Until then,
 * every handle except defaultIcon is null, and defaultIcon takes MainIcons' value when the class
 * initializes. loadIcons only forwards to the private loader, which sets each field from the
 * inherited loadIcon using a base name, the size and the "png" extension.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.MainIcons;

public class DeliveryIcons extends ShiftMapper {

    public static void loadIcons(final String iconPath,final int iconSize) {
        loadIconsInternal(iconPath, iconSize);
    }
    public static IconResource correctionIcon = null;
    public static IconResource internalDeliveryIcon = null;
    public static IconResource internalCorrectionIcon = null;
    public static IconResource externalDeliveryIcon = null;
    public static IconResource internalDeliveryAltIcon = null;
    public static IconResource externalCorrectionIcon = null;
    public static IconResource invoiceIcon = null;
    public static IconResource invoiceCorrectionIcon = null;
    public static IconResource receiptIcon = null;
    public static IconResource complaintIcon = null;
    public static IconResource lossIcon = null;
    public static IconResource inventoryIcon = null;
    /**
     * The only field the loader never touches, so it keeps MainIcons' value even after loadIcons
     * runs.
     */
    public static IconResource defaultIcon = MainIcons.defaultIcon;
    public static IconResource internalDeliveryIconN = null;
    public static IconResource externalDeliveryIconN = null;
    /**
     * Each call to this loader reassigns all fourteen loaded fields. internalDeliveryIcon,
     * internalDeliveryIconN and internalDeliveryAltIcon share one base name, and
     * externalDeliveryIcon and externalDeliveryIconN share another. Each of them still gets its
     * own loadIcon call with identical arguments.
     */
    private static void loadIconsInternal(final String iconPath,final int iconSize) {
        internalDeliveryIcon = loadIcon(iconPath, "dostawa_wewnetrzna_2", iconSize, "png");
        internalCorrectionIcon = loadIcon(iconPath, "dostawa_wewnetrzna_korekta", iconSize, "png");
        externalDeliveryIcon = loadIcon(iconPath, "dostawa_zewnetrzna_2", iconSize, "png");
        externalCorrectionIcon = loadIcon(iconPath, "dostawa_zewnetrzna_korekta", iconSize, "png");
        invoiceIcon = loadIcon(iconPath, "faktura_vat_2", iconSize, "png");
        invoiceCorrectionIcon = loadIcon(iconPath, "faktura_vat_korekta", iconSize, "png");
        receiptIcon = loadIcon(iconPath, "paragon", iconSize, "png");
        complaintIcon = loadIcon(iconPath, "reklamacje", iconSize, "png");
        lossIcon = loadIcon(iconPath, "straty", iconSize, "png");
        inventoryIcon = loadIcon(iconPath, "remanent", iconSize, "png");
        internalDeliveryIconN = loadIcon(iconPath, "dostawa_wewnetrzna_2", iconSize, "png");
        externalDeliveryIconN = loadIcon(iconPath, "dostawa_zewnetrzna_2", iconSize, "png");
        correctionIcon = loadIcon(iconPath, "dostawa_wewnetrzna_aktualizacja", iconSize, "png");
        internalDeliveryAltIcon = loadIcon(iconPath, "dostawa_wewnetrzna_2", iconSize, "png");
    }
}
