package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * This DatabaseUpgradeStep adds values to LSW_PO_REFERENCE.end_seq_num.
 * It modifies rows from LSW_PO_REFERENCE where the end_seq_num is null,
 * basing the update on the next largest start_seq_num value within a reference_id.
 */
public class FixPOReference implements DatabaseUpgradeStep {

  private final static Logger logger = Logger.getLogger(FixPOReference.class.getName());

  /**
   * The order is required. Each branch/reference group comes together with the highest start
   * first, so the previous row holds the next-higher start seq num.
   */
  private static String getSeqQuery =
         "select branch_id, reference_id, start_seq_num, end_seq_num from lsw_po_reference order by branch_id, reference_id, start_seq_num desc";

  @Override
  public void execute(final UpgradeContext ctx) throws Exception {

    SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);

    // We maintain our own connection, and set autocommit to true
    // so each row update is committed on its own.
    jdbc.getJdbcOperations().execute(new ConnectionCallback() {
      public Object doInConnection(Connection connection)
          throws SQLException, DataAccessException
      {
        connection.setAutoCommit(true);

        int itemCount = 0;
        int rowCount = 0;
        int updatedRowCount = 0;

        try {
          // Using a result set where we can update rows
          Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
              ResultSet.CONCUR_UPDATABLE);

          try {
            // Read results of sql query ordered by branch, reference ID, start seq num descending
            ResultSet rs = statement.executeQuery(getSeqQuery);
            String currentBranchId = null;
            String currentReferenceId = null;
            long futureStartSeqNum = 0;

            while (rs.next()) {
              rowCount++;

              String branchId = rs.getString(1);
              String referenceId = rs.getString(2);

              // A new group resets the carried value, so the group's highest row is never filled
              // and its end stays null.
              if (!(branchId.equals(currentBranchId) && referenceId.equals(currentReferenceId))) {
                currentBranchId = branchId;
                currentReferenceId = referenceId;
                futureStartSeqNum = 0;
                itemCount++;
              }

              // Get values for this row
              long startSeqNum = rs.getLong(3);
              // The value is read only so that wasNull reports whether end_seq_num is null.
              rs.getLong(4);
              boolean endSeqNumNull = rs.wasNull();

              // If there was a previous start seq num (futureStartSeqNum is non-zero),
              // and we have a null end seq num, use the futureStartSeqNum
              if (futureStartSeqNum != 0 && endSeqNumNull) {
                rs.updateLong(4, futureStartSeqNum);
                // With auto-commit on, each updated row is committed as soon as it is written.
                rs.updateRow();
                updatedRowCount++;
              }

              // Record the start seq num value for the next iteration
              futureStartSeqNum = startSeqNum;

              // Progress is logged every 5000 rows.
              if (rowCount % 5000 == 0) {
                logger.fine("Processing row " + rowCount);
              }
            }
          }
          finally {
            statement.close();
          }
        }
        finally {
          logger.fine("Processed " + itemCount + " items");
          logger.fine("Updated " + updatedRowCount + "/" + rowCount + " rows");
          // Close our connection
          connection.close();
        }

        return null;
      }
    });
  }

  @Override
  public String getDescription() {
    return "update LSW_PO_REFERENCE's end_seq_num";
  }

  @Override
  public boolean shouldExecute(UpgradeContext ctx) {
    // Skip this step unless the process server schema version is 7.0.1
    return "7.0.1".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
  }
}
