package welroren.secsignerext;

/**
 * Marker interface for XML elements.
 */
public interface XmlElementMarker {
}
