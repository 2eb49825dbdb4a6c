/*
 * Orders document items by one column chosen at construction and maps every field comparison to
 * -1, 0 or +1. Text columns go through a Polish-locale Collator, amounts and ids use their own
 * compareTo, and the original index is compared as a primitive. Three cases catch failures and
 * fall through to the next case label, so a broken product or VAT reference silently changes which
 * field decides the order. The raw Comparator entry point casts both arguments to Item.
 */
package unnamed;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

// Comparator for sorting items according to the specified field

class ItemComparator implements Comparator {

	/**
	 * Created for each comparator with the Polish locale, so product, unit, code and barcode
	 * strings sort by that language's collation rules rather than by char code.
	 */
	private Collator collator;
	private SortField sortField = null;
	private int docType = 0;
	/**
	 * May be null; it is read only in the RETAILVATVALUE case, where null counts as not matching.
	 */
	private Integer subType = null;

	ItemComparator(SortField sortField, int docType, Integer subType) {
		collator = Collator.getInstance(new Locale("pl", "PL"));
		this.sortField = sortField;
		this.docType = docType;
		this.subType = subType;
	}

	// Compares two items using the selected method
	public int compareItems(Item item1, Item item2) {
		int result;
		// A null sortField makes the enum switch throw NullPointerException, so the constructor
		// argument must be set.
		switch (sortField) {
			case ORIGINALPRODUCTCOUNT:
				if ((result = item1.getOriginalCount().compareTo(
					item2.getOriginalCount())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}
			case PRODUCTCOUNT:
				if ((result = item1.getProductCount().compareTo(
					item2.getProductCount())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}
			case PRODUCTNAME:
            try {
                // If getProduct() or getName() fails, for example when getProduct() returns null,
                // the exception is caught and printed to stderr.
                if ((result = collator.compare(item1.getProduct().getName(), item2.getProduct().getName())) > 0) {
                    return +1;
                } else if (result < 0) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			// on failure falls through to the PRICENETTO comparison

			case PRICENETTO:
				if (((result = item1.getId().compareTo(item2.getId())) > 0)) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case UNITNAME:
            try {
                if ((result = collator.compare(item1.getProduct().getUnit().getName(), item2.getProduct().getUnit().getName())) > 0) {
                    return +1;
                } else if (result < 0) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
			// on failure falls through to the code comparison

			case PRODUCT_INDEKS:
				// Codes are compared with the collator, so a code starting with 'ś' sorts before
				// one starting with 't', even though its char code is larger.
				if ((result = collator.compare(item1.getCode(), item2.getCode())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case BARCODE:
				if ((result = collator.compare(item1.getBarcode(), item2
					.getBarcode())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case STOCKQUANTITY:
				if ((result = item1.getStockQuantity().compareTo(
					item2.getStockQuantity())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case PRICEBRUTTO:
				if ((result = item1.getPriceBrutto().compareTo(item2.getPriceBrutto())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case PRICENETTOPURCHASE:
				if ((result = item1.getPriceNettoPurchase().compareTo(
					item2.getPriceNettoPurchase())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case PURCHASENETTOVALUE:
				if ((result = item1.getPurchaseNettoValue().compareTo(
					item2.getPurchaseNettoValue())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}
			case VATRATE:
            try {
                // A null VAT or rate throws here. Unlike the other guarded cases, the exception is
                // discarded without printing.
                if ((result = item1.getVat().getRate().compareTo(item2.getVat().getRate())) > 0) {
                    return +1;
                } else if (result < 0) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
            }
			// on failure falls through to the purchase VAT comparison

			case PURCHASEVATVALUE:
				if ((result = item1.getPurchaseVatValue().compareTo(
					item2.getPurchaseVatValue())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}
			case PURCHASEBRUTTOVALUE:
				if ((result = item1.getPurchaseBruttoValue().compareTo(
					item2.getPurchaseBruttoValue())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}
			case RETAILVATVALUE:

				result = 0;
				boolean check = false;

				// The purchase VAT value replaces the retail value only when docType is 1005 and
				// subType is 5. For example, docType 1005 with a null subType still compares
				// retail values.
				if (docType == 1005) {
					if (subType != null && subType == 5) {
						check = true;
					}
				}

				if (check == false) {
					result = item1.getRetailValue().compareTo(item2.getRetailValue());

				} else {
					result = item1.getPurchaseVatValue().compareTo(item2.getPurchaseVatValue());
				}

				if (result > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}
			case BRUTTOVALUE:
				if ((result = item1.getBruttoValue().compareTo(
					item2.getBruttoValue())) > 0) {
					return +1;
				} else if (result < 0) {
					return -1;
				} else {
					return 0;
				}

			case ORYGINAL_INDEKS:
				// Original indexes are primitives compared directly, so no compareTo or null check
				// is involved.
				if ((item1.getOriginalIndex() > item2.getOriginalIndex())) {
					return +1;
				} else if (item1.getOriginalIndex() < item2.getOriginalIndex()) {
					return -1;
				} else {
					return 0;
				}
		}
		// Reached only for a sortField value with no case label above, which makes every such pair
		// equal.
		return 0;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Arguments that are not Items raise ClassCastException here.
		return compareItems((Item) o1, (Item) o2);
	}
}
