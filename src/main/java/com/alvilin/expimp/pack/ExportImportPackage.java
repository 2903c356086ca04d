package com.alvilin.expimp.pack;

import com.alvilin.core.TeamWorksException;

import java.io.File;
import java.io.IOException;

/**
 * An export package (.twx): a zip holding the descriptor META-INF/package.xml,
 * each object's XML as objects/ID.xml, and the objects' files.
 */
public class ExportImportPackage {
    private final File file;

    public ExportImportPackage(File file) {
        this.file = file;
    }

    /**
     * Every call opens the zip again. The caller must close each reader it gets.
     */
    public ExportImportPackageReader createReader() throws IOException, TeamWorksException {
        return new ExportImportPackageReader(file);
    }
}
