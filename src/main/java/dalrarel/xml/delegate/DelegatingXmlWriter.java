/*
 * Wraps another ExtendedXmlWriter and passes each write call straight to it, while a subclass hook
 * observes element starts. Both writeStartElement forms write to the wrapped writer first and only
 * then call recordStartElement, so a subclass sees each element after it has reached the output.
 * The namespace manager is the wrapped writer's own, and the wrapper keeps no state besides that
 * reference.
 */
package dalrarel.xml.delegate;

import org.w3c.dom.DocumentFragment;
import dalrarel.core.io.xml.writer.ExtendedXmlWriter;
import dalrarel.core.io.xml.writer.NamespaceManager;
import dalrarel.core.io.xml.writer.XmlAttribute;
import dalrarel.core.io.xml.writer.XmlWriteException;

/**
 * An <code>ExtendedXmlWriter</code> that forwards all methods to its
 * delegate and reports each started element to subclasses.
 * Used as base class for writers that wrap an existing writer.
 */
abstract class DelegatingXmlWriter implements ExtendedXmlWriter
{
    /**
     * Set once by the constructor; every forwarded call goes through this reference.
     */
    final ExtendedXmlWriter delegate;

    @Override
    public NamespaceManager getNamespaceManager() { return delegate.getNamespaceManager(); }

    /**
     * Only this method declares XmlWriteException, which propagates from the wrapped writer
     * unchanged.
     */
    @Override
    public void flushDocument() throws XmlWriteException { delegate.flushDocument(); }

    /**
     * Returning this rather than the wrapped writer's result keeps chained calls on the wrapper,
     * so elements started later in a chain are still reported to the subclass.
     */
    @Override
    public ExtendedXmlWriter writeStartDocument() { delegate.writeStartDocument(); return this;}

    @Override
    public void writeEndDocument() { delegate.writeEndDocument(); }

    @Override
    public ExtendedXmlWriter writeStartElement(String prefix, String name, String ns)
    {
        // If the wrapped writer throws an unchecked exception here, the hook below is skipped, so
        // only elements that were written get recorded.
        delegate.writeStartElement( prefix, name, ns);
        recordStartElement(prefix, name, ns);
        return this;
    }

    @Override
    public ExtendedXmlWriter writeStartElement(String name, String ns)
    {
        delegate.writeStartElement(name, ns);
        // The hook receives a null prefix even if the wrapped writer picks one for this namespace.
        recordStartElement(null, name, ns);
        return this;
    }

    @Override
    public ExtendedXmlWriter writeEndElement() { delegate.writeEndElement(); return this;}

    @Override
    public ExtendedXmlWriter writeDocumentFragment(DocumentFragment fragment) {delegate.writeDocumentFragment(fragment); return this;}

    @Override
    public ExtendedXmlWriter writeProcessingInstruction(String name, String data) {delegate.writeProcessingInstruction(name, data); return this;}

    @Override
    public ExtendedXmlWriter writeCData(String data) {delegate.writeCData(data); return this;}

    @Override
    public ExtendedXmlWriter writeComment(String text) {delegate.writeComment(text); return this;}

    @Override
    public ExtendedXmlWriter writeText(String text) {delegate.writeText(text); return this;}

    @Override
    public ExtendedXmlWriter writeAttribute(String name, String ns, String prefix, String value) {delegate.writeAttribute(name, ns, prefix, value); return this;}

    @Override
    public ExtendedXmlWriter writeAttribute(String name, String value){delegate.writeAttribute(name, value); return this;}

    @Override
    public ExtendedXmlWriter writeAttribute(XmlAttribute attr){delegate.writeAttribute(attr); return this;}

    @Override
    public ExtendedXmlWriter writeAttribute(String name, double value){delegate.writeAttribute(name, value); return this;}

    @Override
    public ExtendedXmlWriter writeAttribute(String name, long value) {delegate.writeAttribute(name, value); return this;}

    @Override
    public ExtendedXmlWriter writeAttribute(String name, boolean value) {delegate.writeAttribute(name, value); return this;}


    /**
     * Called after a start element has been written to the delegate.
     * The prefix is <code>null</code> for the two-argument form.
     */
    abstract void recordStartElement(String prefix, String name, String ns);

    /**
     * The target is stored as given, without checks, and is used by every later call.
     */
    DelegatingXmlWriter(ExtendedXmlWriter target)
    {
        delegate = target;
    }


}
