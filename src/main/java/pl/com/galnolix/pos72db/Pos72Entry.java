package pl.com.galnolix.pos72db;

// An entry of the POS 7.2 register list (not supported on the PC-Market database).
public class Pos72Entry {
}
