package unnamed;

// The documents a CashDeskService keeps at hand; the service declares one but fills none yet.
class DocumentCache {
}
