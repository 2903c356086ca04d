/*
 * Rewrites the stored HTML of coach versions by transforming the matching coach XML version with
 * the CoachDesigner.xsl stylesheet. execute reads every coach resource version in branch, coach
 * and start-sequence order, groups consecutive rows of one coach into an XML list and an HTML
 * list, then walks both lists by sequence range to map each HTML version id to the XML version id
 * in effect when it started. Each mapped HTML row is then updated in its own connection callback
 * with manual commit, and a coach whose XML fails to parse or transform, or yields blank HTML, is
 * logged and skipped.
 */
package com.alvilin.tools.dbupgrade.steps;

import com.lombardi.langutil.collections.CollectionsFactory;
import com.lombardi.langutil.collections.Pair;
import com.alvilin.client.persistence.common.DAOHelper;
import com.alvilin.component.coach.CoachTransformer;
import com.alvilin.core.TeamWorksRuntimeException;
import com.alvilin.tools.dbupgrade.DatabasePointer;
import com.alvilin.tools.dbupgrade.DatabaseUpgradeStep;
import com.alvilin.tools.dbupgrade.UpgradeContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.jdom.JDOMException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.xml.sax.SAXException;

/** 
 * Step will be executed only for 7.0.1 databases.
 * 1. Find XML/HTML coach pairs
 * 2. Re-transform coach XML to HTML using CoachDesigner.xsl
 */
public class CoachHTMLTransformer implements DatabaseUpgradeStep {

    private static final Logger logger = Logger.getLogger(CoachHTMLTransformer.class.getName());
    /**
     * Virtual name marking XML resources; rows with any other virtual name go to the HTML list.
     */
    private static String XML_NAME = "CoachDesignerXML";

    public void execute(UpgradeContext ctx) throws Exception {
       // 1. SELECT coach_resource with BRANCH_ID
       final String querySelect = "SELECT LSW_COACH_RESOURCE.VIRTUAL_NAME, LSW_PO_VERSIONS.BRANCH_ID, " + 
                              " LSW_COACH_RESOURCE.COACH_ID,  LSW_COACH_RESOURCE.VERSION_ID, " +
                              "LSW_PO_VERSIONS.START_SEQ_NUM, LSW_PO_VERSIONS.END_SEQ_NUM " +
                              "FROM LSW_PO_VERSIONS " +
                              "INNER JOIN LSW_COACH_RESOURCE ON LSW_PO_VERSIONS.PO_VERSION_ID = LSW_COACH_RESOURCE.VERSION_ID " +
                              " ORDER BY LSW_PO_VERSIONS.BRANCH_ID, " +
                              "LSW_COACH_RESOURCE.COACH_ID, LSW_PO_VERSIONS.START_SEQ_NUM";
    
        final SimpleJdbcTemplate jdbc = ctx.getJdbcTemplate(DatabasePointer.ProcessServerDatabase);
        final List<Pair<List<CoachResourceWrapper>, List<CoachResourceWrapper>>> resourceSequence = CollectionsFactory.newArrayList();
        // The extractor fills resourceSequence as a side effect and returns nothing.
        jdbc.getJdbcOperations().query(querySelect, new ResultSetExtractor() {
            public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
                String currentCoachId = null;
                Pair<List<CoachResourceWrapper>, List<CoachResourceWrapper>> currentSequencePair = null;
                while (rs.next()) {
                    String coachId = rs.getString("COACH_ID");
                    String versionId = rs.getString("VERSION_ID");
                    String virtualName = rs.getString("VIRTUAL_NAME");
                    long startSeq = rs.getLong("START_SEQ_NUM");
                    long endSeq = rs.getLong("END_SEQ_NUM");
                    
                    // The first row opens the first XML/HTML pair; after that a pair is only
                    // opened when the coach id changes.
                    if (currentCoachId == null) {
                        currentCoachId = coachId;
                        List<CoachResourceWrapper> xmlList = CollectionsFactory.newArrayList();
                        List<CoachResourceWrapper> htmlList = CollectionsFactory.newArrayList();
                        currentSequencePair = Pair.create(xmlList, htmlList);
                        resourceSequence.add(currentSequencePair);
                    }
                    // Grouping relies on the ORDER BY: a coach's rows arrive together and sorted
                    // by START_SEQ_NUM, so each pair holds one coach's versions in ascending start
                    // sequence.
                    if (!currentCoachId.equals(coachId)) {
                        List<CoachResourceWrapper> xmlList = CollectionsFactory.newArrayList();
                        List<CoachResourceWrapper> htmlList = CollectionsFactory.newArrayList();
                        currentSequencePair = Pair.create(xmlList, htmlList);
                        resourceSequence.add(currentSequencePair);
                    }
                    if (XML_NAME.equals(virtualName)) {
                        // The wrapper turns an END_SEQ_NUM of 0 into null; JDBC getLong also
                        // returns 0 for SQL NULL, so both mean an open-ended, current version.
                        currentSequencePair.getFirst().add(new CoachResourceWrapper(coachId, endSeq, startSeq, versionId, virtualName));
                    }
                    else {
                        currentSequencePair.getSecond().add(new CoachResourceWrapper(coachId, endSeq, startSeq, versionId, virtualName));
                    }
                    currentCoachId = coachId;
                }
                return null;
            }
        });
            
        // 2. Go through each result and find PO_VERSION_ID pairs <XML, HTML>
        // (pairs are XML and HTML PO_VERSION_IDs of the same coach)
        final Map<String, String> htmlToXml = CollectionsFactory.newHashMap();

        // Two-pointer walk: j indexes XML versions and i HTML versions, both ordered by start
        // sequence.
        for (Pair<List<CoachResourceWrapper>, List<CoachResourceWrapper>> pair : resourceSequence) {
            List<CoachResourceWrapper> xmlSequence = pair.getFirst();
            List<CoachResourceWrapper> htmlSequence = pair.getSecond();
            int i = 0;
            int j = 0;
            // First skip XML versions that ended at or before the first HTML version started; an
            // XML version with an open end stops the skip.
            while (  j < xmlSequence.size() && 
                   i < htmlSequence.size() && 
                   xmlSequence.get(j).endSeq != null && 
                   htmlSequence.get(i).startSeq >= xmlSequence.get(j).endSeq){
                j++;
            }
            // Example: XML ranges [1,3) and [3,open), HTML ranges [1,4) and [4,open): HTML 0 maps
            // to XML 0, its end 4 moves j past XML 0 (end 3), and HTML 1 maps to XML 1 before its
            // open end stops the loop.
            while (i < htmlSequence.size()) {
                // Found a pair of XML/HTML
                if (j < xmlSequence.size())
                      htmlToXml.put( htmlSequence.get(i).versionId,  xmlSequence.get(j).versionId);
                // An open-ended HTML version is the newest of the coach, so nothing after it needs
                // pairing.
                if(htmlSequence.get(i).endSeq == null) {
                    break;
                }
                // Advance to the XML version still in effect at this HTML version's end; XML
                // versions ending exactly there are passed.
                while (j < xmlSequence.size() && 
                        xmlSequence.get(j).endSeq != null && 
                        htmlSequence.get(i).endSeq >= xmlSequence.get(j).endSeq){
                     j++;
                }
                i++;
            }
        }

        // 3. Rewrite HTML resources
        final String selectDataSql = "SELECT RESOURCE_DATA FROM LSW_COACH_RESOURCE WHERE VERSION_ID = ?";
        final String updateDataSql = "UPDATE LSW_COACH_RESOURCE SET RESOURCE_DATA = ? WHERE VERSION_ID = ?";
        // The stylesheet is found on the class path and handed to the transformer as a file URL.
        final String xslUrl = "file://" + getClass().getClassLoader().getResource("CoachDesigner.xsl").getPath();
        logger.info("Found " + htmlToXml.size() + " coaches to be processed");
        // The loop only checks hasNext; the callback below calls iter.next() exactly once, so each
        // execute call handles one map entry.
        for (final Iterator<String> iter = htmlToXml.keySet().iterator(); iter.hasNext();) {
            jdbc.getJdbcOperations().execute(new ConnectionCallback() { 
                public Object doInConnection(Connection connection) throws SQLException, DataAccessException {
                    // Auto-commit is turned off so the update is committed explicitly in finally,
                    // after which the connection's previous mode is restored.
                    boolean autoCommit = connection.getAutoCommit();
                    connection.setAutoCommit(false);
                    PreparedStatement updateStatement = connection.prepareStatement(updateDataSql);
                    PreparedStatement selectStatement = connection.prepareStatement(selectDataSql);
                    String htmlVersionId = iter.next();
                    String xmlVersionId = htmlToXml.get(htmlVersionId);
                    String newHtml = null;
                    int update = 0;
                    ResultSet rs = null;
                    try {
                         // 3.1 SELECT resource (XML)
                        selectStatement.setString(1, xmlVersionId);
                        rs = selectStatement.executeQuery();                  
                        String resourceData = null;   
                        if (rs.next()) {
                            resourceData = DAOHelper.byteArrayToString(rs.getBytes("RESOURCE_DATA"));
                            // This throw is caught by the catch block below and rethrown, so a
                            // null XML stops the whole step, unlike a transformation error which
                            // only skips the coach.
                            if (resourceData == null) {
                                logger.severe("Coach XML can't be NULL: versionId=" + xmlVersionId);
                                throw new TeamWorksRuntimeException("Coach XML can't be NULL: versionId=" + xmlVersionId);
                            }
                        }
                        // Transform
                        try {
                            newHtml = CoachTransformer.getInstance().transform(resourceData, xslUrl);
                        } catch (SAXException e) {
                            logger.warning("Error happend while parsing coach XML (versionId=" +xmlVersionId+ "): " + e.toString() + ". Skipping it.");
                            // Returning -1 skips this coach; the finally block still commits and
                            // closes the statements.
                            return -1;
                        } catch (TransformerException e) {
                            logger.warning("Error happend while transforming coach XML (versionId=" +xmlVersionId+ ") to HTML: " + e.toString() + ". Skipping it.");
                            return -1;
                        } catch (JDOMException e) {
                            logger.warning("Error happend while parsing coach XML (versionId=" +xmlVersionId+ "): " + e.toString() + ". Skipping it.");
                            return -1;
                        } catch (ParserConfigurationException e) {
                            logger.warning("Parser configuration failed:" + e.toString() + ", coach XML versionId="+xmlVersionId+". Skipping it.");
                            return -1;
                        }
                        // Blank output is treated like a failed transformation, so an existing
                        // HTML resource is never overwritten with nothing.
                        if (newHtml == null || "".equals(newHtml.trim())) {
                            logger.warning("Coach HTML is empty/null after transformation because of either parsing/transformation problems, "
                                            + "HTML versionId=" + htmlVersionId + ", XML versionId=" + xmlVersionId + ". Skipping it.");
                            return -1;
                        }
                        byte[] data = DAOHelper.stringToByteArray(newHtml);
                        // 3.2 Update HTML resource
                        updateStatement.setBytes(1, data);
                        updateStatement.setString(2, htmlVersionId);
                        // The update targets the HTML version id, writing HTML produced from the
                        // paired XML version.
                        update = updateStatement.executeUpdate();     
                    } catch (Exception e) {
                        // Any other failure is logged and rethrown as a TeamWorksRuntimeException,
                        // leaving the remaining coaches unprocessed while earlier ones stay
                        // committed.
                        logger.log(Level.SEVERE, e.toString(), e);
                        throw TeamWorksRuntimeException.asTeamWorksRuntimeException(e);     
                    } finally {
                        // Commit runs on every path out of the try, including the skip returns and
                        // exceptions.
                        connection.commit();
                        connection.setAutoCommit(autoCommit);
                        if (rs != null) {
                            rs.close();
                        }
                        updateStatement.close();
                        selectStatement.close();
                    }
                    // The row count goes back through the template but execute does not use it.
                    return update;
                }     
            });
        }
    }

    public String getDescription() {
        return "re-transforming 7.0.X coach html";
    }

    public boolean shouldExecute(UpgradeContext ctx) {
        // Runs only on a database whose current schema version is exactly "7.0.1".
        return "7.0.1".equals(ctx.getCurrentSchemaVersion(DatabasePointer.ProcessServerDatabase));
    }

    /**
     * One coach resource version with its sequence range; only versionId, startSeq and endSeq are
     * read by the pairing logic.
     */
    class CoachResourceWrapper {
        private String virtualName;
        private String versionId;
        private String coachID;
        private Long startSeq;
        private Long endSeq;
        
        public CoachResourceWrapper(String coachID, long endSeq, long startSeq, String versionId, String virtualName) {
            this.coachID = coachID;
            this.endSeq = endSeq == 0 ? null : endSeq;
            this.startSeq = startSeq;
            this.versionId = versionId;
            this.virtualName = virtualName;
        }
        
        @Override
        public String toString() {
            // Renders just the sequence range, e.g. "<3,null>" for an open-ended version starting
            // at 3.
            return "<" + startSeq +  "," + endSeq + ">";
        }
    }
}
