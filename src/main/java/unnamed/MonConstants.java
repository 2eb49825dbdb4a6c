/*
 * Holds the fallback descriptor used when an operation's module type cannot be resolved, and
 * returns the predefined application types as a new array.
 */
package unnamed;

public class MonConstants
{
	public static final TypeDescriptor undefinedModule = new ShortTypeImpl(1000, "---", "Moduł niezdefiniowany", Messages.getBundle().getString("TMonConstants.Modul_niezdefiniowany"));

	static ApplicationType[] getAllTypes() {
        return ApplicationTypes.values.toArray(new ApplicationType[ApplicationTypes.values.size()]);
    }
}
