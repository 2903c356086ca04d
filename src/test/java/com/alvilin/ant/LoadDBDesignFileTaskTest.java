/*
 * Tests LoadDBDesignFileTask by running it in a fresh Ant project against
 * examples/design.properties, then reading back the Ant properties it sets for one database
 * component: type, name, url, driver, driver type, JDBC classpath and schema. The cases cover
 * plain DB2, DB2 for z/OS with a schema, SQL Server with integrated security, and a source file
 * that is missing or does not exist.
 */
package com.alvilin.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

public class LoadDBDesignFileTaskTest {

    /**
     * Configures the task, executes it and returns the project so its properties can be inspected.
     * Passing null for src skips setSrcFile, which exercises the task's missing-source error.
     */
    private Project load(String component, File src) {
        Project project = new Project();
        project.init();
        LoadDBDesignFileTask task = new LoadDBDesignFileTask();
        task.setProject(project);
        if (src != null) {
            task.setSrcFile(src);
        }
        task.setComponentName(component);
        // Each value goes into a property with a short fixed name, and those names are what the
        // assertions pass to getProperty.
        task.setDbTypeProperty("type");
        task.setDbNameProperty("name");
        task.setDbUrlProperty("url");
        task.setDbDriverProperty("driver");
        task.setDbDriverTypeProperty("driverType");
        task.setDbJdbcClasspathProperty("jdbcClasspath");
        task.setDbSchemaName("schema");
        task.execute();
        return project;
    }

    private Project load(String component) {
        return load(component, new File("examples/design.properties"));
    }

    @Test
    public void setsPropertiesFromTheDesignFile() {
        Project p = load("BPM_ProcessServer");
        assertEquals("DB2", p.getProperty("type"));
        assertEquals("BPMDB", p.getProperty("name"));
        assertEquals("jdbc:db2://db2.example.com:50000/BPMDB", p.getProperty("url"));
        assertEquals("com.ibm.db2.jcc.DB2Driver", p.getProperty("driver"));
        assertEquals("DB2_4", p.getProperty("driverType"));
        // Only the ending is compared, and it is built with File.separator, so the check does not
        // depend on the leading directories or on the platform.
        assertTrue(p.getProperty("jdbcClasspath").endsWith(File.separator + "jdbcdrivers" + File.separator + "DB2"));
        // The task sets no schema property for this component, so getProperty returns null.
        assertNull(p.getProperty("schema"));
    }

    @Test
    public void connectsToDb2ForZosByLocationWithItsSchema() {
        Project p = load("BPM_PerformanceDW");
        assertEquals("DB2zOS", p.getProperty("type"));
        assertEquals("PDWDB", p.getProperty("name"));
        assertEquals("PDWSCHEMA", p.getProperty("schema"));
        assertEquals("jdbc:db2://zos.example.com:446/ZOSLOC1:currentSchema=PDWSCHEMA;", p.getProperty("url"));
        assertEquals("DB2ZOS_4", p.getProperty("driverType"));
    }

    @Test
    public void usesWindowsAuthenticationWhenIntegratedSecurityIsSet() {
        Project p = load("WBI_CommonDB");
        assertEquals("jdbc:sqlserver://sql.example.com:1433;databaseName=CMNDB;integratedSecurity=true", p.getProperty("url"));
        assertEquals("com.microsoft.sqlserver.jdbc.SQLServerDriver", p.getProperty("driver"));
        // The driver type property is set for this component, but to an empty string rather than
        // left unset.
        assertEquals("", p.getProperty("driverType"));
    }

    @Test
    public void refusesAMissingOrNonexistentSource() {
        // Two failure cases share one test. In each, fail() is reached only if load returns
        // without throwing a BuildException.
        try {
            load("BPM_ProcessServer", null);
            fail();
        } catch (BuildException e) {
            assertEquals("A source resource is required.", e.getMessage());
        }
        try {
            load("BPM_ProcessServer", new File("examples/no-such-design.properties"));
            fail();
        } catch (BuildException e) {
            // Only the prefix is checked, because the message goes on with the file's path.
            assertTrue(e.getMessage().startsWith("Source resource does not exist: "));
        }
    }
}
