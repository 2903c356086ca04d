/*
 * Opens a package zip and parses its META-INF/package.xml into a PackageDescriptor at
 * construction, then serves object XML and file entries by path from the same open ZipFile until
 * close is called. Every lookup goes through entry, which turns an absent entry into an
 * IOException naming the path and the zip. XML is parsed by read with a fresh SAXBuilder on each
 * call.
 */
package com.alvilin.expimp.pack;

import com.alvilin.client.persistence.common.ID;
import com.alvilin.core.TeamWorksException;
import com.alvilin.schema.teamworks.x700.xpackage.PackageDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads an open export package; close it when done.
 */
public class ExportImportPackageReader {
    private final ZipFile zip;
    private final PackageDescriptor descriptor;

    /**
     * If reading the descriptor fails, the zip is closed before rethrowing, so a failed
     * constructor leaves no file open; a JDOM parse error is wrapped in TeamWorksException, while
     * IO and runtime failures are rethrown as they are.
     */
    ExportImportPackageReader(File file) throws IOException, TeamWorksException {
        zip = new ZipFile(file);
        try {
            descriptor = new PackageDescriptor(read("META-INF/package.xml"));
        } catch (JDOMException e) {
            zip.close();
            throw new TeamWorksException(e);
        } catch (IOException | RuntimeException e) {
            zip.close();
            throw e;
        }
    }

    public PackageDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The XML of the object with this external id, from objects/ID.xml.
     */
    public Element getObjectXml(String id) throws IOException, JDOMException {
        return read("objects/" + id + ".xml");
    }

    public InputStream getObjectFileInputStream(ID<?> id, String path) throws IOException {
        return zip.getInputStream(entry(path));
    }

    public long getObjectFileSize(ID<?> id, String path) throws IOException {
        // ZipEntry.getSize returns -1 when the zip does not record the entry's size.
        return entry(path).getSize();
    }

    public void close() throws IOException {
        zip.close();
    }

    private ZipEntry entry(String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException("No " + path + " in " + zip.getName());
        }
        return entry;
    }

    private Element read(String path) throws IOException, JDOMException {
        // The stream is closed in the finally block whether parsing succeeds or fails.
        InputStream in = zip.getInputStream(entry(path));
        try {
            // package XML must not pull in external entities or DTDs
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(in).getRootElement();
        } finally {
            in.close();
        }
    }
}
