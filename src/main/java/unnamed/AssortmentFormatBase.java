package unnamed;

// The display format of the assortment list, kept by MiniMarketDatabase's data cache.
public interface AssortmentFormatBase extends AssortmentFormat {
}
