package unnamed;

// Owner of a KeyComparator (the list whose lots it orders).
interface KeyOwner {
}
