/*
 * Two constants: write to the remote database or to the local one.
 */
package unnamed;

// Database that documents are written to.
public enum WriteTarget {
    DbWriteOnRemote, DbWriteOnLocal
}
