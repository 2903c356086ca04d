-- Sample rows for the stand-in Process Server database (run after stubs/bpmdb/ProcessServer.sql).

-- A process app snapshot and the toolkit snapshot it depends on
INSERT INTO LSW_PROJECT (PROJECT_ID, SHORT_NAME, NAME) VALUES ('proj-claims', 'CLM', 'Claims');
INSERT INTO LSW_SNAPSHOT (SNAPSHOT_ID, BRANCH_ID, SEQ_NUM, PROJECT_ID, NAME, IS_ACTIVE)
  VALUES ('snap-app', 'branch-app', 10, 'proj-claims', '1.0', 'T');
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
-- a later version of the amount reference, whose earlier version was left open
INSERT INTO LSW_PO_REFERENCE VALUES ('branch-app', 'ref-amount', 3, NULL, 12, '3fa0d7a0-828a-4d60-99cc-db5ed143fc2d', 0);

-- The classes Claim (in the process app) and Address (in the toolkit)
INSERT INTO LSW_PO_VERSIONS VALUES ('class-claim-v1', 'class-claim', 12, 'branch-app', 1, NULL);
INSERT INTO LSW_CLASS VALUES ('class-claim-v1', 'class-claim', 'Claim',
'<class><property><name>priority</name><classRef>/12.68474ab0-d56f-47ee-b7e9-510b45a2a8be</classRef></property></class>',
CURRENT_TIMESTAMP);
INSERT INTO LSW_PO_VERSIONS VALUES ('class-address-v1', 'class-address', 12, 'branch-tk', 1, NULL);
INSERT INTO LSW_CLASS VALUES ('class-address-v1', 'class-address', 'Address',
'<class><property><name>city</name><classRef>/12.20fdb1a2-f6ec-462e-8627-d49859ba42ae</classRef></property></class>',
CURRENT_TIMESTAMP);

-- What the upgrade steps change

-- The portal (TWP) with a snapshot for each release, the quick start tutorial (TWQST),
-- two projects sharing a short name and one without a short name
INSERT INTO LSW_PROJECT (PROJECT_ID, SHORT_NAME, NAME) VALUES ('proj-portal', 'TWP', 'Process Portal'),
  ('proj-qst', 'TWQST', 'Quick Start Tutorial'), ('proj-hr-1', 'HR', 'Hiring'), ('proj-hr-2', 'HR', 'Human Resources'),
  ('proj-ob', NULL, 'Customer Onboarding');
INSERT INTO LSW_SNAPSHOT (SNAPSHOT_ID, BRANCH_ID, SEQ_NUM, PROJECT_ID, NAME, IS_ACTIVE) VALUES
  ('snap-twp-700', 'branch-twp', 1, 'proj-portal', '7.0.0 GA', 'T'), ('snap-twp-701', 'branch-twp', 2, 'proj-portal', '7.0.1', 'T'),
  ('snap-twp-710', 'branch-twp', 3, 'proj-portal', '7.1.0', 'T'), ('snap-twp-720', 'branch-twp', 4, 'proj-portal', '7.2.0', 'T');

-- The server classpath and two passwords encrypted with Blowfish (smtpSecret, ldapSecret)
INSERT INTO LSW_SYSTEM VALUES ('Classpath', 'lib/teamworks.jar;lib/jcrypt.jar'),
  ('SmtpPassword', 'xzRSX4OsarsHm+K1POpYog=='), ('LdapPassword', '9Dyn12/3VIEHm+K1POpYog==');

INSERT INTO LSW_TASK VALUES (1, TIMESTAMP '2011-05-02 09:30:00', NULL);
INSERT INTO LSW_WS_CONNECTOR VALUES ('ws-credit', 'http://localhost:9080/credit/CreditCheck?wsdl', NULL);
INSERT INTO LSW_ENV_VAR VALUES ('env-mail', 'mailHost', 'localhost', NULL);
INSERT INTO LSW_EM_INSTANCE VALUES ('em-1', 'Event Manager');

-- A correlation on a String parameter that was stored as Integer
INSERT INTO LSW_PROCESS_PARAMETER VALUES ('param-claim-id', 'ref-claim-id', 'F', CURRENT_TIMESTAMP);
INSERT INTO LSW_PO_REFERENCE VALUES ('branch-app', 'ref-claim-id', 1, NULL, 12, 'class-string', 0);
INSERT INTO LSW_CLASS (VERSION_ID, CLASS_ID, NAME) VALUES ('class-string-v1', 'class-string', 'String');
INSERT INTO LSW_INST_MSG_INCL VALUES (1, 0, '<correlation cpi="2008.param-claim-id" type="Integer" value="C-1042" />');

-- A NetCharts chart, a chart that names the old package, and a dial chart
INSERT INTO LSW_LAYOUT VALUES ('layout-sales', 'Sales', 'chart', 'Header = ("Sales", black);
ChartType = BAR;'), ('layout-costs', 'Costs', 'chart', 'chart { renderer: com.alvilin.core.chart.converters.Bar; }');
INSERT INTO LSW_REPORT_CHART VALUES ('chart-load', '<chart><series type="dialHand"/><series type="dialSector"/></chart>');

-- A coach with two versions of its XML design and HTML
INSERT INTO LSW_PO_VERSIONS VALUES ('coach-xml-1', 'coach-review', 7, 'branch-app', 1, 5),
  ('coach-html-1', 'coach-review', 7, 'branch-app', 1, 5), ('coach-xml-2', 'coach-review', 7, 'branch-app', 5, NULL),
  ('coach-html-2', 'coach-review', 7, 'branch-app', 5, NULL);
INSERT INTO LSW_COACH_RESOURCE VALUES
  ('coach-xml-1', 'coach-review', 'CoachDesignerXML', '<coach name="Review"><section title="Claim"/></coach>'),
  ('coach-html-1', 'coach-review', 'CoachDesignerHTML', '<html></html>'),
  ('coach-xml-2', 'coach-review', 'CoachDesignerXML',
   '<coach name="Review"><section title="Claim"><field label="Amount" binding="tw.local.amount"/></section></coach>'),
  ('coach-html-2', 'coach-review', 'CoachDesignerHTML', '<html></html>');
