/*
 * Inserts the bpmAuthor user and the administrative user named in the upgrade context into the
 * process server's user tables, each only when its LSW_USR row is missing, so the step can run on
 * every upgrade. All work happens inside one ConnectionCallback: three insert statements are
 * prepared up front, insertUserRows fills LSW_USR and then LSW_USR_XREF and group memberships, and
 * updatePriKeyTable moves the key allocator forward afterwards. The context's transaction is
 * committed only after the callback returns without throwing.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;
import com.alvilin.utility.crypto.DigestConfiguration;
import com.alvilin.utility.crypto.PasswordService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class Add750Users implements DatabaseUpgradeStep {
    private static final Logger logger = Logger.getLogger(Add750Users.class.getName());

    /**
     * Group memberships given to new users; each constant carries the group_id written to
     * LSW_USR_GRP_MEM_XREF, so changing a number changes which group row the user joins.
     */
    private enum InternalGroup {
        Debug(2), TWAdmins(3), TWAuthors(4), PortalAdmins(11), ProcessOwners(15), AllUsers(16);

        private final int id;

        InternalGroup(int id) {
            this.id = id;
        }
    }

    /**
     * Amount added to LSW_PRI_KEY.HIGH_KEY for each user table after inserts, e.g. a HIGH_KEY of
     * 1000 becomes 1050.
     */
    private static final int blockSize = 50;

    private static final String PREREQ_CHECK_QUERY = "select count (*) from lsw_usr where user_name = ?";
    private static final String PREREQ_XREF_CHECK_QUERY = "select count(*) from lsw_usr_xref where user_name = ?";
    /**
     * New ids are taken as this maximum plus one, so they follow the existing rows rather than the
     * LSW_PRI_KEY allocator; that is why the allocator is pushed forward afterwards.
     */
    private static final String USER_ID_QUERY =  "select max(user_id) from lsw_usr";
    private static final String USER_XREF_ID_QUERY =  "select max(user_id) from lsw_usr_xref";
    private static final String HIGH_KEY_QUERY = "select high_key from lsw_pri_key where table_id = ?"; 
    private static final String UPDATE_HIGH_KEY_QUERY = "update lsw_pri_key set high_key = ? where table_id = ?"; 
    private static final String USER_INSERT_QUERY = "insert into lsw_usr(user_id, user_name, passwd, full_name, is_disabled, old_passwords) values (?, ?, ?, ?, ?, ?)";
    private static final String USER_XREF_INSERT_QUERY = "insert into lsw_usr_xref(user_id, user_name, full_name) values (?, ?, ?)";
    private static final String USER_GRP_MEM_XREF_INSERT_QUERY = "insert into lsw_usr_grp_mem_xref(user_id, group_id) values (?, ?)";
    
    private static final String BPM_AUTHOR_USERNAME = "bpmAuthor";
    private static final String BPM_AUTHOR_FULLNAME = "Internal Author user";
    private static final String ADMIN_FULLNAME = "Administrator";
 
    public String getDescription() {
        return "Add " + BPM_AUTHOR_USERNAME + " and administrative security user to LSW_USR, LSW_USR_XREF and LSW_USR_GRP_MEM_XREF tables";
    }

    /**
     * Always true; each insert is guarded by its own existence check, so repeated runs add no
     * duplicate users.
     */
    public boolean shouldExecute(UpgradeContext ctx) {
        return true;
    }
    
    public void execute(final UpgradeContext ctx) throws Exception {
        final SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        
        final String adminUsername = ctx.getAdministrativeUsername();
        final String adminPassword = ctx.getAdministrativePassword();
        
        jdbc.getJdbcOperations().execute(
                new ConnectionCallback() {
        
                    public Object doInConnection(Connection connection) 
                                            throws SQLException, DataAccessException {
                        // 1. Create prepared statement
                        HashMap<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();
                        statements.put(USER_INSERT_QUERY, connection.prepareStatement(USER_INSERT_QUERY));
                        statements.put(USER_XREF_INSERT_QUERY, connection.prepareStatement(USER_XREF_INSERT_QUERY));
                        statements.put(USER_GRP_MEM_XREF_INSERT_QUERY, connection.prepareStatement(USER_GRP_MEM_XREF_INSERT_QUERY));
                        
                        // Set when either user is inserted; the key tables are only bumped in that
                        // case, so a run that adds nobody leaves LSW_PRI_KEY untouched.
                        boolean needsHighKeyUpdate = false;
                        try {
                            // 2. Add bpmAuthor user if needed.
                            if (jdbc.queryForInt(PREREQ_CHECK_QUERY, BPM_AUTHOR_USERNAME) == 0) {
                                // bpmAuthor gets a random UUID as its password, encrypted like any
                                // new password, so its plain text is kept nowhere in this code.
                                String bpmAuthorPassword = PasswordService.encryptNewPassword(new DigestConfiguration(), UUID.randomUUID().toString());
                                insertUserRows(statements, BPM_AUTHOR_USERNAME, BPM_AUTHOR_FULLNAME, bpmAuthorPassword, EnumSet.of(InternalGroup.TWAuthors, InternalGroup.AllUsers));
                                needsHighKeyUpdate = true;
                                
                            } else if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "user " + BPM_AUTHOR_USERNAME + " is already present in LSW_USR table");
                            }
                                
                            // 3. Add administrative user that the customer selected.
                            if (!adminUsername.isEmpty()) {
                                if (jdbc.queryForInt(PREREQ_CHECK_QUERY, adminUsername) == 0) {
                                    // The password is only required when the user will actually be
                                    // created; throwing here aborts the callback before the key
                                    // update and before the commit.
                                    if (adminPassword.isEmpty()) {
                                        throw new TeamWorksRuntimeException("No password is given for the administrative user " + adminUsername);
                                    }
                                    String encryptedPassword = PasswordService.encryptNewPassword(new DigestConfiguration(), adminPassword);
                                    // The administrator joins every InternalGroup, six in all.
                                    insertUserRows(statements, adminUsername, ADMIN_FULLNAME, encryptedPassword, EnumSet.allOf(InternalGroup.class));
                                    needsHighKeyUpdate = true;
                                } else if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "user " + adminUsername + " is already present in LSW_USR table");
                                }
                            }                                
                            if (needsHighKeyUpdate) {
                                // Both tables are bumped even if only one got a row, since
                                // insertUserRows can add to both.
                                updatePriKeyTable("LSW_USR");
                                updatePriKeyTable("LSW_USR_XREF");
                            }
                        }
                        finally {
                            closeStatements(statements);
                        }
                        return null;
                    }
                    
                    // Reads the current HIGH_KEY for the table and writes it back raised by
                    // blockSize.
                    private void updatePriKeyTable(String tableId) {
                        int highKey = jdbc.queryForInt(HIGH_KEY_QUERY, tableId) + blockSize;
                        jdbc.update(UPDATE_HIGH_KEY_QUERY, highKey, tableId);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "HIGH_KEY value is updated to " + highKey + " for " + tableId);
                        }
                    }
                    
                    // Adds one user: an LSW_USR row with id max(user_id)+1, then, only if no
                    // LSW_USR_XREF row exists for the name, an xref row with its own max+1 id and
                    // one group-membership row per requested group keyed by that xref id.
                    private void insertUserRows(HashMap<String, PreparedStatement> statements, 
                                                String username, 
                                                String fullName, 
                                                String password,
                                                EnumSet<InternalGroup> groups
                                                ) 
                                            throws SQLException {
                        // On an empty table max(user_id) is SQL NULL, which queryForInt turns into
                        // 0, so the first id would be 1.
                        int userId = jdbc.queryForInt(USER_ID_QUERY);
                        PreparedStatement stmt  = statements.get(USER_INSERT_QUERY);
                        stmt.setInt(1, ++userId);
                        stmt.setString(2, username);
                        stmt.setString(3, password);
                        stmt.setString(4, fullName);
                        // is_disabled is written as "F", creating the user as not disabled.
                        stmt.setString(5, "F");
                        // old_passwords is seeded with the same encrypted password as passwd.
                        stmt.setString(6, password);
                        stmt.execute();
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "user " + username + " is added to LSW_USR table");
                        }

                        // When the xref row already exists, group memberships are not added
                        // either, so such a user keeps only the memberships it already has.
                        if (jdbc.queryForInt(PREREQ_XREF_CHECK_QUERY, username) == 0) {
                            int userXrefId = jdbc.queryForInt(USER_XREF_ID_QUERY);
                            stmt = statements.get(USER_XREF_INSERT_QUERY);
                            stmt.setInt(1, ++userXrefId);
                            stmt.setString(2, username);
                            stmt.setString(3, fullName);
                            stmt.execute();
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "user " + username + " is added to LSW_USR_XREF table");
                            }
                            
                            stmt = statements.get(USER_GRP_MEM_XREF_INSERT_QUERY);
                            // Membership rows use the xref id, not the LSW_USR id; the two can
                            // differ, e.g. LSW_USR max 7 and LSW_USR_XREF max 9 give user_id 8 and
                            // xref id 10.
                            stmt.setInt(1, userXrefId);
                            for (InternalGroup group : groups) {
                                stmt.setInt(2, group.id);
                                stmt.execute();
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "user " + username + " was added to " + group.name() + " group");
                                }
                            }
                        } else if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "user " + username + " is already present in LSW_USR_XREF table");
                        }
                    }

                    private void closeStatements(HashMap<String, PreparedStatement> stmts) {
                        for (PreparedStatement stmt : stmts.values()) {
                            // A close failure is ignored so the remaining statements still get
                            // closed.
                            try {stmt.close();} catch (SQLException ignore) {}
                        }
                    }
                }
        );
        // Reached only when the callback returned normally; an exception thrown inside it skips
        // this commit.
        ctx.commitTransaction(DatabasePointer.ProcessServerDatabase);
    }
}
