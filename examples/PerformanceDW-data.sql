-- Sample rows for the stand-in Performance Data Warehouse database (run after stubs/bpmdb/PerformanceDW.sql).

INSERT INTO LSW_TIMING_INTERVAL VALUES (1, 'Claim handling');
INSERT INTO LSW_TASK VALUES (1, 'Review claim', 'Received', TIMESTAMP '2011-05-09 17:00:00');

-- The tracking group Claims with its table: two string fields and a number
CREATE TABLE TRACKING_CLAIMS (CUSTOMER VARCHAR(64), REGION VARCHAR(64), AMOUNT DECIMAL(12, 2));
INSERT INTO LSW_TABLE VALUES (1, 'dbo.TRACKING_CLAIMS');
INSERT INTO LSW_TRACKING_GROUP VALUES (1, 'Claims', 1);
INSERT INTO LSW_TRACKED_FIELD VALUES (1, 'customer', 0), (1, 'region', 0), (1, 'amount', 1);
