/*
 * Declares an XML writer with paired start and end calls for the document and for elements, plus
 * calls for text, CData, comments, processing instructions, fragments and attributes. Every write
 * method but writeEndDocument returns the writer, so a chain ends there; flushDocument alone
 * declares the checked XmlWriteException.
 */
package dalrarel.core.io.xml.writer;

import org.w3c.dom.DocumentFragment;

/**
 * Writes an XML document piece by piece; the write methods return the writer for chained calls.
 */
public interface ExtendedXmlWriter {
    NamespaceManager getNamespaceManager();

    void flushDocument() throws XmlWriteException;

    ExtendedXmlWriter writeStartDocument();

    void writeEndDocument();

    ExtendedXmlWriter writeStartElement(String prefix, String name, String ns);

    ExtendedXmlWriter writeStartElement(String name, String ns);

    ExtendedXmlWriter writeEndElement();

    ExtendedXmlWriter writeDocumentFragment(DocumentFragment fragment);

    ExtendedXmlWriter writeProcessingInstruction(String name, String data);

    ExtendedXmlWriter writeCData(String data);

    ExtendedXmlWriter writeComment(String text);

    ExtendedXmlWriter writeText(String text);

    ExtendedXmlWriter writeAttribute(String name, String ns, String prefix, String value);

    ExtendedXmlWriter writeAttribute(String name, String value);

    ExtendedXmlWriter writeAttribute(XmlAttribute attr);

    /**
     * The typed overloads take double, long and boolean values beside strings.
     */
    ExtendedXmlWriter writeAttribute(String name, double value);

    ExtendedXmlWriter writeAttribute(String name, long value);

    ExtendedXmlWriter writeAttribute(String name, boolean value);
}
