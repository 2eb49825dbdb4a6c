/*
 * One-method interface that maps an OperationRight to the PrivilegeLevel it requires.
 */
package unnamed;

// The privilege level the logged-in operator needs for an operation.
public interface Privileges {

    PrivilegeLevel privilegeLevel(OperationRight action);
}
