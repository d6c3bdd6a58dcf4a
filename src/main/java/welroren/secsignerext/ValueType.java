package welroren.secsignerext;

/**
 * The type of a value.
 */
public class ValueType {
}
