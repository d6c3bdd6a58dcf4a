/*
 * Holds a unit and an amount scaled by a power of ten. Both come either from a three-item sequence
 * (unit, integer amount, integer exponent) or from text split on commas, quotes and spaces into
 * the same three tokens. format prints the scaled amount and then what Currencies.lookup returns
 * for the key cur plus the unit.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

public class ScaledNumber extends Value {
	private String unit;

	private BigInteger scaledValue;

	public ScaledNumber(ValueType type, boolean d, ValueData data) throws ParseException {
		this.type = type;
		this.d = d;
		this.data = data;

		IntegerValue amountPart = null, exponentPart = null;
		BigInteger amount = null, exponent = BigInteger.ZERO;
		if (data instanceof SequenceValue) {
			SequenceValue v = (SequenceValue) data;
			unit = v.get(0).toString();
			amountPart = (IntegerValue) v.get(1);
			exponentPart = (IntegerValue) v.get(2);

			amount = amountPart.getValue();
			exponent = exponentPart.getValue();

		} else {
			StringTokenizer st = new StringTokenizer(data.toString(), ",\" ");

			unit = st.nextToken();
			amount = new BigInteger(st.nextToken());
			exponent = new BigInteger(st.nextToken());
		}

		// Amount 5 with exponent 2 gives 5 × 100 = 500. BigInteger.pow throws ArithmeticException
		// for a negative exponent, and intValue keeps only the low 32 bits of a huge one.
		BigInteger factor = BigInteger.TEN.pow(exponent.intValue());

		scaledValue = amount.multiply(factor);
	}

	@Override
	public String format(String prefix, boolean compact) throws ParseException {
		StringBuffer buf = new StringBuffer();

		if (compact) {
			buf.append(prefix);
		}
		buf.append(scaledValue);
		buf.append(" ");
		buf.append(Currencies.lookup("cur" + unit, unit));

		return buf.toString();
	}
}
