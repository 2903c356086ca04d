/*
 * Reads a database design file for one component through AppServerMetadataHelper and copies its
 * datasource settings (type, provider, name, host, port, credentials, URL, driver class, driver
 * type, JDBC folder and schema) into Ant project properties. Each setter takes the name of the Ant
 * property that should receive one value, and a value is written only if its property name was
 * set. execute first checks that the source file exists, then reads every value and adjusts
 * several of them for a DB2 on z/OS datasource before writing the properties. Any exception raised
 * while reading or writing is rethrown as a BuildException.
 */
package com.alvilin.ant;

import com.ibm.bpm.db.config.metadata.helpers.AppServerMetadataHelper;
import com.ibm.wbi.utils.configservice.WBIConfigDatasourceHelper;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.resources.FileResource;

public class LoadDBDesignFileTask extends Task {
	
	/**
	 * Stays null until setSrcFile is called, and execute fails if it is still null.
	 */
	private FileResource src = null;
	/**
	 * Passed unchanged to the helper together with the design file path.
	 */
	private String componentName;
	
	/**
	 * This field and the ones below it hold Ant property names, not values, and a null name means
	 * that value is not published.
	 */
	private String dbTypeProperty;
	
	private String dbProviderProperty;
	
	private String dbNameProperty;
	
	private String dbHostProperty;
	
	private String dbPortProperty;
	
	private String dbUsernameProperty;
	
	private String dbPasswordProperty;
	
	private String dbUrlProperty;
	
	private String dbDriverProperty;
	
	private String dbDriverTypeProperty;
	
	private String dbJdbcClasspathProperty;
	
	/**
	 * Receives the schema only when the datasource is DB2 on z/OS.
	 */
	private String dbSchemaName;
	/**
	 * Set the file to use
	 */
	public final void setSrcFile(File srcFile) {
		// Only wraps the file here; whether it exists is checked in execute.
		src = new FileResource(srcFile);
	}
	/**
	 * component Name
	 */
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public void setDbTypeProperty(String dbTypeProperty) {
		this.dbTypeProperty = dbTypeProperty;
	}

	public void setDbProviderProperty(String dbProviderProperty) {
		this.dbProviderProperty = dbProviderProperty;
	}

	public void setDbNameProperty(String dbNameProperty) {
		this.dbNameProperty = dbNameProperty;
	}

	public void setDbHostProperty(String dbHostProperty) {
		this.dbHostProperty = dbHostProperty;
	}

	public void setDbPortProperty(String dbPortProperty) {
		this.dbPortProperty = dbPortProperty;
	}

	public void setDbUsernameProperty(String dbUsernameProperty) {
		this.dbUsernameProperty = dbUsernameProperty;
	}

	public void setDbPasswordProperty(String dbPasswordProperty) {
		this.dbPasswordProperty = dbPasswordProperty;
	}
	

	public void setDbUrlProperty(String dbUrlProperty) {
		this.dbUrlProperty = dbUrlProperty;
	}

	public void setDbDriverProperty(String dbDriverProperty) {
		this.dbDriverProperty = dbDriverProperty;
	}

	public String getDbDriverTypeProperty() {
		return dbDriverTypeProperty;
	}

	public void setDbDriverTypeProperty(String dbDriverTypeProperty) {
		this.dbDriverTypeProperty = dbDriverTypeProperty;
	}

	public String getDbJdbcClasspathProperty() {
		return dbJdbcClasspathProperty;
	}

	public void setDbJdbcClasspathProperty(String dbJdbcClasspathProperty) {
		this.dbJdbcClasspathProperty = dbJdbcClasspathProperty;
	}

	public void setDbSchemaName(String dbSchemaName) {
		this.dbSchemaName = dbSchemaName;
	}

	public final void execute() throws BuildException {
        if (src == null) {
            throw new BuildException("A source resource is required.");
        }

        if (!src.isExists()) {
            throw new BuildException("Source resource does not exist: " + src);
        }
		try {
			// The absolute path makes the lookup independent of the directory Ant runs from.
			AppServerMetadataHelper helper = new AppServerMetadataHelper(componentName,src.getFile().getAbsolutePath());
			String databaseType = helper.getDatabaseType();
			String dbType = helper.getDbType();
			String providerType = helper.getProviderType();
			
			String databaseName = helper.getDatasourceProp("databaseName");
			String host = helper.getDatasourceProp("serverName");
			String port = helper.getDatasourceProp("portNumber");
			// whether the database uses Windows authentication
			String winAuth = helper.getDatasourceProp("integratedSecurity");
			
			//db2zOS database
			String connectionLocation ="";
			String dbSchema ="";
			boolean isDB2zOS = false;
			
			// A dbType containing "OS390" switches to z/OS handling, which replaces both the
			// database type and the database name read above.
			if(dbType.contains("OS390")){//if db2zOS
				isDB2zOS = true;
				databaseType = "DB2zOS";//db2zOS database type is DB2zOS
				databaseName = helper.getDatasourceProp("db2zosDbName");
				connectionLocation = helper.getDatasourceProp("dbConnectionLocation");
				dbSchema = helper.getDatasourceProp("schemaName");
				if(dbSchemaName!=null){
					// Written here rather than with the other properties because the schema is
					// only read in the z/OS branch.
					getProject().setProperty(dbSchemaName, dbSchema);
				}
			}
			
			if(dbTypeProperty!=null){
				getProject().setProperty(dbTypeProperty, databaseType);
			}
			if(dbProviderProperty!=null){
				getProject().setProperty(dbProviderProperty, providerType);
			}
			if(dbNameProperty!=null){
				getProject().setProperty(dbNameProperty, databaseName);
			}
			if(dbHostProperty!=null){
				getProject().setProperty(dbHostProperty, host);
			}
			if(dbPortProperty!=null){
				getProject().setProperty(dbPortProperty, port);
			}
			if(dbUsernameProperty!=null){
				getProject().setProperty(dbUsernameProperty, helper.getUsername());
			}
			if(dbPasswordProperty!=null){
				getProject().setProperty(dbPasswordProperty, helper.getPassword());
			}
			if(dbUrlProperty!=null){
				String dbUrl= "";
				// Windows authentication

				if ("true".equalsIgnoreCase(winAuth)) {
					// Windows authentication takes precedence, so a z/OS datasource with
					// integratedSecurity true still builds its URL from the database name.
					dbUrl = WBIConfigDatasourceHelper.getDatabaseURL(databaseName, host, port, databaseType, providerType,
							true);
				} else {
					//if db2zOS
					if(isDB2zOS){
						// connect by location and append the current schema
						dbUrl = WBIConfigDatasourceHelper.getDatabaseURL(connectionLocation, host, port, databaseType, providerType);
						// For a schema of ABC this appends ":currentSchema=ABC;" to the URL built
						// from the connection location.
						dbUrl +=":currentSchema="+dbSchema+";";
						
					}else {
						dbUrl = WBIConfigDatasourceHelper.getDatabaseURL(databaseName, host, port, databaseType, providerType);
					}
				}
				getProject().setProperty(dbUrlProperty, dbUrl);
			}
			if(dbDriverProperty!=null){
				// The driver class depends only on the provider type.
				String driver = WBIConfigDatasourceHelper.getDriverClass(providerType);
				getProject().setProperty(dbDriverProperty, driver);
			}
			if(dbDriverTypeProperty!=null){
				String driverType = helper.getDatasourceProp("driverType");
				if (driverType != null) {
					// Spaces are removed and both parts are upper-cased, so the type "DB2zOS" with
					// driverType "4" gives "DB2ZOS_4". A missing driverType yields an empty
					// string.
					driverType = databaseType.replaceAll(" ", "").toUpperCase() + "_" + driverType.toUpperCase();
				} else {
					driverType = "";
				}
				getProject().setProperty(dbDriverTypeProperty, driverType);
			}
			if(dbJdbcClasspathProperty!=null){
				String[] class_path = WBIConfigDatasourceHelper.getClasspath(providerType);
				// With no classpath entries the property is left unset. Otherwise
				// "/opt/jdbc/db2jcc.jar" as the first entry would give "/opt/jdbc".
				if (class_path != null && class_path.length > 0) {
					// use the parent folder of the first classpath entry
					getProject().setProperty(dbJdbcClasspathProperty, new File(class_path[0]).getParentFile().getAbsolutePath());

				}
			}
		} catch (Exception e) {
			// The original exception is kept as the cause.
			throw new BuildException(e);
		}
    }
}
