/*
 * Tests SchemaUpgradeStep on the Process Server database and context supplied by StepTest. It uses
 * an anonymous subclass that applies at versions 7.0.0 and 7.0.1, runs a named section of the
 * upgrade schema file, and may set a target version and continue past errors. The cases cover
 * version gating, running a section and then setting the version, error handling, and finding the
 * schema file in a folder whose name contains a space.
 */
package com.alvilin.tools.dbupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.tools.dbupgrade.steps.StepTest;
import com.lombardi.langutil.collections.CollectionsFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class SchemaUpgradeStepTest extends StepTest {

    /**
     * getDescription is the only abstract piece the subclass supplies. A null section together
     * with a toVersion is used elsewhere in this file to only move the version.
     */
    private SchemaUpgradeStep step(String section, String toVersion, boolean continueOnError) {
        return new SchemaUpgradeStep(DatabasePointer.ProcessServerDatabase, CollectionsFactory.buildSmallSet("7.0.0", "7.0.1"),
                toVersion, section, continueOnError) {
            public String getDescription() {
                return section;
            }
        };
    }

    /**
     * The schema version is the propvalue of the single row in lsw_system_schema.
     */
    private String version() throws Exception {
        return ps.text("select propvalue from lsw_system_schema");
    }

    @Test
    public void runsFromItsVersionsOnly() throws Exception {
        // The fixture starts at 7.0.0, which is in the step's version set.
        assertTrue(step("RemoveEMInstance", null, false).shouldExecute(ctx));
        version(ps, "7.0.1");
        assertTrue(step("RemoveEMInstance", null, false).shouldExecute(ctx));
        version(ps, "7.5.0");
        // 7.5.0 is in neither of the two accepted versions, so the step declines.
        assertFalse(step("RemoveEMInstance", null, false).shouldExecute(ctx));
    }

    @Test
    public void runsItsSectionThenSetsItsVersion() throws Exception {
        ps.sql("insert into lsw_em_instance values ('em-1', 'Event Manager')");
        step("RemoveEMInstance", null, false).execute(ctx);
        assertEquals("0", ps.text("select count(*) from lsw_em_instance"));
        // With toVersion null, the section runs but the version stays at 7.0.0.
        assertEquals("7.0.0", version());
        step(null, "7.0.1", false).execute(ctx);
        assertEquals("7.0.1", version());
    }

    @Test
    public void failsOnErrorsUnlessToldToContinue() throws Exception {
        try {
            // An unknown section throws, and the version is not moved. With continueOnError true,
            // the same failure is passed over and the version is still set to 7.5.0.
            step("NoSuchSection", "7.5.0", false).execute(ctx);
            fail();
        } catch (TeamWorksRuntimeException e) {
            assertEquals("7.0.0", version());
        }
        step("NoSuchSection", "7.5.0", true).execute(ctx);
        assertEquals("7.5.0", version());
    }

    @Test
    public void findsItsSchemaFileInAFolderWhoseNameHasASpace() throws Exception {
        // The space becomes %20 in the folder's URL. getUpgradeSchemaFile must still return a path
        // that exists on disk.
        Path folder = Files.createDirectories(Paths.get("target", "schema files"));
        Files.copy(Paths.get("target/classes/wle_upgradeSchema_ProcessServer.sql"),
                folder.resolve("wle_upgradeSchema_ProcessServer.sql"), StandardCopyOption.REPLACE_EXISTING);
        // The spaced folder is listed before target/classes, so this copy of the schema file is
        // found first.
        ClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL(), Paths.get("target/classes").toUri().toURL()},
                getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> loaded = findLoadedClass(name);
                // UpgradeContext is defined by this loader itself so that its resource lookups go
                // through the override below. Every other class is delegated to the parent, so
                // DatabasePointer stays the same class the test uses. findLoadedClass comes first
                // so the class is not defined twice.
                return loaded != null ? loaded : name.equals(UpgradeContext.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
            }

            public URL getResource(String name) {
                // Looks only in this loader's own URLs, skipping the parent, so the copy in the
                // spaced folder wins over the one on the test classpath.
                return findResource(name);
            }
        };
        Class<?> context = loader.loadClass(UpgradeContext.class.getName());
        // Reflection is needed because the UpgradeContext loaded here is a different class from
        // the test's, so it cannot be cast.
        String file = (String) context.getMethod("getUpgradeSchemaFile", DatabasePointer.class)
                .invoke(context.newInstance(), DatabasePointer.ProcessServerDatabase);
        assertTrue(file, file.contains("schema files") && new File(file).isFile());
    }
}
