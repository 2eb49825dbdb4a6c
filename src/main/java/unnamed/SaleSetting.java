package unnamed;

/**
 * One stored sale setting.
 */
public interface SaleSetting {
}
