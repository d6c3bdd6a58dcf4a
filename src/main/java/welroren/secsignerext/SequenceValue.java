package welroren.secsignerext;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A sequence of values; its text form lists them, separated by commas.
 */
public class SequenceValue extends ValueData {
	private ValueData[] items;

	public SequenceValue(ValueData... items) {
		super(Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(", ")));
		this.items = items;
	}

	public ValueData get(int index) {
		return items[index];
	}
}
