/*
 * Stand-in for WebSphere's WBIConfigDatasourceHelper, which cannot be had outside the
 * product. Builds JDBC URLs for DB2, DB2 for z/OS, Oracle and SQL Server, names their
 * driver classes, and places the driver jars under <was.install.root>/jdbcdrivers/.
 */
package com.ibm.wbi.utils.configservice;

import java.io.File;

public class WBIConfigDatasourceHelper {

	private WBIConfigDatasourceHelper() {
	}

	public static String getDatabaseURL(String name, String host, String port, String databaseType, String providerType) {
		return getDatabaseURL(name, host, port, databaseType, providerType, false);
	}

	public static String getDatabaseURL(String name, String host, String port, String databaseType, String providerType,
			boolean windowsAuthentication) {
		String type = databaseType.replaceAll(" ", "").toUpperCase();
		if (type.startsWith("DB2")) {
			return "jdbc:db2://" + host + ":" + port + "/" + name;
		}
		if (type.equals("ORACLE")) {
			return "jdbc:oracle:thin:@" + host + ":" + port + ":" + name;
		}
		if (type.equals("SQLSERVER")) {
			String url = "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + name;
			return windowsAuthentication ? url + ";integratedSecurity=true" : url;
		}
		throw new IllegalArgumentException("Unsupported database type: " + databaseType);
	}

	public static String getDriverClass(String providerType) {
		return driver(providerType)[0];
	}

	public static String[] getClasspath(String providerType) {
		String[] driver = driver(providerType);
		String jdbcDrivers = System.getProperty("was.install.root", "") + File.separator + "jdbcdrivers";
		return new String[] { jdbcDrivers + File.separator + driver[1] + File.separator + driver[2] };
	}

	/** driver class, folder and jar of a JDBC provider */
	private static String[] driver(String providerType) {
		String provider = providerType.toUpperCase();
		if (provider.contains("DB2")) {
			return new String[] { "com.ibm.db2.jcc.DB2Driver", "DB2", "db2jcc4.jar" };
		}
		if (provider.contains("ORACLE")) {
			return new String[] { "oracle.jdbc.OracleDriver", "Oracle", "ojdbc6.jar" };
		}
		if (provider.contains("SQL SERVER")) {
			return new String[] { "com.microsoft.sqlserver.jdbc.SQLServerDriver", "SQLServer", "sqljdbc4.jar" };
		}
		throw new IllegalArgumentException("Unsupported JDBC provider: " + providerType);
	}
}
