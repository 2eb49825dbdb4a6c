package unnamed;

// The shifts store of a DataService (getShiftDao); its callers read no member of it.
public interface ShiftRepository {
}
