package dalrarel.core.io.xml.writer;

/**
 * Keeps the namespaces of a document and their prefixes.
 */
public interface NamespaceManager {
}
