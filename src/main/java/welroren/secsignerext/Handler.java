/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package welroren.secsignerext;

public interface Handler {
}
