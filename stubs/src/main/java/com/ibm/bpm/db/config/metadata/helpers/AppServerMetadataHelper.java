/*
 * Stand-in for IBM BPM's AppServerMetadataHelper, which cannot be had outside the
 * product. Reads one component's entries from a database design file in properties
 * form: COMPONENT.databaseType, .dbType, .providerType, .username, .password and
 * .datasource.PROP.
 */
package com.ibm.bpm.db.config.metadata.helpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppServerMetadataHelper {

	private final String componentName;
	private final Properties design = new Properties();

	public AppServerMetadataHelper(String componentName, String designFilePath) throws IOException {
		this.componentName = componentName;
		InputStream in = new FileInputStream(designFilePath);
		try {
			design.load(in);
		} finally {
			in.close();
		}
	}

	public String getDatabaseType() {
		return get("databaseType");
	}

	public String getDbType() {
		return get("dbType");
	}

	public String getProviderType() {
		return get("providerType");
	}

	public String getDatasourceProp(String name) {
		return get("datasource." + name);
	}

	public String getUsername() {
		return get("username");
	}

	public String getPassword() {
		return get("password");
	}

	private String get(String key) {
		return design.getProperty(componentName + "." + key);
	}
}
