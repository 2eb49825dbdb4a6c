package pl.com.galnolix.pos72db;

// A detail row of an invoice party.
public interface PartyDetail {
}
