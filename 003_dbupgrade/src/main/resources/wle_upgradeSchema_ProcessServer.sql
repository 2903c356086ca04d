-- Upgrade schema file of the Process Server database.
-- A section starts at a line "-- @section NAME"; a statement ends with ';' at a line's end.

-- @section UpgradeInitialDataToTeamworks7sp1
INSERT INTO LSW_LOCK (LOCK_ID) VALUES ('DEPLOYMENT_PKG_LOCK_KEY');
INSERT INTO LSW_USR (USER_ID, USER_NAME, PASSWD, FULL_NAME, IS_DISABLED)
  SELECT COALESCE(MAX(USER_ID), 0) + 1, 'tw_runtime_server', 'tw_runtime_server', 'Runtime Server', 'F' FROM LSW_USR;
INSERT INTO LSW_USR_XREF (USER_ID, USER_NAME, FULL_NAME)
  SELECT COALESCE(MAX(USER_ID), 0) + 1, 'tw_runtime_server', 'Runtime Server' FROM LSW_USR_XREF;
UPDATE LSW_SYSTEM_SCHEMA SET PROPVALUE = '7.0.1' WHERE PROPNAME = 'DatabaseSchemaVersion';
