/*
 * Keeps a BigInteger and passes its decimal string to ValueData as the text form, so toString
 * shows it.
 */
package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An integer value.
 */
public class IntegerValue extends ValueData {
	private BigInteger value;

	public IntegerValue(BigInteger value) {
		super(value.toString());
		this.value = value;
	}

	public BigInteger getValue() {
		return value;
	}
}
