/*
 * Plain enum with no fields or behaviour; callers switch on the three constants.
 */
package unnamed;

/**
 * Layout of the sales card panel: from an XML file, by product groups or by categories.
 */
public enum CardPanelLayout {
    cp_XMLFile, cp_GroupList, cp_CategoryList
}
