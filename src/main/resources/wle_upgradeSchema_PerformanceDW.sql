-- Upgrade schema file of the Performance Data Warehouse database.
-- A section starts at a line "-- @section NAME"; a statement ends with ';' at a line's end.
-- UpgradeTrackingGroupColumns runs each statement of its sections once per string tracked field,
-- with %TRACKING_GROUP_NAME%, %COLUMN_NAME% and %COLUMN_LENGTH% filled in.

-- @section PerfUpgradeTo710
ALTER TABLE LSW_TIMING_INTERVAL ADD IS_AUTO CHAR(1);

-- @section UpgradeTGIndices
CREATE INDEX %TRACKING_GROUP_NAME%_%COLUMN_NAME% ON %TRACKING_GROUP_NAME% (%COLUMN_NAME%);

-- @section PerfUpgradeTo720
-- no schema changes

-- @section UpgradeTGColumns
ALTER TABLE %TRACKING_GROUP_NAME% ALTER COLUMN %COLUMN_NAME% VARCHAR(%COLUMN_LENGTH%);

-- @section UpgradeViewTasksColumns
DROP VIEW TASKS;
CREATE VIEW TASKS AS SELECT TASK_ID, SUBJECT, STATUS, DUE_DATE FROM LSW_TASK;

-- @section PerfUpgradeTo750
-- no schema changes
