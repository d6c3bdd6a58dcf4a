package welroren.secsignerext;

import java.text.ParseException;

/**
 * A value with its type and data that can be formatted for display.
 */
public abstract class Value {
	protected ValueType type;

	protected boolean d;

	protected ValueData data;

	/**
	 * @param prefix
	 * @param compact
	 * @return the value as text
	 * @throws ParseException
	 */
	public abstract String format(String prefix, boolean compact) throws ParseException;
}
