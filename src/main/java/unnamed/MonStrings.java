/*
 * Each instance looks up its localized section labels in the message bundle when it is created,
 * one lookup per field. The labels therefore reflect the bundle at construction time and stay
 * fixed for that instance.
 */
package unnamed;

public class MonStrings
{
	public final String goods = Messages.getBundle().getString("TMonConstants.Towar");
	public final String lists = Messages.getBundle().getString("TMonConstants.Wykazy");
	public final String gui = Messages.getBundle().getString("TMonConstants.GUI");
	public final String panels = Messages.getBundle().getString("TMonConstants.Panele");
	public final String dispensers = Messages.getBundle().getString("TMonConstants.Dystrybutory");
	public final String scales = Messages.getBundle().getString("TMonConstants.Waga_elektroniczna");
	public final String paymentServices = Messages.getBundle().getString("TMonConstants.Serwisy_platnosci");
	public final String program = Messages.getBundle().getString("TMonConstants.Program");
}
