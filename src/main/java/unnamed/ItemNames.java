/*
 * Combines an editable text with a suggestion list; a suggestion can be picked by index, or text
 * typed in directly.
 */
package unnamed;

/**
 * An editable text (e.g. the item name printed on an invoice) with suggestions to pick from.
 */
public interface ItemNames {

    ItemNameArray getItems();

    void selectItem(int index);

    void enterText(String text);

    String getText();
}
