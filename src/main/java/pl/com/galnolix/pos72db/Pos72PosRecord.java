package pl.com.galnolix.pos72db;

// A POS 7.2 station record (not supported on the PC-Market database).
public class Pos72PosRecord {
}
