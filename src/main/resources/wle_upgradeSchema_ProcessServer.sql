-- Upgrade schema file of the Process Server database.
-- A section starts at a line "-- @section NAME"; a statement ends with ';' at a line's end.

-- @section UpgradeJcryptClasspath
UPDATE LSW_SYSTEM SET "VALUE" = REPLACE("VALUE", 'jcrypt.jar', 'jcrypt-2.0.jar') WHERE "KEY" = 'Classpath';

-- @section UpgradeProcSchemaToTeamworks7SP1
-- no schema changes

-- @section UpgradeInitialDataToTeamworks7sp1
INSERT INTO LSW_LOCK (LOCK_ID) VALUES ('DEPLOYMENT_PKG_LOCK_KEY');
INSERT INTO LSW_USR (USER_ID, USER_NAME, PASSWD, FULL_NAME, IS_DISABLED)
  SELECT COALESCE(MAX(USER_ID), 0) + 1, 'tw_runtime_server', 'tw_runtime_server', 'Runtime Server', 'F' FROM LSW_USR;
INSERT INTO LSW_USR_XREF (USER_ID, USER_NAME, FULL_NAME)
  SELECT COALESCE(MAX(USER_ID), 0) + 1, 'tw_runtime_server', 'Runtime Server' FROM LSW_USR_XREF;
UPDATE LSW_SYSTEM_SCHEMA SET PROPVALUE = '7.0.1' WHERE PROPNAME = 'DatabaseSchemaVersion';

-- @section UpdateTwRuntimeServerPassword
UPDATE LSW_USR SET PASSWD = 'h3JtYW50aW1lX3NlcnZlcl83MDE=' WHERE USER_NAME = 'tw_runtime_server';

-- @section ProcUpgradeTo710
DROP INDEX LSWC_IC_NUQ3;

-- @section UpdateTaskStartTime
UPDATE LSW_TASK SET START_TIME = RCVD_DATETIME WHERE START_TIME IS NULL;

-- @section WSConnectorEndpoint
UPDATE LSW_WS_CONNECTOR SET ENDPOINT = REPLACE(WSDL_URL, '?wsdl', '') WHERE ENDPOINT IS NULL;

-- @section ProcUpgradeTo7101
-- no schema changes

-- @section ProcUpgradeTo720
-- no schema changes

-- @section UpgradeProjectOwnerToTeamworks720
UPDATE LSW_PROJECT SET OWNER_ID = (SELECT USER_ID FROM LSW_USR WHERE USER_NAME = 'tw_author')
  WHERE SHORT_NAME IN ('TWP', 'TWQST');

-- @section UpgradeInitialDataToTeamworks720
INSERT INTO LSW_USR_GRP_XREF (GROUP_ID, GROUP_NAME)
  SELECT 15, 'ProcessOwners' WHERE NOT EXISTS (SELECT 1 FROM LSW_USR_GRP_XREF WHERE GROUP_ID = 15);
INSERT INTO LSW_USR_GRP_XREF (GROUP_ID, GROUP_NAME)
  SELECT 16, 'AllUsers' WHERE NOT EXISTS (SELECT 1 FROM LSW_USR_GRP_XREF WHERE GROUP_ID = 16);

-- @section UpgradeProjectDefaults
UPDATE LSW_PROJECT SET IS_TOOLKIT = 'F' WHERE IS_TOOLKIT IS NULL;

-- @section UpgradeEnvVarValues
UPDATE LSW_ENV_VAR SET "VALUE" = DEFAULT_VALUE WHERE "VALUE" IS NULL;

-- @section ProcUpgradeTo750
-- no schema changes

-- @section ProcUpgradeTo750Phase2
-- no schema changes

-- @section RemoveEMInstance
DELETE FROM LSW_EM_INSTANCE;

-- @section ProcUpgradeTo751
-- no schema changes
