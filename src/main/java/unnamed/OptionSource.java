/*
 * One method returning an iterator over the offered warranty options.
 */
package unnamed;

import java.util.Iterator;

/**
 * The warranty options on offer.
 */
public interface OptionSource {

    Iterator<WarrantyOptionItem> getOptions();
}
