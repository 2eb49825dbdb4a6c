package unnamed;

// One booking of a lot on a document line (LotService.findLotEntries*).
public interface LotEntry {
}
