-- Sample rows for the stand-in Process Server database (run after stubs/bpmdb/ProcessServer.sql).

-- A process app snapshot and the toolkit snapshot it depends on
INSERT INTO LSW_SNAPSHOT (SNAPSHOT_ID, BRANCH_ID, SEQ_NUM) VALUES ('snap-app', 'branch-app', 10);
INSERT INTO LSW_SNAPSHOT (SNAPSHOT_ID, BRANCH_ID, SEQ_NUM) VALUES ('snap-tk', 'branch-tk', 5);
INSERT INTO LSW_PROJECT_DEPENDENCY VALUES ('dep-tk', 'snap-tk', CURRENT_TIMESTAMP);
INSERT INTO LSW_DEP_PATH VALUES (1, 'dep-tk');

-- The BPD Claim, whose searchable fields all carry type 1
INSERT INTO LSW_PO_VERSIONS VALUES ('bpd-claim-v1', 'bpd-claim', 25, 'branch-app', 1, NULL);
INSERT INTO LSW_BPD VALUES ('bpd-claim-v1', 'Claim',
'<process name="Claim">
  <privateVariable><name>customer</name><classId>/12.db884a3c-c533-44b7-bb2d-47bec8ad4022</classId></privateVariable>
  <privateVariable><name>claim</name><classId>/12.class-claim</classId></privateVariable>
  <inputParameter><bpdParameterId>2007.param-amount</bpdParameterId></inputParameter>
  <outputParameter><bpdParameterId>2007.param-address</bpdParameterId></outputParameter>
  <searchableField><type>1</type><expression><expression>tw.local.customer</expression></expression></searchableField>
  <searchableField><type>1</type><expression><expression>tw.local.claim.priority</expression></expression></searchableField>
  <searchableField><type>1</type><expression><expression>tw.local.amount</expression></expression></searchableField>
  <searchableField><type>1</type><expression><expression>tw.local.address.city</expression></expression></searchableField>
  <searchableField><type>1</type><expression><expression>tw.local.region</expression></expression></searchableField>
</process>');

-- Its parameters: amount (a system type) and address (a class of the toolkit)
INSERT INTO LSW_PO_VERSIONS VALUES ('param-v1', 'param', 2007, 'branch-app', 1, NULL);
INSERT INTO LSW_BPD_PARAMETER VALUES ('param-v1', 'param-amount', 'amount', 'ref-amount', CURRENT_TIMESTAMP);
INSERT INTO LSW_BPD_PARAMETER VALUES ('param-v1', 'param-address', 'address', 'ref-address', CURRENT_TIMESTAMP);
INSERT INTO LSW_PO_REFERENCE VALUES ('branch-app', 'ref-amount', 1, NULL, 12, '3fa0d7a0-828a-4d60-99cc-db5ed143fc2d', 0);
INSERT INTO LSW_PO_REFERENCE VALUES ('branch-app', 'ref-address', 1, NULL, 12, 'class-address', 1);

-- The classes Claim (in the process app) and Address (in the toolkit)
INSERT INTO LSW_PO_VERSIONS VALUES ('class-claim-v1', 'class-claim', 12, 'branch-app', 1, NULL);
INSERT INTO LSW_CLASS VALUES ('class-claim-v1', 'class-claim', 'Claim',
'<class><property><name>priority</name><classRef>/12.68474ab0-d56f-47ee-b7e9-510b45a2a8be</classRef></property></class>',
CURRENT_TIMESTAMP);
INSERT INTO LSW_PO_VERSIONS VALUES ('class-address-v1', 'class-address', 12, 'branch-tk', 1, NULL);
INSERT INTO LSW_CLASS VALUES ('class-address-v1', 'class-address', 'Address',
'<class><property><name>city</name><classRef>/12.20fdb1a2-f6ec-462e-8627-d49859ba42ae</classRef></property></class>',
CURRENT_TIMESTAMP);
