package com.alvilin.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one section of an SQL file on a connection, then commits.
 * A section starts at a line "-- @section NAME" and runs to the next one; a statement
 * ends with ';' at the end of a line; other lines starting with "--" are comments.
 * A statement that fails is logged and recorded, and the rest still run.
 */
public class SQLFileExec {
  private static final Logger logger = Logger.getLogger(SQLFileExec.class.getName());
  private static final String SECTION_START = "-- @section ";

  private final Connection connection;
  private final String file;
  private final String section;
  private boolean errorsOccurred = false;

  public SQLFileExec(Connection connection, String file, String section) {
    this.connection = connection;
    this.file = file;
    this.section = section;
  }

  public void start() throws IOException, SQLException {
    boolean inSection = false;
    boolean found = false;
    StringBuilder statement = new StringBuilder();
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
    try {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        String trimmed = line.trim();
        if (trimmed.startsWith(SECTION_START)) {
          // A header line switches inSection on or off, so lines under other sections are skipped
          // until the wanted name appears again. If the same name heads several sections, all of
          // them run.
          inSection = trimmed.substring(SECTION_START.length()).trim().equals(section);
          found |= inSection;
        } else if (inSection && !trimmed.startsWith("--") && trimmed.length() > 0) {
          // The untrimmed line and its newline are kept, so a statement spread over several lines
          // keeps its layout until a line ends with ';'.
          statement.append(line).append('\n');
          if (trimmed.endsWith(";")) {
            String sql = statement.toString().trim();
            // The trailing ';' is removed before execution. Text that never reaches a line ending
            // in ';' is not executed.
            doSQL(sql.substring(0, sql.length() - 1));
            statement.setLength(0);
          }
        }
      }
    } finally {
      reader.close();
    }
    // A missing section counts as an error, but the commit below still runs.
    if (!found) {
      logger.severe("Section " + section + " not found in " + file);
      errorsOccurred = true;
    }
    // The commit also runs after failed statements, so the ones that succeeded are kept.
    connection.commit();
  }

  /**
   * A failure is logged and flagged but not rethrown, so later statements in the section still
   * run.
   */
  public void doSQL(String strToExecute) {
    logger.fine("Executing: " + strToExecute);
    try {
      Statement statement = connection.createStatement();
      try {
        statement.execute(strToExecute);
      } finally {
        statement.close();
      }
    } catch (SQLException e) {
      logger.log(Level.SEVERE, "Failed: " + strToExecute, e);
      errorsOccurred = true;
    }
  }

  public boolean isErrorsOccurred() {
    return errorsOccurred;
  }
}
