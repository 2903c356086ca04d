-- Upgrade schema file of the Performance Data Warehouse database.
-- A section starts at a line "-- @section NAME"; a statement ends with ';' at a line's end.
-- UpgradeTrackingGroupColumns runs each statement of its sections once per string tracked field,
-- with %TRACKING_GROUP_NAME%, %COLUMN_NAME% and %COLUMN_LENGTH% filled in.

-- @section UpgradeTGColumns
ALTER TABLE %TRACKING_GROUP_NAME% ALTER COLUMN %COLUMN_NAME% VARCHAR(%COLUMN_LENGTH%);
