package dalrarel.core.io.xml.writer;

/**
 * An attribute to be written.
 */
public interface XmlAttribute {
}
