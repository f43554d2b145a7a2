package dalrarel.core.io.xml.writer;

/**
 * Thrown when a document cannot be written.
 */
public class XmlWriteException extends Exception {
}
