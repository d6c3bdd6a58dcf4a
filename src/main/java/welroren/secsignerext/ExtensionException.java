/*
 * Checked exception declaring no message, cause or fields of its own.
 */
package welroren.secsignerext;

@SuppressWarnings("serial")
public class ExtensionException extends Exception {}
