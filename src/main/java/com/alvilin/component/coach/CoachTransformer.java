/*
 * Turns XML text into HTML by applying the stylesheet at a given location through a JAXP
 * transformer and returns the output as a string; getInstance hands out one shared instance.
 */
package com.alvilin.component.coach;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.JDOMException;
import org.xml.sax.SAXException;

/**
 * Transforms the XML design of a coach to its HTML with a stylesheet.
 */
public class CoachTransformer {
    private static final CoachTransformer instance = new CoachTransformer();

    private CoachTransformer() {
    }

    public static CoachTransformer getInstance() {
        return instance;
    }

    public String transform(String xml, String xslUrl)
            throws SAXException, TransformerException, JDOMException, ParserConfigurationException {
        StringWriter html = new StringWriter();
        // A new factory and transformer are built on every call, so callers of the shared instance
        // never share a transformer; the stylesheet string is taken as a system id.
        TransformerFactory.newInstance().newTransformer(new StreamSource(xslUrl))
                .transform(new StreamSource(new StringReader(xml)), new StreamResult(html));
        return html.toString();
    }
}
