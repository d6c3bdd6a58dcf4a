/*
 * Adds nothing to Handler and only gives that type a narrower name.
 */
package welroren.secsignerext;

public interface RequestHandler extends Handler {
}
