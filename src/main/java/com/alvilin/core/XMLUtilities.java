package com.alvilin.core;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * Helpers for reading and writing XML with JDOM.
 */
public class XMLUtilities {

    private XMLUtilities() {
    }

    /**
     * The string value of the XPath expression in the document.
     */
    public static String getXPATHValue(Document doc, String xpath) {
        try {
            // The expression is compiled on every call. A bad expression comes back as an
            // unchecked exception.
            return XPath.newInstance(xpath).valueOf(doc);
        } catch (JDOMException e) {
            throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);
        }
    }

    /**
     * The root element of the XML text.
     */
    public static Element stringToElement(String xml) throws JDOMException, IOException {
        // Parses the whole text but returns only the root element.
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }

    /**
     * The element as XML text, indented or as it is, with empty elements written
     * as start and end tags or not, and with text trimmed or not.
     */
    public static String getXMLAsString(Element element, boolean prettyPrint, boolean expandEmptyElements, boolean trimText) {
        // Each getter returns a new Format, so changing it here leaves other callers untouched.
        // The pretty format already trims text, so trimText changes only raw output.
        Format format = prettyPrint ? Format.getPrettyFormat() : Format.getRawFormat();
        format.setExpandEmptyElements(expandEmptyElements);
        if (trimText) {
            format.setTextMode(Format.TextMode.TRIM);
        }
        return new XMLOutputter(format).outputString(element);
    }
}
