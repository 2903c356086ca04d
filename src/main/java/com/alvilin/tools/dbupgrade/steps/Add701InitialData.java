package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.tools.SQLFileExec;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.sql.Connection;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * Add 7.0.1 initial data by running the UpgradeInitialDataToTeamworks7sp1 section
 * of the upgrade schema file.
 */

public class Add701InitialData implements DatabaseUpgradeStep {

    public void execute(UpgradeContext ctx) throws Exception {
        // Run the sql insert script
        Connection connection = ctx.getConnection(DatabasePointer.ProcessServerDatabase);
        // Only the named section of the process server upgrade schema file is executed.
        SQLFileExec sqlExec = new SQLFileExec(connection, ctx.getUpgradeSchemaFile(DatabasePointer.ProcessServerDatabase), "UpgradeInitialDataToTeamworks7sp1");
        sqlExec.start();
        // Script failures surface only through this flag, so without the check the upgrade would
        // continue past a failed insert.
        if (sqlExec.isErrorsOccurred()) {
            throw new RuntimeException("Errors occurred while " + getDescription() + ".  Check the log files for details.");
        }
    }

    public String getDescription() {
        // Also embedded in the failure message thrown from execute.
        return "adding new initialData for 7.0.1";
    }

    public boolean shouldExecute(UpgradeContext ctx) {
        
        SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        
        // Does a deployment lock entry already exist?
        int deploymentLockEntry = jdbc.queryForInt("select count(*) from LSW_LOCK where LOCK_ID='DEPLOYMENT_PKG_LOCK_KEY'");
        // Does a runtime server user already exist?
        int tw_runtime_server_user = jdbc.queryForInt("select count(*) from LSW_USR where USER_NAME='tw_runtime_server'");
        // Does a runtime server user_xref entry already exist?
        int tw_runtime_server_user_xref = jdbc.queryForInt("select count(*) from LSW_USR_XREF where USER_NAME='tw_runtime_server'");
        
        // Only run this script on db that are version 7.0.0 and have not had this script run before
        boolean versionAllowed = "7.0.0".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
        // Any existing lock, user or xref row skips the whole step, so a partly applied script is
        // never rerun here; a null or other schema version also skips it.
        if (versionAllowed && deploymentLockEntry == 0 && tw_runtime_server_user == 0 && tw_runtime_server_user_xref == 0) 
            return true;
        
        return false;
    }
}
