package unnamed;

/**
 * Every field is read from the message bundle when an instance is created, not when the class
 * loads.
 */
public class MonStrings
{
	public final String goods = Messages.bundle().getString("TMonConstants.Towar");
	public final String lists = Messages.bundle().getString("TMonConstants.Wykazy");
	public final String gui = Messages.bundle().getString("TMonConstants.GUI");
	public final String panels = Messages.bundle().getString("TMonConstants.Panele");
	public final String dispensers = Messages.bundle().getString("TMonConstants.Dystrybutory");
	public final String scales = Messages.bundle().getString("TMonConstants.Waga_elektroniczna");
	public final String paymentServices = Messages.bundle().getString("TMonConstants.Serwisy_platnosci");
	public final String program = Messages.bundle().getString("TMonConstants.Program");
}
