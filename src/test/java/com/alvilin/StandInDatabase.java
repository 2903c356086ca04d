/*
 * Creates a new in-memory H2 database for each instance and runs the given SQL script files into
 * it in order. pointAs can publish the database's connection settings as system properties under a
 * key prefix, so that code reading those properties connects here. sql and text each run one
 * statement on the single connection the instance keeps open.
 */
package com.alvilin;

import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

/** A new in-memory H2 database loaded with scripts named from the project's root. */
public class StandInDatabase {
    /**
     * Shared by all instances, so each gets its own database name (bpm1, bpm2, ...) and tests
     * never see each other's data.
     */
    private static final AtomicInteger count = new AtomicInteger();

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive when connections close, so other code
     * that opens this url still finds the loaded tables.
     */
    public final String url = "jdbc:h2:mem:bpm" + count.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
    public final Connection connection;

    public StandInDatabase(String... scripts) throws Exception {
        connection = DriverManager.getConnection(url, "sa", "");
        // Scripts run in argument order, so a schema script must come before the data script that
        // fills its tables. Paths resolve against the working directory.
        for (String script : scripts) {
            try (Reader reader = new FileReader(script)) {
                RunScript.execute(connection, reader);
            }
        }
    }

    /** Points the settings of the database with this key (ProcessServer, PerformanceServer) here. */
    public StandInDatabase pointAs(String key) {
        System.setProperty(key + ".db.driver", "org.h2.Driver");
        System.setProperty(key + ".db.url", url);
        System.setProperty(key + ".db.username", "sa");
        System.setProperty(key + ".db.password", "");
        System.setProperty(key + ".db.type", "mssql");
        return this;
    }

    public void sql(String statement) throws SQLException {
        connection.createStatement().execute(statement);
    }

    public String text(String query) throws SQLException {
        ResultSet rs = connection.createStatement().executeQuery(query);
        // Gives back only the first column of the first row, or null when no row comes back. For
        // example, a count(*) query returns text such as "0".
        return rs.next() ? rs.getString(1) : null;
    }
}
