/*
 * Tests a DelegatingXmlWriter that wraps a dynamic proxy implementing ExtendedXmlWriter. The proxy
 * logs every call as its method name plus arguments. An anonymous subclass overrides
 * recordStartElement to log each start element the wrapper passes to it. The two logs together
 * show that calls reach the delegate in order, that chaining returns the wrapper, and that the
 * hook runs only for elements the delegate accepted.
 */
package dalrarel.xml.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import dalrarel.core.io.xml.writer.ExtendedXmlWriter;

public class DelegatingXmlWriterTest {
    /**
     * delegateCalls holds what reached the proxy, and recorded holds what the wrapper's hook saw.
     * Both start empty for each test.
     */
    private final List delegateCalls = new ArrayList();
    private final List recorded = new ArrayList();

    /** A delegate that records each call; it fails on elements named "bad". */
    private ExtendedXmlWriter delegate() {
        return (ExtendedXmlWriter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ExtendedXmlWriter.class}, (proxy, method, args) -> {
                    if (args != null && Arrays.asList(args).contains("bad")) {
                        throw new IllegalStateException("refused");
                    }
                    delegateCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // Returning the proxy from methods typed ExtendedXmlWriter keeps the delegate
                    // chainable. Every other method gets null, which fits the void methods this
                    // test calls.
                    return method.getReturnType() == ExtendedXmlWriter.class ? proxy : null;
                });
    }

    private DelegatingXmlWriter writer() {
        return new DelegatingXmlWriter(delegate()) {
            void recordStartElement(String prefix, String name, String ns) {
                // The two-argument writeStartElement reaches this hook with a null prefix, which
                // is logged as "null:b@urn:b".
                recorded.add(prefix + ":" + name + "@" + ns);
            }
        };
    }

    @Test
    public void chainReachesTheDelegateInOrderAndStaysOnTheWrapper() {
        final DelegatingXmlWriter w = writer();
        final ExtendedXmlWriter end = w.writeStartElement("p", "a", "urn:a").writeAttribute("x", 1L)
                .writeStartElement("b", "urn:b").writeText("t").writeEndElement().writeEndElement();
        // Every call in the chain hands back the wrapper w, never the delegate's proxy.
        assertSame(w, end);
        assertEquals(Arrays.asList("writeStartElement[p, a, urn:a]", "writeAttribute[x, 1]",
                "writeStartElement[b, urn:b]", "writeText[t]", "writeEndElement", "writeEndElement"), delegateCalls);
        assertEquals(Arrays.asList("p:a@urn:a", "null:b@urn:b"), recorded);
    }

    @Test
    public void elementTheDelegateRefusesIsNotRecorded() {
        final DelegatingXmlWriter w = writer();
        try {
            // The proxy throws before it logs anything. An empty recorded list therefore shows the
            // hook is not reached when the delegate fails.
            w.writeStartElement("bad", "urn:a");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(0, recorded.size());
        }
    }
}
