/*
 * The three styles a LineElement reports through getLineStyle.
 */
package unnamed;

public enum LineStyle
{
	Continous,
	Dashed,
	Dotted;
	
}
