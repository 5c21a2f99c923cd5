/*
 * Builds Liquibase XML changelogs for the objects of the connected schema by staging them in a
 * database capture table. doSchemaExport creates the capture objects and then runs four stages in
 * order: loadCaptureTable fills rows per object type and rank, processCaptureTable derives DDL,
 * names, dependencies and file names and adds comment rows, sortCaptureTable runs the sort call,
 * and cleanupCaptureTable re-fetches metadata without foreign keys and adds separate
 * ref-constraint rows. The rows are then read back and turned into one changeSet each by
 * getChangeLog, plus a controller.xml that includes them in read order. ORDS and APEX exports feed
 * their scripts through the same getChangeLog template. The shared params map is overwritten row
 * by row, and results are either written under the current directory (SQLcl) or returned as a
 * filename-to-content map with a screenoutput.log entry.
 */
package oracle.dbtools.raptor.liquibase.generator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.utils.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.utils.LbExceptionHandler;
import oracle.dbtools.raptor.liquibase.utils.LbMetaUtils;
import oracle.dbtools.raptor.liquibase.utils.LbStringUtils;
import oracle.dbtools.raptor.liquibase.utils.QueryUtils;
import oracle.dbtools.raptor.liquibase.utils.StopWatch;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.raptor.newscriptrunner.apex.ApexExportInterface;
import oracle.dbtools.raptor.newscriptrunner.apex.AppNotInstalledException;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;

/**
 * Each instance works on one connection and keeps the list of files whose object names could not
 * be read across calls of its methods.
 */
public class SchemaGenerator {
    /**
     * Every query, metadata fetch, clob creation and commit in this class goes through this
     * connection, and its current schema supplies the changeSet author and ownerName.
     */
    private final Connection conn;
    /**
     * Filled only by processCaptureTable with the names of rows whose DDL gave no object name,
     * such as view_bad_0.xml, and printed by doSchemaExport under the LB_NO_PARSE message.
     */
    private final List<String> file_names = new ArrayList<>();
    /**
     * Maps an underscore type key to the spaced SQL keyword, for example PACKAGE_BODY to "PACKAGE
     * BODY"; keys without an entry, such as TABLE, have no mapping here.
     */
    public static final HashMap<String, String> typeChanges = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("PACKAGE_SPEC", "PACKAGE");
            put("PACKAGE_BODY", "PACKAGE BODY");
            put("TYPE_SPEC", "TYPE");
            put("TYPE_BODY", "TYPE BODY");
            put("MATERIALIZED_VIEW_LOG", "MATERIALIZED VIEW LOG");
            put("MATERIALIZED_VIEW", "MATERIALIZED VIEW");
            put("DB_LINK", "DATABASE LINK");
            put("PUBLIC_SYNONYM","PUBLIC SYNONYM");
        }
    };
    /**
     * Maps a capture type to the Oracle extension change element placed after n0: in getChangeLog,
     * for example PROCEDURE gives n0:createOracleProcedure. In processCaptureTable membership also
     * decides how a row's metadata is read: types listed here hold DDL text, while types missing
     * here, such as TABLE, VIEW or INDEX, hold SXML that is converted to DDL.
     */
    private static final HashMap<String, String> ddlChangeTypes = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;

        {
            put("CONSTRAINT", "createOracleConstraint");
            put("REF_CONSTRAINT", "createOracleRefConstraint");
            put("DIMENSION", "createOracleDimension");
            put("FUNCTION", "createOracleFunction");
            put("PROCEDURE", "createOracleProcedure");
            put("PACKAGE_SPEC", "createOraclePackageSpec");
            put("PACKAGE_BODY", "createOraclePackageBody");
            put("TYPE_SPEC", "createOracleTypeSpec");
            put("TYPE_BODY", "createOracleTypeBody");
            put("PUBLIC_SYNONYM", "createOraclePublicSynonym");
            put("SYNONYM", "createOracleSynonym");
            put("OBJECT_GRANT", "createOracleGrant");
            put("DB_LINK", "createOracleDbLink");
            put("TRIGGER", "createOracleTrigger");
            put("JOB", "createOracleJob");
            put("DIRECTORY", "createOracleDirectory");
        }
    };
    /**
     * loadCaptureTable walks this map in insertion order, which LinkedHashMap keeps, and passes
     * each value as the rank of that type. Ranks step by 10, which leaves gaps: comment rows are
     * inserted with rank 65, between TABLE (60) and MATERIALIZED_VIEW_LOG (70), and ref-constraint
     * rows added during cleanup use 100, the same rank as REF_CONSTRAINT. Among grant types, only
     * OBJECT_GRANT appears here.
     */
    public static LinkedHashMap<String, Integer> ordered_types = new LinkedHashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;

        {
            put("TYPE_SPEC", 10);
            put("TYPE_BODY", 20);

            put("SEQUENCE", 30);
            put("DIRECTORY", 40);
            put("CLUSTER", 50);
            put("TABLE", 60);
            put("MATERIALIZED_VIEW_LOG", 70);
            put("MATERIALIZED_VIEW", 80);
            put("VIEW", 90);
            put("REF_CONSTRAINT", 100);
            put("DIMENSION", 110);
            put("FUNCTION", 120);
            put("PROCEDURE", 130);
            put("PACKAGE_SPEC", 140);
            put("DB_LINK", 150);

            put("SYNONYM", 160);
            put("INDEX", 170);
            put("TRIGGER", 180);
            put("PACKAGE_BODY", 190);
            put("JOB", 200);
            put("PUBLIC_SYNONYM", 210);
            put("OBJECT_GRANT", 220);
        }
    };
    /**
     * Static, so all instances share this one field, and each constructor call replaces it with
     * the helper for the newest connection.
     */
    static DBUtil dbUtil;

    /**
     * Reads the APEX version with the checkApexVersion query and reports whether it is strictly
     * newer than 19.2. A null or empty result is taken to mean APEX is missing or not visible, and
     * the method throws. For example, "20.1" gives true, and exactly "19.2" compares equal, so it
     * gives false and getApexChangeLogs picks the older exporter.
     */
    public static boolean newApexVersion(Connection conn) throws AppNotInstalledException {
        DBUtil dbUtil = DBUtil.getInstance(conn);
        String version = dbUtil.executeReturnOneCol(
                QueryUtils.getXMLQueries().getQuery("checkApexVersion", conn).getSql());
        if ((version == null) || version.isEmpty()) {
            throw new AppNotInstalledException("APEX is not installed in DB or this connection has no access.");
        } else {
            Version source = new Version(version);
            return (source.compareTo(new Version("19.2"))) > 0;
        }

    }

    /**
     * Besides storing the connection, this overwrites the shared static helper, so constructing a
     * second instance changes it for the first one too.
     */
    public SchemaGenerator(Connection _conn) {
        dbUtil = DBUtil.getInstance(_conn);
        conn = _conn;
    }

    /**
     * Runs the whole schema capture and returns changelog text keyed by file name, or writes the
     * files itself when running in SQLcl. The StringBuilder sb is the screen log. When it exists,
     * progress goes into it and ends up in the map as screenoutput.log. When it is null, messages
     * go straight to the script context. Any failure is turned into a ProcessFailedException, and
     * the capture objects are dropped in every case.
     */
    public HashMap<String, String> doSchemaExport() throws ProcessFailedException {

        StringBuilder sb = null;
        HashMap<String, String> params = LiquibaseActions.getAllLbParameters();
        HashMap<String, String> _ret = new HashMap<>();

        // Boolean.parseBoolean returns false for a missing key or any text other than "true"
        // (ignoring case), so an absent parameter switches its feature off.
        boolean isSqlCl = Boolean.parseBoolean(params.get("isSqlCl"));
        boolean report = Boolean.parseBoolean(params.get("report"));
        boolean pubSyns = Boolean.parseBoolean(params.get("synonyms"));
        boolean grants = Boolean.parseBoolean(params.get("grants"));
        // sb stays null only when running in SQLcl with report on. Example: in SQLcl with report
        // false, files are still written to disk, but a screen log is also built and returned as
        // screenoutput.log.
        if (!isSqlCl || !report)
            sb = new StringBuilder();

        // write out flags used on run
        if (sb == null) {
            LiquibaseActions.getContext().write("\n" + Messages.getString("LB_FLAGS") + "\n");
            LiquibaseActions.getContext().write(Messages.getString("LB_GRANTS") + "\t\t" + grants + "\n");
            LiquibaseActions.getContext().write(Messages.getString("LB_SYNS") + "\t\t" + pubSyns + "\n");
        }
        // create temp tables
        LbMetaUtils.createCaptureObjects(conn);
        // Without a split parameter, all changelogs and the controller sit side by side in one
        // directory.
        boolean split = false;
        if (params.get("split") != null) {
            split = Boolean.parseBoolean(params.get("split"));
        }
        // Each stage reads rows the previous one left in the capture table. The order must hold,
        // because cleanup re-fetches metadata for rows that processing has already named, and the
        // write query below reads the file names those stages stored.
        try {
            loadCaptureTable(params, sb);
            processCaptureTable(params, sb);
            sortCaptureTable(sb);
            cleanupCaptureTable(sb);

            StopWatch stopWatch = new StopWatch("Method writeChangeLogs", sb);
            // These are the files whose DDL yielded no object name. Outside SQLcl sb is always
            // non-null here, because sb is created whenever isSqlCl is false.
            if (file_names.size() > 0) {
                if (isSqlCl) {
                    LiquibaseActions.getContext().write("\n" + Messages.getString("LB_NO_PARSE") + "\n");
                } else {
                    sb.append("\n").append(Messages.getString("LB_NO_PARSE")).append("\n");
                }
                for (String name : file_names) {
                    if (isSqlCl) {
                        LiquibaseActions.getContext().write(name + "\n");
                    } else {
                        sb.append(name).append("\n");
                    }
                }
            }
            // Collects file names in result-set order, and this becomes the order of the include
            // lines in the controller, the order in which Liquibase applies them.
            LinkedList<String> includes = new LinkedList<>();
            String writeFiles = QueryUtils.getXMLQueries().getQuery("writeCaptureTable", conn).getSql();
            try (PreparedStatement pstatement = conn.prepareStatement(writeFiles);
                    ResultSet rs = pstatement.executeQuery()) {
                while (rs.next()) {
                    // The same params map is reused for every row: name, type, filename and ddl
                    // are overwritten each time, while run options such as fail, context, label,
                    // replace and runonchange carry over unchanged from the Liquibase parameters.
                    createOrReplaceParam(params, "name", rs.getString(1));
                    createOrReplaceParam(params, "type", rs.getString(2));
                    String filename = rs.getString(3);
                    // With split on, each changelog goes into a folder named after its lower-cased
                    // type, for example table/emp_table.xml, and that relative path is also what
                    // the controller includes and the key of the in-memory changelog.
                    if (split) {
                        createOrReplaceParam(params, "filename", rs.getString(2).toLowerCase() + "/" + filename);
                    } else {
                        createOrReplaceParam(params, "filename", filename);
                    }
                    // If the stored CLOB converts to an empty string, getChangeLog's cleanup will
                    // fetch the DDL from the database by type and name instead.
                    createOrReplaceParam(params, "ddl", LbStringUtils.clobToString(rs.getClob(4)));
                    // In SQLcl each changelog is written to disk at once, creating the type folder
                    // when split is on. Otherwise the XML is kept in the map under the same
                    // relative name the controller includes.
                    if (isSqlCl) {
                        writeChangeLog(params);
                    } else
                        _ret.put(params.get("filename"), getChangeLog(params));
                    includes.add(params.get("filename"));
                }
            }

            // In SQLcl the controller is written to disk like the changelogs; otherwise it is
            // returned in the map as controller.xml.
            String[] controller = writeControllerFile(includes, isSqlCl ? null : sb);
            if (!isSqlCl) {
                _ret.put(controller[0], controller[1]);
            }
            // The flags are appended at the end of the screen log here, because when sb exists
            // they were not printed at the start.
            stopWatch.end(sb);
            if (sb != null) {
                sb.append("\n").append(Messages.getString("LB_FLAGS")).append("\n");
                sb.append(Messages.getString("LB_GRANTS")).append("\t\t").append(grants).append("\n");
                sb.append(Messages.getString("LB_SYNS")).append("\t\t").append(pubSyns).append("\n");
                _ret.put("screenoutput.log", sb.toString());
            }
            return _ret;
        } catch (Exception e) {
            // The handler is given a method name taken from the exception's own stack. A
            // ProcessFailedException is rethrown unchanged; anything else is wrapped and tagged
            // with this method's name, read from element 1 of the current thread's stack, where
            // element 0 is getStackTrace itself.
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } finally {
            // cleanup
            LbMetaUtils.dropCaptureObjects(conn);
        }
    }

    /**
     * Exports APEX applications through the exporter that matches the database's APEX version.
     * Each exported script becomes one runOracleScript changelog, renamed from .sql to .xml. A
     * controller is added only when there is more than one script. The caller's params map is
     * modified, and the returned map always carries a screenoutput.log entry.
     */
    public HashMap<String, String> getApexChangeLogs(HashMap<String, String> params, StringBuilder sb)
            throws ProcessFailedException {

        HashMap<String, String> ret = new HashMap<>();
        LinkedList<String> names = new LinkedList<>();
        StringBuilder screen = new StringBuilder();
        ApexExportInterface genApex = null;
        try {
            // An AppNotInstalledException from the version check is wrapped at once, so no
            // exporter is created when APEX is absent or not visible.
            if (newApexVersion(conn)) {
                genApex = new APEXExport(true);
            } else {
                genApex = new APEXExportV1(true);
            }
        } catch (AppNotInstalledException e) {
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
        // The exporter needs the connection, the output stream and the working directory before
        // processArgs and doCapture run.
        genApex.setConnection(conn);
        genApex.setOutStream(LiquibaseActions.getContext().getOutputStream());

        genApex.setCWD(FileUtils.getCWD(LiquibaseActions.getContext()));
        try {
            genApex.processArgs(LiquibaseActions.getAllApexParameters().toArray(new String[0]));
            genApex.doCapture();
            // The exporter's map keeps insertion order, so the names list and the controller
            // includes follow the exporter's order.
            LinkedHashMap<String, Clob> data = genApex.getClobData();
            for (Map.Entry<String, Clob> item : data.entrySet()) {
                String fileName = item.getKey();
                // String.replace changes every ".sql" in the name, not just the suffix; a plain
                // name like f100.sql becomes f100.xml.
                fileName = fileName.replace(".sql", ".xml");
                names.add(fileName);
                Clob script = item.getValue();
                // Name SCRIPT and type APEX make getChangeLog emit runOracleScript with sourceType
                // STRING, whatever the script contains.
                params.put("name", "SCRIPT");
                params.put("type", "APEX");
                String ddl = LbStringUtils.clobToString(script);
                // One trailing slash terminator is removed, for example "end;\n/\n" becomes
                // "end;\n", because the regex is anchored to the end of the text.
                if (ddl.endsWith("/\n")) {
                    ddl = ddl.replaceAll("/\n$", "");
                }
                params.put("ddl", ddl);
                params.put("filename", fileName);
                ret.put(fileName, getChangeLog(params));
            }
            // The sb argument decides, as in writeControllerFile, whether the controller is
            // written to disk or returned in the array that is stored here.
            if (data.size() > 1) {
                String[] controller = writeControllerFile(names, sb);
                ret.put(controller[0], controller[1]);
                screen.append(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),
                        "controller.xml"));
            } else if (data.size() == 1) {
                // With a single script no controller is made, and the message names that script's
                // .xml file. With no scripts the screen log stays empty.
                String filename = (String) data.keySet().toArray()[0];
                screen.append(MessageFormat.format(Messages.getString("LB_FILE_CREATED"),
                        filename.replace(".sql", ".xml")));
            }
            ret.put("screenoutput.log", screen.toString());

            return ret;

        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }

    }

    /**
     * Fills the XML changeSet template from params. cleanDdlParam runs first, so an empty ddl is
     * fetched from the database and JOB scripts get their drop prefix. The changeSet id is the
     * SHA-1 of the final DDL text, so identical DDL always gives the same id and any edit to the
     * text changes it. The author is "(SCHEMA)-Generated" for the connection's current schema. The
     * change element depends on the type: SXML types, script-like types, or the ddlChangeTypes
     * mapping.
     */
    public String getChangeLog(HashMap<String, String> params) throws ProcessFailedException {
        params = cleanDdlParam(params);
        String oType = params.get("type");
        String oName = params.get("name");
        String ddlXml = params.get("ddl");
        String fail = params.get("fail");
        String context = params.get("context");
        String label = params.get("label");
        boolean replace = Boolean.parseBoolean(params.get("replace"));
        boolean runonchange = Boolean.parseBoolean(params.get("runonchange"));
        boolean runalways = Boolean.parseBoolean(params.get("runalways"));
        String schema = "";
        String change = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<databaseChangeLog \n\txmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n"
                + "\txmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
                + "\txmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n"
                + "\txsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n"
                + "\thttp://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.9.xsd\">\n"
                + "\t<changeSet id=\"%ID%\" author=\"%AUTHOR%\" failOnError=\"%FAILONERROR%\" %CONTEXTS% %LABELS% %RUNOPTIONS% >\n"
                + "\t\t<n0:%CHANGE_TYPE% objectName=\"%OBJECT_NAME%\" objectType=\"%OBJECT_TYPE%\" ownerName=\"%OWNER_NAME%\" %SOURCE_TYPE% %REPLACEXISTS% >\n"
                + "\t\t\t<n0:source><![CDATA[%SOURCE%]]></n0:source>\n" + "\t\t</n0:%CHANGE_TYPE%>\n" + "\t</changeSet>\n"
                + "</databaseChangeLog>\n";
        try {
            schema = conn.getSchema();
            // The id is the 40-digit hex digest from getSha1fromString of the DDL after cleanup,
            // not of the generated XML.
            change = LbStringUtils.replaceVal("%ID%", getSha1fromString(ddlXml), change);
            // For example, a connection whose current schema is HR gives author "(HR)-Generated".
            change = LbStringUtils.replaceVal("%AUTHOR%", "(" + conn.getSchema() + ")-Generated", change);
            if (oName != null) {
                // Double quotes are stripped so the name cannot close the objectName attribute
                // early; a quoted "Emp" becomes Emp.
                change = LbStringUtils.replaceVal("%OBJECT_NAME%", oName.replaceAll("\"", ""), change);
            }
            if (oType != null) {
                change = LbStringUtils.replaceVal("%OBJECT_TYPE%", oType, change);
            }
            if (schema != null) {
                change = LbStringUtils.replaceVal("%OWNER_NAME%", schema, change);
            }
            // A CDATA section cannot contain "]]>", so each one is split across two sections:
            // "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML parser reads back as "a]]>b".
            change = LbStringUtils.replaceVal("%SOURCE%", ddlXml.replaceAll("\\]\\]\\>", "]]]]><![CDATA[>"), change);
            // The change element is chosen in this order: SXML-backed types use createSxmlObject;
            // SCRIPT, APEX, ORDS and COMMENT run as plain scripts; everything else is looked up by
            // upper-cased type in ddlChangeTypes.
            if (DbmsMetaUtils.isSxmlType(oType.toUpperCase())) {
                change = LbStringUtils.replaceVal("%CHANGE_TYPE%", "createSxmlObject", change);
            } else if (oType.equalsIgnoreCase("SCRIPT") || oType.equalsIgnoreCase("APEX")
                    || oType.equalsIgnoreCase("ORDS") || oType.equalsIgnoreCase("COMMENT")) {
                change = LbStringUtils.replaceVal("%CHANGE_TYPE%", "runOracleScript", change);
                change = LbStringUtils.replaceVal("%SOURCE_TYPE%", "sourceType=\"STRING\"", change);
            } else {
                change = LbStringUtils.replaceVal("%CHANGE_TYPE%", ddlChangeTypes.get(oType.toUpperCase()), change);
            }
            // This clears the source-type placeholder for the non-script branches; the script
            // branch has already filled it.
            change = LbStringUtils.replaceVal("%SOURCE_TYPE%", "", change);
            // The match is case-sensitive on "TRIGGER" here. A slash line is inserted before each
            // line-starting ALTER TRIGGER so the trigger body ends before the ALTER runs:
            // "END;\nALTER TRIGGER T ENABLE" becomes "END;\n/\nALTER TRIGGER T ENABLE".
            if (oType.equals("TRIGGER")) {
                change = change.replaceAll("\\nALTER TRIGGER", "\n/\nALTER TRIGGER");
            }
            change = LbStringUtils.replaceVal("%FAILONERROR%", fail, change);
            if (replace) {
                change = LbStringUtils.replaceVal("%REPLACEXISTS%", "replaceIfExists=\"true\"", change);
            } else {
                change = LbStringUtils.replaceVal("%REPLACEXISTS%", null, change);
            }
            if ((context != null) && !context.isEmpty()) {
                change = LbStringUtils.replaceVal("%CONTEXTS%", "context=\"" + context + "\"", change);
            } else {
                change = LbStringUtils.replaceVal("%CONTEXTS%", null, change);
            }
            if ((label != null) && !label.isEmpty()) {
                change = LbStringUtils.replaceVal("%LABELS%", "labels=\"" + label + "\"", change);
            } else {
                change = LbStringUtils.replaceVal("%LABELS%", null, change);
            }
            // With both options on, the attribute text is 'runOnChange="true" runAlways="true"'.
            // With only runonchange, it is 'runOnChange="true" ' including the trailing space.
            String runOptions = "";
            if (runonchange) {
                runOptions = "runOnChange=\"true\" ";
            }
            if (runalways) {
                runOptions = runOptions + "runAlways=\"true\"";
            }

            if ((runOptions != null) && !runOptions.isEmpty()) {
                change = LbStringUtils.replaceVal("%RUNOPTIONS%", runOptions, change);
            } else {
                change = LbStringUtils.replaceVal("%RUNOPTIONS%", null, change);
            }
            return change;
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
    }

    /**
     * Returns the master template unchanged; the {filename.xml} placeholder is not filled in here,
     * and it names the 4.3 schema while the other templates name 3.9.
     */
    public String getMasterLog() throws ProcessFailedException {
        final String masterTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"
                + "<databaseChangeLog\n" + "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"
                + "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.3.xsd\">\n"
                + "  <include file=\"{filename.xml}\"/> \n" + "</databaseChangeLog> \n";

        return masterTemplate;
    }

    /**
     * Exports ORDS definitions through ords_export and wraps the returned CLOB as a
     * runOracleScript changelog. A non-empty name exports that module; otherwise the whole schema
     * is exported. Afterwards the caller's params hold name SCRIPT and type ORDS, so the module
     * name passed in is overwritten.
     */
    public String getOrdsChangeLog(HashMap<String, String> params) throws ProcessFailedException {
        final String module = params.get("name");
        final boolean enable = Boolean.parseBoolean(params.get("enable"));
        final boolean privs = Boolean.parseBoolean(params.get("privs"));
        CallableStatement stmt = null;

        try {
            if ((params.get("name") != null) && !params.get("name").isEmpty()) {
                // Each flag is bound as a number, and the CASE turns 0 into TRUE for the BOOLEAN
                // argument: enable true binds 0 and gives TRUE, enable false binds 1 and gives
                // FALSE.
                final String ordsQuery = "begin ? := ords_metadata.ords_export.export_module("
                        + "P_MODULE_NAME => ?, "
                        + "P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end, "
                        + "P_INCLUDE_PRIVS => case when ?=0 then true else false end); end;";
                stmt = conn.prepareCall(ordsQuery);
                // Placeholder 1 is the function result, so the binds for the named arguments start
                // at 2.
                stmt.registerOutParameter(1, java.sql.Types.CLOB);
                stmt.setString(2, module);
                stmt.setInt(3, enable ? 0 : 1);
                stmt.setInt(4, privs ? 0 : 1);
            } else {
                // Same binding scheme as the module export, shifted down one place because there
                // is no module name.
                final String ordsQuery = "begin ? := ords_metadata.ords_export.export_schema("
                        + "P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end ,"
                        + " P_INCLUDE_PRIVS => case when ?=0 then true else false end); end; ";
                stmt = conn.prepareCall(ordsQuery);
                stmt.registerOutParameter(1, java.sql.Types.CLOB);
                stmt.setInt(2, enable ? 0 : 1);
                stmt.setInt(3, privs ? 0 : 1);
            }

            stmt.execute();
            Clob script = stmt.getClob(1);

            createOrReplaceParam(params, "name", "SCRIPT");
            createOrReplaceParam(params, "type", "ORDS");
            createOrReplaceParam(params, "ddl", LbStringUtils.clobToString(script));
            return getChangeLog(params);
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } finally {
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (SQLException ignoreable) {
                }
            }
        }

    }

    /**
     * Renders the changelog with getChangeLog and writes it to the current directory at the
     * relative path held in params "filename". Parent folders are created first, so split paths
     * such as table/emp_table.xml work. Callers must set "filename" before calling.
     */
    public void writeChangeLog(HashMap<String, String> params) throws ProcessFailedException {
        BufferedWriter writer = null;
        try {
            String data = getChangeLog(params);

            String cwd = FileUtils.getCWD(LiquibaseActions.getContext());
            // A path with a folder part gets its folders created under cwd below.
            Path path = Paths.get(cwd + "/" + params.get("filename"));
            File file = path.toFile();
            File dir = path.getParent().toFile();
            dir.mkdirs();
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ignoreable) {
            }
        }

    }

    /**
     * Writes every entry of a file-name-to-XML map, such as the one doSchemaExport returns, under
     * the context's current directory and reports each created file. The screenoutput.log entry is
     * skipped because it is the screen log, not a changelog.
     */
    public void writeChangeLogMap(HashMap<String, String> logs, ScriptRunnerContext ctx) throws ProcessFailedException {
        try {
            String cwd = FileUtils.getCWD(ctx);
            for (Map.Entry<String, String> entry : logs.entrySet()) {
                String filename = entry.getKey();
                if (filename.equals("screenoutput.log")) {
                    continue;
                }
                String log = entry.getValue();
                Path path = Paths.get(cwd + "/" + filename);

                File file = path.toFile();
                File dir = path.getParent().toFile();
                // mkdirs returns false both on failure and when the folder already exists, so only
                // false together with a missing folder counts as an error.
                boolean mkdirs = dir.mkdirs();

                if (!mkdirs && (!dir.exists())) {
                    throw new ProcessFailedException(null, Thread.currentThread().getStackTrace()[1].getMethodName());
                }
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    writer.write(log);
                }
                // The created-file message needs both a context and its output stream; without
                // them files are still written silently.
                if ((ctx != null) && (ctx.getOutputStream() != null)) {
                    ctx.write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), file.getName()));
                }
            }
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }

    }

    /**
     * Writes the unfilled master template from getMasterLog to the given path, replacing any
     * existing file there.
     */
    public void writeMasterLog(Path path) throws ProcessFailedException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(path.toFile()))) {
            writer.write(getMasterLog());
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }

    }

    /**
     * Does the same ORDS export as getOrdsChangeLog but writes the result through writeChangeLog,
     * so params must already hold a "filename". Name and type are overwritten with SCRIPT and ORDS
     * before writing.
     */
    public void writeOrdsChangeLog(HashMap<String, String> params) throws ProcessFailedException {
        final String module = params.get("name");
        final boolean enable = Boolean.parseBoolean(params.get("enable"));
        final boolean privs = Boolean.parseBoolean(params.get("privs"));
        CallableStatement stmt = null;
        Clob script = null;

        try {
            if ((params.get("name") != null) && !params.get("name").isEmpty()) {
                final String ordsQuery = "begin ? := ords_metadata.ords_export.export_module("
                        + "P_MODULE_NAME => ?, "
                        + "P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end, "
                        + "P_INCLUDE_PRIVS => case when ?=0 then true else false end); end;";
                stmt = conn.prepareCall(ordsQuery);
                stmt.registerOutParameter(1, java.sql.Types.CLOB);
                stmt.setString(2, module);
                stmt.setInt(3, enable ? 0 : 1);
                stmt.setInt(4, privs ? 0 : 1);
            } else {
                final String ordsQuery = "begin ? := ords_metadata.ords_export.export_schema("
                        + "P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end ,"
                        + " P_INCLUDE_PRIVS => case when ?=0 then true else false end); end; ";
                stmt = conn.prepareCall(ordsQuery);
                stmt.registerOutParameter(1, java.sql.Types.CLOB);
                stmt.setInt(2, enable ? 0 : 1);
                stmt.setInt(3, privs ? 0 : 1);
            }

            stmt.execute();

            script = stmt.getClob(1);

            createOrReplaceParam(params, "name", "SCRIPT");
            createOrReplaceParam(params, "type", "ORDS");
            createOrReplaceParam(params, "ddl", LbStringUtils.clobToString(script));

            writeChangeLog(params);
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } finally {
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (SQLException ignoreable) {
                }
            }
        }

    }

    /**
     * Both branches end with key mapped to value, just as a plain put would. HashMap accepts null,
     * so a missing object name is stored as null rather than skipped.
     */
    protected void createOrReplaceParam(HashMap<String, String> params, String key, String value) {
        if (params.containsKey(key)) {
            params.replace(key, value);
        } else {
            params.put(key, value);
        }

    }

    /**
     * Makes sure params hold usable DDL and returns the same map it changed. Empty or missing DDL
     * is fetched from the database by type and name, and the call fails if nothing comes back. For
     * a JOB script, the first uppercase BEGIN is replaced by a declare block that drops an
     * existing job or program of the same name. The script's original statements then run inside
     * that block, so re-running the changeSet does not collide with an existing scheduler object.
     */
    private HashMap<String, String> cleanDdlParam(HashMap<String, String> params) throws ProcessFailedException {
        String type = params.get("type");
        String oName = params.get("name");
        // single quotes are doubled so the name stays inside the PL/SQL string literals
        String quotedName = oName == null ? null : oName.replace("'", "''");
        // The count query guards the drop, so drop_program is called only when a program with this
        // name exists; true is passed as the force argument.
        final String dropProgram = "declare \n" + "  programs number;\n"
                + "begin\nselect count(1) into programs from USER_SCHEDULER_PROGRAMS where program_name = '"
                + quotedName + "';\n" + "if programs > 0 then\n    dbms_scheduler.drop_program('" + quotedName + "',true);\n"
                + "end if;\n";
        // Same guard for jobs: drop_job runs only when USER_SCHEDULER_JOBS lists the name.
        final String dropJob = "declare \n" + "  jobs number;\n"
                + "begin\nselect count(1) into jobs from USER_SCHEDULER_JOBS where job_name = '" + quotedName + "';\n"
                + "if jobs > 0 then\n    dbms_scheduler.drop_job(job_name => '" + quotedName + "');\n" + "end if;\n";

        String ddl = params.get("ddl");
        try {
            if ((ddl == null) || ddl.isEmpty()) {
                ddl = DbmsMetaUtils.getObjectFromDb(conn, params.get("type"), params.get("name"));
                if ((ddl == null) || (ddl.length() == 0)) {
                    throw new ProcessFailedException(
                            new Exception("Unable to retrieve object metadata are you sure it exists?"),
                            Thread.currentThread().getStackTrace()[1].getMethodName());
                }
            } else {
                // Only scripts that contain create_job or create_program are changed; replaceFirst
                // matches BEGIN case-sensitively. Matcher.quoteReplacement keeps a $ or backslash
                // in the name from being read as a regex group reference.
                if (type.equalsIgnoreCase("JOB")) {
                    if (ddl.contains("create_job")) {
                        ddl = ddl.replaceFirst("BEGIN", Matcher.quoteReplacement(dropJob));
                    } else if (ddl.contains("create_program")) {
                        ddl = ddl.replaceFirst("BEGIN", Matcher.quoteReplacement(dropProgram));
                    }
                }

            }
            params.put("ddl", ddl);
            return params;
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
    }

    /**
     * Process the Capture table a final time and recursively query and add refs
     * constraints
     *
     * It's possible the table is now even larger
     *
     * @throws ProcessFailedException
     *
     */
    private void cleanupCaptureTable(StringBuilder sb) throws ProcessFailedException {
        // Each row from the recursion query gets its metadata re-fetched with the REF_CONSTRAINTS
        // transform off, so the object's own DDL no longer carries foreign keys. The transform is
        // then switched back on. The row is updated with the new text, and the object's ref
        // constraints are stored as a new REF_CONSTRAINT row. For a table EMP the new row's file
        // is emp_refs.xml, and its seq comes from a counter starting at 1, not from the row's own
        // seq.
        StopWatch stopWatch = new StopWatch("Method cleanupCaptureTable", sb);
        String queryCaptureTable = QueryUtils.getXMLQueries().getQuery("queryCaptureTableRecursion", conn).getSql();
        String getRefConstraints = QueryUtils.getXMLQueries().getQuery("getRefConstraints", conn).getSql();

        PreparedStatement pstatement = null;
        DBUtil dbUtil = DBUtil.getInstance(conn);
        ResultSet rs = null;
        try {
            pstatement = conn.prepareStatement(queryCaptureTable);
            rs = pstatement.executeQuery();
            int counter = 1;
            while (rs.next()) {
                int seq = rs.getInt(1);
                String name = rs.getString(2);
                String type = rs.getString(3);
                // Off before the fetch and on right after; without the second call, later metadata
                // fetches in the session would also lack foreign keys.
                modifyDDL(dbUtil, "off");
                String newMeta = DbmsMetaUtils.getObjectFromDb(conn, type, name);
                modifyDDL(dbUtil, "on");
                HashMap<String, String> binds = new HashMap<>();
                binds.put("ONAME", name);
                // The ref-constraint DDL for the object comes back as a single column, bound by
                // its name.
                String refs = dbUtil.executeReturnOneCol(getRefConstraints, binds);
                updateCaptureTableMeta(newMeta, seq, type);
                Clob refClob = conn.createClob();
                refClob.setString(1, refs);
                insertCaptureTable(counter++, refClob, (name + "_REFS.xml").toLowerCase());

            }
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } finally {
            if (null != pstatement) {
                try {
                    pstatement.close();
                } catch (SQLException ignoreable) {
                }
            }
            if (null != rs) {
                try {
                    rs.close();
                } catch (SQLException ignoreable) {
                }
            }
        }
        stopWatch.end(sb);
    }

    /**
     * Runs the ddlSetup statement, discarding its result, then collects the comment DDL for one
     * object and joins all rows into one script. Returns null when there are no comments, so
     * processCaptureTable adds no comment row for that object.
     */
    private String getComments(String oName) throws ProcessFailedException {
        String querycomments = QueryUtils.getXMLQueries().getQuery("querycomments", conn).getSql();
        String ddlSetup = QueryUtils.getXMLQueries().getQuery("ddlSetup", conn).getSql();
        StringBuilder sb = new StringBuilder();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(ddlSetup);
            stmt.executeQuery();
            stmt.close();
            stmt = conn.prepareStatement(querycomments);
            stmt.setString(1, oName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Clob clob = rs.getClob(1);
                String sql = LbStringUtils.clobToString(clob);
                // Unless emit_schema is set, the quoted schema prefix is removed so the comments
                // can be applied in another schema.
                if (!LiquibaseActions.getBoolenParameter("emit_schema")) {
                    // For schema HR, '"HR"."EMP"' becomes '"EMP"'; only the exact quoted form of
                    // the current schema followed by a dot is removed.
                    sql = sql.replace("\"" + conn.getSchema() + "\".", "");
                }
                sb.append(sql);
            }
            if (sb.toString().length() > 0) {
                return sb.toString();
            } else {
                return null;
            }
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());

        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException ignoreable) {
            }
            try {
                if (null != stmt) {
                    stmt.close();
                }
            } catch (SQLException ignoreable) {
            }

        }

    }

    /**
     * Closes the root element opened by getControllerHeader.
     */
    private String getControllerFooter() {
        return "</databaseChangeLog> \n";
    }

    /**
     * Opens the controller document; the include lines and the footer must follow, in that order.
     */
    private String getControllerHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" + "<databaseChangeLog\n"
                + "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
                + "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
                + "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"
                + "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.9.xsd\">\n";
    }

    /**
     * Produces one include line, for example '  <include file="table/emp_table.xml"/> ' for a
     * split table changelog.
     */
    private String getControllerInclude(String fileName) {
        String include = "  <include file=\"%FILE%\"/> \n";
        include = LbStringUtils.replaceVal("%FILE%", fileName, include);
        return include;
    }

    /**
     * This method generates the sha1 of the string that should be added to the
     * changelog.
     *
     * @param data
     * @return a string of SHA1
     * @throws ProcessFailedException
     */
    private final String getSha1fromString(String data) throws ProcessFailedException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            // The text is hashed as UTF-8 bytes, so the id does not depend on the platform's
            // default charset.
            digest.update(data.getBytes(StandardCharsets.UTF_8));
            // BigInteger drops leading zero digits, so the %040x format pads back to 40 hex
            // characters; a digest starting with byte 00 would otherwise print only 38.
            return String.format("%040x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        }
    }

    /**
     * Adds one ref-constraint row at rank 100 and type REF_CONSTRAINT, the same values
     * ordered_types gives that type. Each insert is committed on its own, and a failed one is
     * rolled back before the error is raised.
     */
    private void insertCaptureTable(int seq, Clob meta, String filename) throws ProcessFailedException {
        String insertCaptureTable = QueryUtils.getXMLQueries().getQuery("insertCaptureTable", conn).getSql();

        try (PreparedStatement insert = conn.prepareStatement(insertCaptureTable)) {
            insert.setInt(1, 100);
            insert.setString(2, "REF_CONSTRAINT");
            insert.setInt(3, seq);
            insert.setClob(4, meta);
            insert.setString(5, filename);
            insert.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            try {
                conn.rollback();
            } catch (SQLException ignoreable) {
            }
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }

    /**
     * Adds one comment row at rank 65, the gap between TABLE and MATERIALIZED_VIEW_LOG in
     * ordered_types. The sixth bind carries the stored name, which ends in _COMMENTS. Each insert
     * is committed, or rolled back on failure.
     */
    private void insertCommentCaptureTable(int seq, Clob meta, String filename, String oname)
            throws ProcessFailedException {
        String insertCaptureTable = QueryUtils.getXMLQueries().getQuery("insertCommentCaptureTable", conn).getSql();

        try (PreparedStatement insert = conn.prepareStatement(insertCaptureTable)) {
            insert.setInt(1, 65);
            insert.setString(2, "COMMENT");
            insert.setInt(3, seq);
            insert.setClob(4, meta);
            insert.setString(5, filename);
            insert.setString(6, oname);
            insert.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            try {
                conn.rollback();
            } catch (SQLException ignoreable) {
            }
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }

    /**
     * Runs the load call once per entry of ordered_types, in map order, binding the type key and
     * its rank. PUBLIC_SYNONYM is skipped unless synonyms is true, and grant types are skipped
     * unless grants is true. Every call is timed separately.
     */
    private void loadCaptureTable(HashMap<String, String> params, StringBuilder sb) throws ProcessFailedException {
        ScriptRunnerContext ctx = LiquibaseActions.getContext();
        boolean pubSyns = Boolean.parseBoolean(params.get("synonyms"));
        boolean grants = Boolean.parseBoolean(params.get("grants"));
        StopWatch stopWatch = new StopWatch("Method loadCaptureTable", sb);
        // call the loading of the DDL types
        String callLoadCapture = QueryUtils.getXMLQueries().getQuery("callLoadCapture", conn).getSql();
        // Kept outside the loop so the error names the type that failed, for example "type -TABLE
        // failed".
        String key = "";
        try (CallableStatement statement = conn.prepareCall(callLoadCapture)) {
            for (Map.Entry<String, Integer> entry : ordered_types.entrySet()) {
                key = entry.getKey();
                if ((key.equals("PUBLIC_SYNONYM") && !pubSyns)
                        || ((key.equals("OBJECT_GRANT") || (key.equals("SYSTEM_GRANT")) || (key.equals("ROLE_GRANT")))
                                && !grants)) {
                    continue;
                }
                Integer rank = entry.getValue();
                statement.setString("otype", key);
                statement.setInt("rank", rank);
                // The session's DDL options are bound only when an options map exists and its
                // DEFAULT entry is not "ON"; otherwise the call runs with just otype and rank.
                // Each option is bound under the call parameter's name; the INSERT option goes to
                // "inserts".
                if (!((ctx.getDDLOptions() == null) || ctx.getDDLOptions().get("DEFAULT").equals("ON"))) {
                    statement.setString("storage", (String) ctx.getDDLOptions().get("STORAGE"));
                    statement.setString("inherit", (String) ctx.getDDLOptions().get("INHERIT"));
                    statement.setString("sqlterminator", (String) ctx.getDDLOptions().get("SQLTERMINATOR"));
                    statement.setString("oid", (String) ctx.getDDLOptions().get("OID"));
                    statement.setString("specification", (String) ctx.getDDLOptions().get("SPECIFICATION"));
                    statement.setString("tablespace", (String) ctx.getDDLOptions().get("TABLESPACE"));
                    statement.setString("size_byte_keyword", (String) ctx.getDDLOptions().get("SIZE_BYTE_KEYWORD"));
                    statement.setString("pretty", (String) ctx.getDDLOptions().get("PRETTY"));
                    statement.setString("ref_constraints", (String) ctx.getDDLOptions().get("REF_CONSTRAINTS"));
                    statement.setString("force", (String) ctx.getDDLOptions().get("FORCE"));
                    statement.setString("partitioning", (String) ctx.getDDLOptions().get("PARTITIONING"));
                    statement.setString("constraints", (String) ctx.getDDLOptions().get("CONSTRAINTS"));
                    statement.setString("inserts", (String) ctx.getDDLOptions().get("INSERT"));
                    statement.setString("body", (String) ctx.getDDLOptions().get("BODY"));
                    statement.setString("constraints_as_alter", (String) ctx.getDDLOptions().get("CONSTRAINTS_AS_ALTER"));
                    statement.setString("segment_attributes", (String) ctx.getDDLOptions().get("SEGMENT_ATTRIBUTES"));

                }
                // The same statement is reused for every type; only otype and rank change from one
                // call to the next.
                statement.execute();
                stopWatch.split("Type - " + key, sb);
            }
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            throw new ProcessFailedException(e,
                    "type -" + key + " failed\n" + Thread.currentThread().getStackTrace()[1].getMethodName());
        } finally {
            // Ends the timer even when a type fails, so the screen log still shows the time spent.
            stopWatch.end(sb);
        }
    }

    /**
     * Switches the dbms_metadata REF_CONSTRAINTS session transform and records the same state in
     * the script context's DDL options, so both agree. "on" in any case turns it on; any other
     * value turns it off.
     */
    private void modifyDDL(DBUtil dbUtil, String state) throws ProcessFailedException {
        String optionSQL;
        if (state.equalsIgnoreCase("on")) {
            optionSQL = "begin dbms_metadata.set_transform_param(dbms_metadata.session_transform,:OPTION,true); end;";
            LiquibaseActions.getContext().setDDLOptions("REF_CONSTRAINTS", "ON");
        } else {
            optionSQL = "begin dbms_metadata.set_transform_param(dbms_metadata.session_transform,:OPTION,false); end;";
            LiquibaseActions.getContext().setDDLOptions("REF_CONSTRAINTS", "OFF");
        }
        Map<String, String> binds = new HashMap<>();
        binds.put("OPTION", "REF_CONSTRAINTS");
        try {
            dbUtil.execute(optionSQL, binds);
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }

    /**
     * Reads each capture row, turns its metadata into DDL and uses SqlRecognizer to find the
     * object's name and the types it references. It derives a file name and stores name,
     * dependencies, count and file name back on the row. For a named TABLE or VIEW it also stores
     * the object's comment script as its own COMMENT row.
     */
    private void processCaptureTable(HashMap<String, String> params, StringBuilder sb) throws ProcessFailedException {

        StopWatch stopWatch = new StopWatch("Method processCaptureTable", sb);
        String queryCaptureTable = QueryUtils.getXMLQueries().getQuery("queryCaptureTable", conn).getSql();
        PreparedStatement pstatement = null;
        ResultSet rs = null;
        try {
            pstatement = conn.prepareStatement(queryCaptureTable);
            rs = pstatement.executeQuery();
            int counter = 0;
            int badFile = 0;
            while (rs.next()) {
                String name = null;
                String depList = null;
                String type = rs.getString(1);
                Clob meta = rs.getClob(2);
                int seq = rs.getInt(3);
                String ddl;

                if (ddlChangeTypes.containsKey(type)) {
                    // Types with a DDL change element already hold DDL text; the literal
                    // "REFERENCING FOR EACH ROW" is removed wherever it occurs.
                    ddl = LbStringUtils.trim(LbStringUtils.clobToString(meta)).replace("REFERENCING FOR EACH ROW", "");
                } else {
                    // CLOB positions start at 1, so getSubString(1, length) reads the whole SXML
                    // document before converting it to DDL for this type.
                    ddl = DbmsMetaUtils.getDdlFromSxml(conn, meta.getSubString(1, (int) meta.length()).trim(), type);
                }

                SqlRecognizer recognizer = new SqlRecognizer(ddl);
                List<String> names = recognizer.getObjectNames();
                List<String> deps = recognizer.getReferencedTypes();
                if ((names != null) && (names.size() > 0)) {
                    // Only the first recognized name is used, with quotes removed: "Emp" becomes
                    // Emp.
                    name = names.get(0).replaceAll("\"", "");
                }
                if ((deps != null) && (deps.size() > 0)) {
                    // Dependencies become one upper-case, unquoted, comma-separated list: "T1" and
                    // t2 give T1,T2.
                    depList = String.join(",", deps);
                    depList = depList.replaceAll("\"", "").toUpperCase();
                }

                String fileName = null;
                // A named object gives name_type.xml, for example emp_table.xml. Unnamed ref
                // constraints, grants and materialized view logs share one counter, so they number
                // straight through: ref_constraint0.xml, ref_constraint1.xml, then
                // object_grant2.xml. Any other unnamed row gives a name like view_bad_0.xml and is
                // listed as unparsed.
                if (name != null) {
                    fileName = (name + "_" + type + ".xml").toLowerCase();
                } else if (type.equals("REF_CONSTRAINT") || (type.equals("ROLE_GRANT")) || (type.equals("OBJECT_GRANT"))
                        || (type.equals("SYSTEM_GRANT")) || (type.equals("MATERIALIZED_VIEW_LOG"))) {
                    fileName = (type + (counter++) + ".xml").toLowerCase();
                } else {
                    fileName = (type + "_BAD_" + (badFile++) + ".xml").toLowerCase();
                    file_names.add(fileName);

                }

                createOrReplaceParam(params, "name", name);
                createOrReplaceParam(params, "filename", fileName);
                createOrReplaceParam(params, "ddl", ddl);
                createOrReplaceParam(params, "type", type);
                // The row is updated whenever the recognizer returned a list, even an empty one,
                // which stores a null dependency list and a count of 0.
                if (deps != null) {
                    updateCaptureTable(name, depList, deps.size(), fileName, seq, type);
                }
                if ((name != null) && (type.equalsIgnoreCase("TABLE") || type.equalsIgnoreCase("VIEW"))) {
                    try {
                        String comments = getComments(name);
                        if (comments != null) {
                            // For table EMP the comment row's file is emp_comments.xml.
                            fileName = (name + "_comments.xml").toLowerCase();
                            createOrReplaceParam(params, "name", name + "_comments");
                            createOrReplaceParam(params, "filename", fileName);
                            createOrReplaceParam(params, "ddl", comments);
                            createOrReplaceParam(params, "type", "COMMENT");
                            Clob sourceClob = conn.createClob();
                            sourceClob.setString(1, comments);
                            // The stored name is the object name followed by _COMMENTS.
                            insertCommentCaptureTable(seq, sourceClob, fileName, name + "_COMMENTS");
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException) e;
            } else {
                throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
            }
        } finally {
            if (null != pstatement) {
                try {
                    pstatement.close();
                } catch (SQLException ignoreable) {
                }
            }
            if (null != rs) {
                try {
                    rs.close();
                } catch (SQLException ignoreable) {
                }
            }
        }
        stopWatch.end(sb);

    }

    /**
     * Runs the sort call once, between processing and cleanup in doSchemaExport, and times it.
     */
    private void sortCaptureTable(StringBuilder sb) throws ProcessFailedException {
        StopWatch stopWatch = new StopWatch("Method sortCaptureTable", sb);
        String query = QueryUtils.getXMLQueries().getQuery("callSortCapture", conn).getSql();
        try (CallableStatement statement = conn.prepareCall(query)) {
            statement.execute();
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
        stopWatch.end(sb);

    }

    /**
     * Stores the parsed name, the dependency list and its count, and the file name on the row
     * picked out by seq and type (binds 5 and 6). Auto-commit is switched off and not switched
     * back, so the connection stays that way after this call, and each update is committed
     * explicitly.
     */
    private void updateCaptureTable(String name, String depList, int depCount, String fileName, int seq, String type)
            throws ProcessFailedException {
        String updateCaptureTable = QueryUtils.getXMLQueries().getQuery("updateCaptureTable", conn).getSql();
        PreparedStatement update = null;
        try {
            conn.setAutoCommit(false);
            update = conn.prepareStatement(updateCaptureTable);
            update.setString(1, name);
            update.setString(2, depList);
            update.setInt(3, depCount);
            update.setString(4, fileName);
            update.setInt(5, seq);
            update.setString(6, type);
            update.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            try {
                conn.rollback();
            } catch (SQLException ignoreable) {
            }
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        } finally {
            if (null != update) {
                try {
                    update.close();
                } catch (SQLException ignoreable) {
                }
            }
        }
    }

    /**
     * Replaces a row's metadata with the text fetched while the REF_CONSTRAINTS transform was off;
     * the row is picked out by seq and type, and the change is committed or rolled back.
     */
    private void updateCaptureTableMeta(String meta, int seq, String type) throws ProcessFailedException {
        String updateCaptureTable = QueryUtils.getXMLQueries().getQuery("updateCaptureTableMeta", conn).getSql();
        try (PreparedStatement update = conn.prepareStatement(updateCaptureTable)) {
            update.setString(1, meta);
            update.setInt(2, seq);
            update.setString(3, type);
            update.executeUpdate();
            conn.commit();
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            try {
                conn.rollback();
            } catch (SQLException ignoreable) {
            }
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }

    /**
     * With no StringBuilder, controller.xml is written to the current directory and the returned
     * array holds two nulls. Otherwise nothing is written, and the array holds the name
     * "controller.xml" and the full XML: header, one include per file in list order, footer.
     */
    private String[] writeControllerFile(LinkedList<String> files, StringBuilder sb) throws ProcessFailedException {
        String ar[] = new String[2];
        try {
            String fileName = "controller.xml";

            // no stringbuilder means write to file otherwise to string
            if (sb == null) {
                // prependCD resolves controller.xml against the script context's current
                // directory, the same place the SQLcl changelogs are written.
                try (BufferedWriter writer = new BufferedWriter(
                        new FileWriter(LiquibaseActions.getContext().prependCD(fileName)))) {
                    writer.write(getControllerHeader());
                    for (String file : files) {
                        writer.write(getControllerInclude(file));
                    }
                    writer.write(getControllerFooter());
                }
            } else {
                ar[0] = fileName;
                ar[1] = getControllerHeader();
                for (String file : files) {
                    ar[1] += getControllerInclude(file);
                }
                ar[1] += getControllerFooter();
            }
            return ar;
        } catch (Exception e) {
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
            throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
    }
}
