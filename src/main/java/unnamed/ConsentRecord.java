package unnamed;

// A customer's marketing consent (not supported on the PC-Market database).
public class ConsentRecord {
}
