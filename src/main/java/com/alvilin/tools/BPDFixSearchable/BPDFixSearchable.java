/*
 * Reads JDBC settings, opens one database connection and passes it to BPDFixer, which corrects the
 * type recorded for searchable fields in stored BPD XML. Settings come from the first source that
 * supplies them: system properties, then a resource bundle, then positional command-line
 * arguments. If none of these applies, usage is printed and the process exits with status 1. The
 * connection is closed in a finally block whether or not the fix run succeeds, and a failure to
 * close is only printed.
 */
package com.alvilin.tools.BPDFixSearchable;

import com.alvilin.utility.CipherHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * BPDFixSearchable fixes the 'types' for searchable fields in BPD definitions.
 */
public class BPDFixSearchable {
    /**
     * Connection settings fixed at construction; fixBPDs and loadDriverClass read them, and
     * dbUserName and dbPassword may be null.
     */
    private String driverClassName;
    private String jdbcUrl;
    private String dbUserName;
    private String dbPassword;

    private BPDFixSearchable( final String driverClassName,
            final String jdbcUrl, final String dbUserName,
            final String dbPassword ) {
        this.driverClassName = driverClassName;
        this.jdbcUrl = jdbcUrl;
        this.dbUserName = dbUserName;
        this.dbPassword = dbPassword;
    }

    private void fixBPDs() throws Exception {
        // The driver class is loaded before DriverManager is asked for a connection, so a driver
        // that registers itself when its class initialises is available; a missing class ends the
        // run with ClassNotFoundException.
        loadDriverClass();

        Connection conn = null;
        try {
            conn =
                    DriverManager.getConnection( jdbcUrl, dbUserName, dbPassword );
            // BPDFixer only borrows the connection; closing it stays with this method.
            new BPDFixer( conn ).begin();
        } finally {
            if ( conn != null ) {
                try {
                    conn.close();
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadDriverClass() throws ClassNotFoundException {
        Class.forName( driverClassName );
    }

    public static void main( final String[] args ) throws Exception {
        // initialize settings from system properties
        boolean foundConfig = false;
        String driverClassName = null;
        String jdbcUrl = null;
        String dbUserName = null;
        String dbPassword = null;

        // Only the presence of the Driver property selects this source; the URL, user and password
        // properties are then read as they are and may be null.
        if ( System.getProperty( "com.alvilin.tools.DBLoad.Driver" ) != null ) {
            driverClassName =
                    System.getProperty( "com.alvilin.tools.DBLoad.Driver" );
            jdbcUrl =
                    System.getProperty( "com.alvilin.tools.DBLoad.DBUrl" );
            dbUserName =
                    System.getProperty( "com.alvilin.tools.DBLoad.UserName" );
            dbPassword =
                    System.getProperty( "com.alvilin.tools.DBLoad.Password" );
            foundConfig = true;
        }

        // if not found, initialize settings from resource bundle
        if ( !foundConfig ) {
            ResourceBundle properties = null;
            try {
                // If no bundle is found, MissingResourceException leaves foundConfig false, so the
                // command-line step below can still apply.
                properties = getResourceBundle();
                foundConfig = true;
            }

            // no bundle, keep going
            catch ( MissingResourceException mre ) {
            }

            if ( foundConfig ) {
                // A missing key makes getString throw MissingResourceException, which is not
                // caught here and ends main.
                driverClassName = properties.getString( "dbdriver" );
                jdbcUrl = properties.getString( "dburl" );
                dbUserName = properties.getString( "dbuser" );
                // decrypt the encoded password in properties file
                if ( jdbcUrl.indexOf( "JSQLConnect" ) >= 0
                        && jdbcUrl.indexOf( "trustedAuthentication=true" ) >= 0 ) {
                    // When the URL contains both substrings, the stored value is taken as written,
                    // without decryption.
                    dbPassword = properties.getString( "dbpassword" );
                } else {
                    // Otherwise the bundle value is passed through CipherHelper to get the plain
                    // password.
                    dbPassword =
                            CipherHelper.getTeamworksInstance().decrypt( properties.getString( "dbpassword" ) );
                }
            }
        }

        // if still not setup, get settings from command arguments
        if ( !foundConfig && ( args.length >= 2 ) ) {
            // Arguments are used only when neither earlier source applied and at least two are
            // given; user and password are optional, so with three arguments args[2] is the user
            // and the password is null.
            driverClassName = args[ 0 ];
            jdbcUrl = args[ 1 ];
            dbUserName = ( args.length < 3 ) ? null : args[ 2 ];
            dbPassword = ( args.length < 4 ) ? null : args[ 3 ];
            foundConfig = true;
        }
        if ( !foundConfig ) {
            usage();
            System.exit( 1 );
        }

        // The password is not echoed, only driver, URL and user.
        System.out.println( "Using JDBC driver: " + driverClassName );
        System.out.println( "Using JDBC URL: " + jdbcUrl );
        System.out.println( "Logging into the database as user: " + dbUserName
                + "\n" );

        new BPDFixSearchable( driverClassName, jdbcUrl, dbUserName, dbPassword ).fixBPDs();
    }

    private static ResourceBundle getResourceBundle() {
        // The bundle base name comes from the resourceBundleName property and defaults to
        // "DBLoad".
        String resourceBundleName =
                System.getProperty( "resourceBundleName", "DBLoad" );
        // ResourceBundle.getBundle expects a base name, so a trailing ".properties" is cut off;
        // for example "site.properties" becomes "site".
        if ( resourceBundleName.endsWith( ".properties" ) ) {
            int suffixStart =
                    resourceBundleName.lastIndexOf( ".properties" );
            resourceBundleName =
                    resourceBundleName.substring( 0, suffixStart );
        }

        return ResourceBundle.getBundle( resourceBundleName );
    }

    private static void usage() {
        System.err.println( "Usage: java "
                + BPDFixSearchable.class.getName()
                + " <driver class name> " + "<JDBC URL> <DB user> <password>" );
    }
}
