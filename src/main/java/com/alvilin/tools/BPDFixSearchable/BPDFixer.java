/*
 * Corrects the text of each searchableField's type element in the BPD XML held in LSW_BPD so that
 * it matches the type resolved from the variable its expression names. begin runs two phases in
 * order: loadBPDs parses every row and hands it to parseBPD, which edits type nodes in the DOM and
 * records each changed document in needsWriteBack; writeBackBPDs then serialises those documents
 * and updates their rows. A type is resolved by matching a class reference against baseClassIds; a
 * reference that does not match is followed through class XML in LSW_CLASS, one path segment per
 * recursive call, with snapshot ids found from version ranges or project dependencies. The
 * connection is supplied and closed by the caller.
 */
package com.alvilin.tools.BPDFixSearchable;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BPDFixer {
    /**
     * Borrowed from the caller and never closed here; every query in this class runs on it.
     */
    protected Connection conn;
    /**
     * Known class id substrings mapped to the code written into a searchable field's type;
     * checkSimpleTypes matches with contains, so the prefixed forms of a class reference also
     * match.
     */
    private Map<String, String> baseClassIds =
            new HashMap<String, String>();
    /**
     * Documents with at least one changed type node, keyed by BPD version id; a document changed
     * by several fields is stored once, and write order follows HashMap iteration.
     */
    private Map<String, Document> needsWriteBack =
            new HashMap<String, Document>();

    /**
     * The id-to-code table is filled once per instance, before any lookup.
     */
    public BPDFixer( final Connection conn ) {
        this.conn = conn;
        baseClassIds.put( "12.3fa0d7a0-828a-4d60-99cc-db5ed143fc2d", "3" );
        baseClassIds.put( "12.83ff975e-8dbc-42e5-b738-fa8bc08274a2", "1" );
        baseClassIds.put( "12.536b2aa5-a30f-4eca-87fa-3a28066753ee", "4" );
        baseClassIds.put( "12.68474ab0-d56f-47ee-b7e9-510b45a2a8be", "5" );
        baseClassIds.put( "12.20fdb1a2-f6ec-462e-8627-d49859ba42ae", "6" );
        baseClassIds.put( "12.db884a3c-c533-44b7-bb2d-47bec8ad4022", "2" );
    }

    public void begin() throws ParserConfigurationException, SQLException,
            SAXException, IOException, TransformerConfigurationException,
            TransformerException {
        // Loading must finish first, because writeBackBPDs only sees what parseBPD queued; an
        // exception while loading means nothing is written.
        loadBPDs();
        writeBackBPDs();
    }

    private void writeBackBPDs() throws SQLException,
            ParserConfigurationException, TransformerConfigurationException,
            UnsupportedEncodingException, TransformerException {
        PreparedStatement ps = null;
        try {
            // One prepared update is reused for every queued document, with only its parameters
            // rebound.
            ps =
                    conn.prepareStatement( "update lsw_bpd set data=? where version_id=?" );
            long total = needsWriteBack.keySet().size();
            long written = 1;
            // With nothing queued, the method returns early and the finally block still closes the
            // statement.
            if ( total == 0 ) {
                System.out.println( "No BPDs need to be fixed" );
                return;
            }
            System.out.println( "Fixing BPDs" );
            System.out.println( "--" + written + " BPDs fixed out of " + total );
            long time = System.currentTimeMillis();
            for ( String versionId : needsWriteBack.keySet() ) {
                long currentTime = System.currentTimeMillis();
                // A progress line is printed when at least 1000 ms have passed since the last one,
                // or on the final item.
                if ( currentTime - time >= 1000 || written == total ) {
                    System.out.println( "--" + written
                            + " BPDs fixed out of " + total );
                    time = currentTime;
                }
                System.out.println( "Writing version " + versionId );
                Document doc = needsWriteBack.get( versionId );
                // The edited DOM is serialised again and bound to the data column; version_id
                // picks the row, so each document replaces exactly its own source row.
                ps.setBytes( 1, getBytesFromDocument( doc ) );
                ps.setString( 2, versionId );
                ps.executeUpdate();
                written++;
            }
            System.out.println( total + " BPDs fixed" );
        } finally {
            if ( ps != null ) {
                try {
                    ps.close();
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    private byte[] getBytesFromDocument( final Document doc )
            throws TransformerConfigurationException, TransformerException,
            UnsupportedEncodingException {
        String s = getStringFromDocument( doc );
        // A null document or an empty serialisation yields null bytes rather than an empty array.
        if ( s == null || s.length() == 0 ) {
            return null;
        }
        // UTF-8 is named explicitly so the stored bytes do not depend on the platform's default
        // charset.
        return s.getBytes( "UTF-8" );
    }

    private String getStringFromDocument( final Document doc )
            throws TransformerConfigurationException, TransformerException {
        if ( doc == null )
            return null;
        // A new factory per call; the default Transformer copies the DOM unchanged into the
        // writer.
        TransformerFactory tf = TransformerFactory.newInstance();
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult( writer );
        tf.newTransformer().transform( new DOMSource( doc ), result );
        return writer.toString();
    }

    private void loadBPDs() throws ParserConfigurationException, SQLException,
            SAXException, IOException {
        String sql = "select name,data,version_id from LSW_BPD";
        ResultSet rs = null;
        PreparedStatement ps = null;
        Statement s = null;
        try {
            DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
            // stored XML must not pull in external entities or DTDs
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            // One builder parses every row in turn; external entities and external DTDs are turned
            // off as set above.
            DocumentBuilder db = dbf.newDocumentBuilder();

            s = conn.createStatement();
            // The count is taken first so an empty table returns before the main query runs, and
            // so progress can show a total.
            rs = s.executeQuery( "select count(*) from lsw_bpd" );
            rs.next();
            long numBPDs = rs.getLong( 1 );
            s.close();
            rs.close();
            if ( numBPDs == 0 ) {
                return;
            }

            ps =
                    conn.prepareStatement( sql );
            rs = ps.executeQuery();
            long time = System.currentTimeMillis();
            System.out.println( "Parsing BPDs" );
            long fixing = 1;
            System.out.println( "--" + fixing + " BPDs parsed out of "
                    + numBPDs );
            while ( rs.next() ) {
                long currentTime = System.currentTimeMillis();
                if ( currentTime - time >= 1000 || fixing == numBPDs ) {
                    System.out.println( "--" + fixing
                            + " BPDs parsed out of " + numBPDs );
                    time = currentTime;
                }
                // Each data column is parsed straight from its binary stream; a parse error throws
                // SAXException and stops the whole run before any writes.
                InputStream stream = rs.getBinaryStream( "data" );
                Document doc = db.parse( stream );
                String versionId = rs.getString( "version_id" );
                // parseBPD edits this document in place and keeps a reference to it only if some
                // type changed.
                parseBPD( doc, versionId );
                fixing++;
            }
            // fixing starts at 1 and is incremented once per row, so fixing - 1 is the number of
            // rows parsed.
            System.out.println( fixing - 1 + " BPDs parsed" );
        } finally {
            if ( rs != null ) {
                try {
                    rs.close();
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
            }
            if ( ps != null ) {
                try {
                    ps.close();
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
            }
            if ( s != null ) {
                try {
                    s.close();
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseBPD( final Document doc, final String poVersionId )
            throws SQLException, ParserConfigurationException, SAXException,
            IOException {
        // getElementsByTagName searches the whole document; each searchableField is read through
        // its direct children type and expression, where the expression element wraps a second
        // expression element holding the path text.
        NodeList nl = doc.getElementsByTagName( "searchableField" );
        List<SearchableField> fields =
                new ArrayList<SearchableField>();
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            // The type node itself is kept so a later mismatch can be corrected in place in this
            // document.
            Node typeNode = findNode( n.getChildNodes(), "type" );
            String type = typeNode.getTextContent();
            String expression =
                    findNode( findNode( n.getChildNodes(), "expression" ).getChildNodes(),
                            "expression" ).getTextContent();
            SearchableField current =
                    new SearchableField( type, expression, typeNode );
            fields.add( current );
        }
        // Private variables carry their name and classId in the XML; parameters are resolved from
        // the database below.
        nl = doc.getElementsByTagName( "privateVariable" );
        List<Variable> variables =
                new ArrayList<Variable>();
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            String name =
                    findNode( n.getChildNodes(), "name" ).getTextContent();
            String classId =
                    findNode( n.getChildNodes(), "classId" ).getTextContent();
            Variable v = new Variable( name, classId );
            variables.add( v );
        }

        // The BPD's snapshot id is looked up once and reused for every parameter and local class
        // lookup in this document.
        String snapshotId = findBPDSnapshotId( poVersionId );
        // Parameters that cannot be resolved come back as null and are skipped, so a field using
        // one ends in the no-match message.
        nl = doc.getElementsByTagName( "inputParameter" );
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            Variable v =
                    getVariableInfoFromParameter( findNode( n.getChildNodes(),
                            "bpdParameterId" ).getTextContent(), snapshotId );
            if ( v != null ) {
                variables.add( v );
            }
        }
        nl = doc.getElementsByTagName( "outputParameter" );
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            Variable v =
                    getVariableInfoFromParameter( findNode( n.getChildNodes(),
                            "bpdParameterId" ).getTextContent(), snapshotId );
            if ( v != null ) {
                variables.add( v );
            }
        }

        for ( SearchableField sf : fields ) {
            // The expression is expected to begin with "tw.local.", which is cut off by length;
            // the first remaining segment names the variable, e.g. "tw.local.order.customer.zip"
            // gives fullName "order.customer.zip" and varName "order", while "tw.local.count"
            // gives "count".
            String fullName =
                    sf.expression.substring( "tw.local.".length() );
            String varName;
            if ( fullName.contains( "." ) ) {
                varName =
                        fullName.substring( 0, fullName.indexOf( "." ) );
            } else {
                varName = fullName;
            }
            // Several variables may share a name (a private variable and parameters); they are
            // tried in list order until one gives a non-empty type.
            List<Variable> vars =
                    findVariableByName( variables, varName );
            if ( vars.isEmpty() ) {
                System.out.println( "--Couldn't find matching variable for "
                        + sf.expression );
                continue;
            }

            String finalType = "";
            for ( Variable v : vars ) {
                // A variable whose classId is a known base class gives its code directly;
                // otherwise the rest of the path is walked through the class structure.
                String simple = checkSimpleTypes( v.classId );
                if ( !simple.equals( "" ) ) {
                    finalType = simple;
                } else {
                    String classId = "";
                    String callWithSnapshotId = "";
                    // For "order.customer.zip" this is "customer.zip"; with no dot, indexOf is -1,
                    // so substring(0) returns the whole name.
                    String expression =
                            fullName.substring( fullName.indexOf( "." ) + 1 );
                    // Two classId forms are handled: "/12.<id>" is a class read in the BPD's own
                    // snapshot, and "<dep>/12.<id>" is a class read in the target snapshot of
                    // project dependency <dep>.
                    if ( v.classId.startsWith( "/" ) ) {
                        classId = v.classId.substring( "/12.".length() );
                        callWithSnapshotId = snapshotId;
                    } else {
                        String[] classParts = v.classId.split( "/" );
                        classId = classParts[ 1 ].substring( "12.".length() );
                        callWithSnapshotId =
                                findSnapshotIdFromProjectDependency( classParts[ 0 ] );
                    }
                    finalType =
                            getSimpleTypeFromComplexTree( classId, expression,
                                    callWithSnapshotId );
                }
                // Both null and "" mean unresolved, so the next variable of the same name is
                // tried.
                if ( finalType != null && !finalType.equals( "" ) ) {
                    break;
                }
            }
            // An unresolved field keeps its current type and does not by itself queue the
            // document.
            if ( finalType == null || finalType.equals( "" ) ) {
                System.out.println( "NON-FATAL WARNING: missing type for expression: "
                        + sf.expression );
                continue;
            }
            // Only a differing type edits the DOM and queues the document, so rows where every
            // type already matches are not rewritten.
            if ( !finalType.equals( sf.type ) ) {
                sf.typeNode.setTextContent( finalType );
                needsWriteBack.put( poVersionId, doc );
            }
        }
    }

    private Variable getVariableInfoFromParameter( final String parameterId,
            final String snapshotId ) throws SQLException {
        String identificationPrefix = "2007";
        String newParameterId = parameterId;
        // A leading "2007" is removed together with the following character, e.g. "2007.abc"
        // becomes "abc", since the parameter table is queried with the bare id.
        if ( newParameterId.startsWith( identificationPrefix ) ) {
            newParameterId =
                    newParameterId.substring( ( identificationPrefix + "." ).length() );
        }

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Parameter rows are limited to versions of po_type 2007 whose sequence range covers
            // the snapshot's seq_num (start at or before it, end null or after it); the most
            // recently modified row is used.
            ps =
                    conn.prepareStatement( "select lbpd.class_id,lbpd.name from lsw_bpd_parameter lbpd where lbpd.VERSION_ID in ("
                            + " select distinct ver.po_version_id from lsw_po_versions ver"
                            + " inner join lsw_snapshot snap on (ver.branch_id=snap.branch_id and"
                            + " ver.start_seq_num<=snap.seq_num and"
                            + " (ver.end_seq_num is null or ver.end_seq_num > snap.seq_num))"
                            + " where ver.po_type=2007 and"
                            + " snap.snapshot_id=?) and lbpd.bpd_parameter_id=? order by"
                            + " lbpd.last_modified desc" );
            ps.setString( 1, snapshotId );
            ps.setString( 2, newParameterId );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return null;
            }
            String classRef = rs.getString( "class_id" );
            String name = rs.getString( "name" );
            rs.close();
            ps.close();

            // The snapshot's seq_num is needed to select the reference rows in effect at that
            // point.
            ps =
                    conn.prepareStatement( "select seq_num from lsw_snapshot where snapshot_id=?" );
            ps.setString( 1, snapshotId );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return null;
            }
            long seqNum = rs.getLong( "seq_num" );
            rs.close();
            ps.close();

            // The parameter's class reference is resolved to a target class id and a dependency
            // path through the reference rows with target_type '12' in effect at that seq_num.
            ps =
                    conn.prepareStatement( "select lpr.dep_path_id,lpr.target_id from lsw_po_reference lpr inner join lsw_snapshot snap"
                            + " on (lpr.branch_id=snap.branch_id and lpr.start_seq_num<=snap.seq_num and"
                            + " (lpr.end_seq_num is null or lpr.end_seq_num > snap.seq_num))"
                            + " where snap.seq_num=? and lpr.target_type='12' and"
                            + " lpr.reference_id=?" );
            ps.setLong( 1, seqNum );
            ps.setString( 2, classRef );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return null;
            }
            long depPathId = rs.getLong( "dep_path_id" );
            String targetId = rs.getString( "target_id" );
            rs.close();
            ps.close();
            // A dep_path_id of 0, which getLong also returns for SQL NULL, means a local class,
            // given the "/12.<id>" form that parseBPD strips.
            if ( depPathId == 0 ) {
                return new Variable( name, "/12." + targetId );
            }

            // Otherwise the dependency path supplies the dependency id that prefixes the class
            // reference; a missing row at any step makes the method return null.
            ps =
                    conn.prepareStatement( "select * from lsw_dep_path where dep_path_id=?" );
            ps.setLong( 1, depPathId );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return null;
            }
            String projectDep = rs.getString( "dependency_id" );
            rs.close();
            ps.close();
            return new Variable( name, projectDep + "/12." + targetId );
        } finally {
            if ( rs != null ) {
                rs.close();
            }
            if ( ps != null ) {
                ps.close();
            }
        }
    }

    private String getSimpleTypeFromComplexTree( final String classId,
            final String expression, final String snapshotId )
            throws SQLException, ParserConfigurationException, SAXException,
            IOException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Picks the most recently modified LSW_CLASS row for this class id among versions of
            // po_type 12 in effect in the snapshot; no row gives "", meaning unresolved.
            ps =
                    conn.prepareStatement( "select * from LSW_CLASS lclass where lclass.VERSION_ID in ("
                            + " select distinct ver.po_version_id from lsw_po_versions ver"
                            + " inner join lsw_snapshot snap on (ver.branch_id=snap.branch_id and"
                            + " ver.start_seq_num<=snap.seq_num and"
                            + " (ver.end_seq_num is null or ver.end_seq_num > snap.seq_num))"
                            + " where ver.po_type=12 and"
                            + " snap.snapshot_id=?) and lclass.CLASS_ID=? order by"
                            + " lclass.LAST_MODIFIED DESC" );
            ps.setString( 1, snapshotId );
            ps.setString( 2, classId );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return "";
            }

            // The class definition XML is parsed with a builder configured the same way as in
            // loadBPDs, created anew on each call.
            InputStream is = rs.getBinaryStream( "XML_DATA" );
            DocumentBuilderFactory dbf =
                    DocumentBuilderFactory.newInstance();
            // stored XML must not pull in external entities or DTDs
            dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse( is );
            // findInComplexData can call back into this method for the next segment, so the
            // recursion goes as deep as the path, and each level keeps its result set open until
            // the inner call returns.
            return findInComplexData( doc, expression, snapshotId );
        } finally {
            if ( rs != null ) {
                rs.close();
            }
            if ( ps != null ) {
                ps.close();
            }
        }
    }

    private String findInComplexData( final Document doc,
            final String expression, final String snapshotId )
            throws SQLException, ParserConfigurationException, SAXException,
            IOException {
        // Only the first segment is matched here; e.g. for "customer.zip" the property named
        // "customer" is found, and if its classRef is complex the lookup recurses into that class
        // with "zip".
        String[] names = expression.split( "\\." );
        NodeList nl = doc.getElementsByTagName( "property" );
        // null means no property in this class has that name.
        String classId = findClassIdFromNodeWithName( nl, names[ 0 ] );
        if ( classId != null ) {
            String simple = checkSimpleTypes( classId );
            if ( !simple.equals( "" ) ) {
                return simple;
            }
            // The prefix before the first dot is dropped to form the path for the next class.
            String nextExpression =
                    expression.substring( expression.indexOf( "." ) + 1 );
            String useClassId = "";
            String useSnapshotId = "";
            // Same two classId forms as in parseBPD: a leading slash keeps the current snapshot,
            // otherwise the dependency's target snapshot is used.
            if ( classId.startsWith( "/" ) ) {
                useClassId = classId.substring( "/12.".length() );
                useSnapshotId = snapshotId;
            } else {
                String[] classParts = classId.split( "/" );
                useSnapshotId =
                        findSnapshotIdFromProjectDependency( classParts[ 0 ] );
                useClassId = classParts[ 1 ].substring( "12.".length() );
            }
            return getSimpleTypeFromComplexTree( useClassId, nextExpression,
                    useSnapshotId );
        }
        // "" tells the caller that no type was found along this path.
        return "";
    }

    private String findClassIdFromNodeWithName( final NodeList nl,
            final String name ) {
        // Scans every property element of the class document and returns the classRef text of the
        // first one whose name child equals the segment exactly; the comparison is case-sensitive.
        for ( int i = 0; i < nl.getLength(); i++ ) {
            Node n = nl.item( i );
            Node nameNode = findNode( n.getChildNodes(), "name" );
            if ( nameNode.getTextContent().equals( name ) ) {
                return findNode( n.getChildNodes(), "classRef" ).getTextContent();
            }
        }
        return null;
    }

    private String checkSimpleTypes( final String classId ) {
        // Substring matching lets "/12.<id>" and "<dep>/12.<id>" match the bare table key; ""
        // signals no match.
        for ( String id : baseClassIds.keySet() ) {
            if ( classId.contains( id ) ) {
                return baseClassIds.get( id );
            }
        }
        return "";
    }

    private Node findNode( final NodeList list, final String name ) {
        // Only direct children are searched; the first node whose name equals the given name,
        // ignoring case, is returned, and null otherwise.
        for ( int i = 0; i < list.getLength(); i++ ) {
            Node n = list.item( i );
            if ( n.getNodeName().equalsIgnoreCase( name ) ) {
                return n;
            }
        }
        return null;
    }

    private List<Variable> findVariableByName(
            final List<Variable> vars, final String name ) {
        // Every exact name match is returned, in list order: private variables, then input
        // parameters, then output parameters.
        List<Variable> results = new ArrayList<Variable>();
        for ( Variable v : vars ) {
            if ( v.name.equals( name ) ) {
                results.add( v );
            }
        }
        return results;
    }

    private String findSnapshotIdFromProjectDependency(
            final String projectDep ) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // The most recently modified dependency row decides the snapshot; no row gives null.
            ps =
                    conn.prepareStatement( "select target_snapshot_id from lsw_project_dependency where project_dependency_id=? order by last_modified desc" );
            ps.setString( 1, projectDep );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return null;
            }
            return rs.getString( "target_snapshot_id" );
        } finally {
            if ( rs != null ) {
                rs.close();
            }
            if ( ps != null ) {
                ps.close();
            }
        }
    }

    private String findBPDSnapshotId( final String poVersionId )
            throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // The snapshot is found from the version range that covers the BPD version; without an
            // order clause, if several snapshots match, the first row returned is used.
            ps =
                    conn.prepareStatement( "select snap.snapshot_id from lsw_snapshot snap "
                            + "inner join lsw_po_versions ver on (ver.branch_id=snap.branch_id and "
                            + "ver.start_seq_num<=snap.seq_num and "
                            + "(ver.end_seq_num is null or ver.end_seq_num > snap.seq_num)) "
                            + "where ver.po_type=? and "
                            + "ver.po_version_id=?" );
            // 25 is the po_type under which BPD versions are recorded in lsw_po_versions.
            ps.setInt( 1, 25 );
            ps.setString( 2, poVersionId );
            rs = ps.executeQuery();
            if ( !rs.next() ) {
                return null;
            }
            return rs.getString( "snapshot_id" );
        } finally {
            if ( rs != null ) {
                rs.close();
            }
            if ( ps != null ) {
                ps.close();
            }
        }
    }

    /**
     * One searchable field from a BPD document: its type text as read and the DOM node it came
     * from, so a correction lands directly in the document that is queued for writing.
     */
    private class SearchableField {
        private String type;
        private String expression;
        private Node typeNode;

        public SearchableField( final String type, final String expression,
                final Node typeNode ) {
            this.type = type;
            this.expression = expression;
            this.typeNode = typeNode;
        }
    }

    /**
     * A named variable with the class reference used for type resolution, either a bare base class
     * id or one of the "/12.<id>" and "<dep>/12.<id>" forms.
     */
    private class Variable {
        private String name;
        private String classId;

        public Variable( final String name, final String classId ) {
            this.name = name;
            this.classId = classId;
        }
    }
}
