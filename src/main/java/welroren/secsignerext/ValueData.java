package welroren.secsignerext;

/**
 * The data of a value, in its text form.
 */
public class ValueData {
	private String text;

	public ValueData(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
