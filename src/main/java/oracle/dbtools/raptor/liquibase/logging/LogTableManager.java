/*
 * Creates, repairs and writes to an action log that records the SQL and SXML actually run for each
 * change set, keyed by id, author and filename. createUpdateLogTable counts the columns of
 * DATABASECHANGELOG_ACTIONS and then builds the table, repairs it with a merge, or leaves it
 * alone, before adding the key and the numbering trigger. A flag in the LiquibaseActions config
 * stops this work once the table is ready. logAction builds a PL/SQL block that stores one action
 * row and returns it as a statement for the caller to run, while getActionFromActionLog makes sure
 * the table exists and reads stored SXML back. All change objects are static, set up once in the
 * static initializer and shared by every call.
 */
package oracle.dbtools.raptor.liquibase.logging;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.List;

import liquibase.Scope;
import liquibase.exception.DatabaseException;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.utils.LbExceptionHandler;
import oracle.dbtools.raptor.liquibase.utils.LbStringUtils;
import oracle.dbtools.raptor.liquibase.utils.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;

/**
 * The warning is suppressed for the string concatenation done with + inside the chunk loops of
 * logAction.
 */
@SuppressWarnings("StringConcatenationInLoop")
public class LogTableManager {
    /**
     * PL/SQL source for a trigger that numbers each new action row within its change set. It takes
     * one past the highest existing sequence for the same id, author and filename, or 0 when there
     * is none, so a change set's first action gets 0 and its next gets 1. The primary key in PkSql
     * depends on these numbers being distinct.
     */
    private static final String LogTriggerSource = "--create log table trigger\n" +
                    "CREATE OR REPLACE TRIGGER databasechangelog_actions_trg BEFORE\r\n" +
                    "    INSERT ON databasechangelog_actions\r\n" +
                    "    FOR EACH ROW\r\n" +
                    "DECLARE\r\n    new_seq  NUMBER;\r\n" +
                    "BEGIN\r\n    SELECT\r\n        " +
                    "nvl(MAX(sequence + 1), 0)\r\n    " +
                    "INTO new_seq\r\n    FROM\r\n        " +
                    "databasechangelog_actions\r\n    WHERE\r\n " +
                    "           id = :new.id\r\n        AND " +
                    "author = :new.author\r\n        AND " +
                    "filename = :new.filename;\r\n\r\n    " +
                    ":new.sequence := new_seq;\r\nEND;\n/\n" +
                    "-- end trigger\n";

    /**
     * SXML for the DATABASECHANGELOG_DETAILS view, which left-joins databasechangelog to the
     * actions table on id, author and filename, so change sets with no recorded action still
     * appear with null action columns. ORDER BY 1,7 sorts by deployment_id and then dateexecuted,
     * the first and seventh of the fourteen listed columns.
     */
    private static final String LogViewSource =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
                                    "<VIEW xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\">\r\n" +
                                    "   <SCHEMA>%USER_NAME%</SCHEMA>\r\n" +
                                    "   <NAME>DATABASECHANGELOG_DETAILS</NAME>\r\n" +
                                    "   <COL_LIST>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>DEPLOYMENT_ID</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>ID</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>AUTHOR</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>FILENAME</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>SQL</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>SXML</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>DATEEXECUTED</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>EXECTYPE</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>MD5SUM</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>DESCRIPTION</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>COMMENTS</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>LIQUIBASE</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>CONTEXTS</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "      <COL_LIST_ITEM>\r\n         <NAME>LABELS</NAME>\r\n" +
                                    "      </COL_LIST_ITEM>\r\n" +
                                    "   </COL_LIST>\r\n   " +
                                    "<SUBQUERY>SELECT  " +
                                    "da.deployment_id, " +
                                    "   da.id,    " +
                                    "da.author,    da.filename,  " +
                                    "da.sql,     da.sxml,    " +
                                    "d.dateexecuted,    " +
                                    "d.exectype,    d.md5sum,  " +
                                    "d.description,    " +
                                    "d.comments,    " +
                                    "d.liquibase,    " +
                                    "d.contexts,    " +
                                    "d.labels \r\n" +
                                    "FROM databasechangelog d  LEFT " +
                                    "JOIN databasechangelog_actions da ON " +
                                    "d.id = da.id AND d.author = da.author AND " +
                                    "d.filename = da.filename ORDER BY   " +
                                    "1,7</SUBQUERY>\r\n" +
                                    "</VIEW>";

    /**
     * This merge repairs an existing table by copying author and filename from databasechangelog,
     * matching on id, for the ids that only one change set uses.
     */
    private static final String MergeSql = "MERGE INTO databasechangelog_actions tt\r\n" +
                    "USING (SELECT id, MAX(author) author, MAX(filename) filename FROM databasechangelog\r\n" +
                    "    GROUP BY id HAVING COUNT(*) = 1) st ON ( tt.id = st.id )\r\n" +
                    "WHEN MATCHED THEN UPDATE SET tt.author = st.author,\r\n    " +
                    "tt.filename = st.filename;";
    /**
     * SXML for the actions table, with seven columns: ID, SEQUENCE, SQL, SXML, AUTHOR, FILENAME
     * and DEPLOYMENT_ID. createUpdateLogTable treats exactly seven columns in user_tab_columns as
     * a finished table, so adding or removing a column here changes what that check must expect.
     */
    private static final String LogTableSource =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" +
                                    "<TABLE xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\">\r\n" +
                                    " <SCHEMA>%USER_NAME%</SCHEMA>\r\n" +
                                    "   <NAME>DATABASECHANGELOG_ACTIONS</NAME>\r\n" +
                                    "   <RELATIONAL_TABLE>\r\n" +
                                    "      <COL_LIST>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>ID</NAME>\r\n" +
                                    "            <DATATYPE>VARCHAR2</DATATYPE>\r\n" +
                                    "            <LENGTH>255</LENGTH>\r\n" +
                                    "            <NOT_NULL/>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>SEQUENCE</NAME>\r\n" +
                                    "            <DATATYPE>NUMBER</DATATYPE>\r\n" +
                                    "            <NOT_NULL/>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>SQL</NAME>\r\n" +
                                    "            <DATATYPE>CLOB</DATATYPE>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>SXML</NAME>\r\n" +
                                    "            <DATATYPE>CLOB</DATATYPE>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>AUTHOR</NAME>\r\n" +
                                    "            <DATATYPE>VARCHAR2</DATATYPE>\r\n" +
                                    "            <LENGTH>255</LENGTH>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>FILENAME</NAME>\r\n" +
                                    "            <DATATYPE>VARCHAR2</DATATYPE>\r\n" +
                                    "            <LENGTH>255</LENGTH>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "         <COL_LIST_ITEM>\r\n" +
                                    "            <NAME>DEPLOYMENT_ID</NAME>\r\n" +
                                    "            <DATATYPE>VARCHAR2</DATATYPE>\r\n" +
                                    "            <LENGTH>10</LENGTH>\r\n" +
                                    "         </COL_LIST_ITEM>\r\n" +
                                    "      </COL_LIST>\r\n" +
                                    "      <PHYSICAL_PROPERTIES>\r\n" +
                                    "         <HEAP_TABLE/>\r\n" +
                                    "      </PHYSICAL_PROPERTIES>\r\n" +
                                    "   </RELATIONAL_TABLE>\r\n" +
                                    "</TABLE>";
    /**
     * Key over the four columns that the trigger's numbering makes unique; it is added after the
     * table is created, or after the merge when a table is repaired.
     */
    private static final String PkSql =
                    "ALTER TABLE databasechangelog_actions ADD PRIMARY KEY (id,author,filename," +
                                    "sequence);";
    /**
     * These change objects are built once and shared; their source, name and type are set in the
     * static block below before any method uses them.
     */
    private static final liquibase.ext.ora.createoraclesxml.CreateOracleSxmlChange CreateOrUpdateLogTableChange = new liquibase.ext.ora.createoraclesxml.CreateOracleSxmlChange();
    private static final liquibase.ext.ora.createoracletrigger.CreateTriggerChange CreateOrUpdateLogTableTriggerChange = new liquibase.ext.ora.createoracletrigger.CreateTriggerChange();
    private static final liquibase.ext.ora.runoraclescript.RunOracleScriptChange UpdateLogDataChange = new liquibase.ext.ora.runoraclescript.RunOracleScriptChange();
    private static final liquibase.ext.ora.runoraclescript.RunOracleScriptChange CreatePkChange = new liquibase.ext.ora.runoraclescript.RunOracleScriptChange();
    private static final liquibase.ext.ora.createoraclesxml.CreateOracleSxmlChange CreateOrUpdateLogViewChange = new liquibase.ext.ora.createoraclesxml.CreateOracleSxmlChange();


    // configure the changes used to build the action log table, trigger and view
    static {
        CreateOrUpdateLogTableChange.setSource(LogTableSource);
        CreateOrUpdateLogTableChange.setObjectName("DATABASECHANGELOG_ACTIONS");
        CreateOrUpdateLogTableChange.setObjectType("TABLE");

        CreateOrUpdateLogTableTriggerChange.setSource(LogTriggerSource);
        CreateOrUpdateLogTableTriggerChange.setObjectType("TRIGGER");
        CreateOrUpdateLogTableTriggerChange.setObjectName("DATABASECHANGELOG_ACTIONS_TRG");

        CreateOrUpdateLogViewChange.setSource(LogViewSource);
        CreateOrUpdateLogViewChange.setObjectName("DATABASECHANGELOG_DETAILS");
        CreateOrUpdateLogViewChange.setObjectType("VIEW");

        // The merge and the key are plain SQL text, so their source type is STRING rather than an
        // object definition.
        UpdateLogDataChange.setSource(MergeSql);
        UpdateLogDataChange.setSourceType("STRING");

        CreatePkChange.setSource(PkSql);
        CreatePkChange.setSourceType("STRING");
    }

    // create the databasechangelog view. Doesn't matter if we cannot.
    public static void createLogView(Connection con, liquibase.database.Database db,
                                     ScriptRunnerContext ctx) {
        liquibase.sql.Sql[] sql = null;
        String sqlToRun = null;
        try {
            liquibase.sqlgenerator.SqlGeneratorFactory generatorFactory =
                            liquibase.sqlgenerator.SqlGeneratorFactory.getInstance();
            // The view SQL comes from Liquibase's generator for the view change, and only the
            // first generated statement is run, directly on the given connection rather than
            // through an executor.
            sql = generatorFactory.generateSql(CreateOrUpdateLogViewChange,
                            db);
            sqlToRun = sql[0].toSql();
            QueryUtils.runSqlReturnResult(sqlToRun, con);
        } catch (Exception e) {
            // Any failure, including an empty generator result, is logged and reported to the
            // script context with the BAD_VIEW_PERMISSION message, and the method then returns
            // normally.
            LbExceptionHandler.handleError(e,
                            e.getStackTrace()[1].getMethodName(), false);
            ctx.write(MessageFormat.format(Messages.getString("BAD_VIEW_PERMISSION"),
                            e.getMessage()));
        }
    }

    // create or replace the hidden table we use to record the actual ddl
    public static void createUpdateLogTable(liquibase.database.Database database)
                    throws liquibase.exception.DatabaseException, ProcessFailedException {
        // The column count and the direct-path statements use the raw JDBC connection under the
        // Liquibase connection, so they bypass the Liquibase executor.
        Connection con = ((liquibase.database.jvm.JdbcConnection)database.getConnection()).getUnderlyingConnection();
        liquibase.sql.Sql[] sql = null;
        boolean create = false;
        String sqlToRun = null;
        try {
            // The config flag gates the whole method; it is cleared once the table is found ready
            // or has been built, so later calls in the same run return here at once.
            if (!LiquibaseActions.getConfig().getCreateActionTable()) {
                return;
            }
            // who knows what prior run was, so see if the table exists..
            // if it doesn't we can do creation otherwise we will be careful
            DBUtil dbUtil = DBUtil.getInstance(con);

            // Counts the table's columns in the current user's schema. A count of 7 means every
            // column of LogTableSource exists, 0 means there is no table, and any other count, for
            // example 5, is treated as a table to repair.
            String cols = dbUtil.executeReturnOneCol("select count(*) from user_tab_columns where table_name='DATABASECHANGELOG_ACTIONS' ");
            if (cols != null && Integer.parseInt(cols) == 7) {
                // we asked to create the table - and the table is there and ready to go.
                LiquibaseActions.getConfig().setCreateActionTable(false);
                return;
            } else {
                // create decides two things below: whether the merge runs (repair only) and
                // whether a failed key or trigger drops the table (new table only).
                if (Integer.parseInt(cols) == 0) {
                    create = true;
                } else {
                    // if we emerge here - someone has malformed the log table clearly,
                    // we were asked to create it - or repair it..
                    create = false;

                }
                // The executor for this database decides the path. A LoggingExecutor is handed
                // every change, including the view, to write out; any other executor leads to the
                // statements being generated and run directly on the connection.
                liquibase.executor.Executor exec = Scope.getCurrentScope().getSingleton(liquibase.executor.ExecutorService.class).getExecutor("jdbc", database);
                if (exec instanceof liquibase.executor.LoggingExecutor) {

                    // The order is table, merge, key, trigger and then view, so a written-out
                    // script builds the table before anything that depends on it.
                    exec.execute(CreateOrUpdateLogTableChange);

                    if (!create) {
                        exec.execute(UpdateLogDataChange);
                    }
                    exec.execute(CreatePkChange);
                    exec.execute(CreateOrUpdateLogTableTriggerChange);
                    exec.execute(CreateOrUpdateLogViewChange);

                } else {
                    liquibase.sqlgenerator.SqlGeneratorFactory generatorFactory = liquibase.sqlgenerator.SqlGeneratorFactory.getInstance();
                    // Only the first generated statement of each change is run; an empty result
                    // for the table change is treated as a permission problem and raised as a
                    // DatabaseException.
                    sql = generatorFactory.generateSql(CreateOrUpdateLogTableChange, database);
                    if (sql.length == 0) {
                        throw new liquibase.exception.DatabaseException(Messages.getString("BAD_PERMISSION"));
                    }

                    sqlToRun = sql[0].toSql();
                    QueryUtils.runSqlReturnResult(sqlToRun, con);

                    if (!create) {
                        // For a repaired table the merge fills author and filename before the
                        // primary key is added, because both columns are part of the key.
                        sql = generatorFactory.generateSql(UpdateLogDataChange, database);
                        sqlToRun = sql[0].toSql();
                        QueryUtils.runSqlReturnResult(sqlToRun, con);
                    }

                    // If the key or the trigger cannot be created, a table created here is dropped.
                    // This stops the next run from seeing 7 columns and accepting a half-built
                    // table; a repaired table keeps its recorded actions. A failure of the drop
                    // itself is ignored so the original error is the one reported.
                    try {
                        sql = generatorFactory.generateSql(CreatePkChange, database);
                        sqlToRun = sql[0].toSql();
                        QueryUtils.runSqlReturnResult(sqlToRun, con);
                    } catch (Exception e) {
                        try {
                            if (create)
                                QueryUtils.runSqlReturnResult("drop table DATABASECHANGELOG_ACTIONS", con);
                        } catch (Exception e2) {
                        }
                        throw e;
                    }

                    try {
                        sql = generatorFactory.generateSql(CreateOrUpdateLogTableTriggerChange, database);
                        sqlToRun = sql[0].toSql();
                        QueryUtils.runSqlReturnResult(sqlToRun, con);                        
                    } catch (Exception e) {
                        try {
                            if (create)
                                QueryUtils.runSqlReturnResult("drop table DATABASECHANGELOG_ACTIONS", con);
                        } catch (Exception e2) {
                        }
                        // A trigger failure is wrapped in ProcessFailedException, naming the
                        // method in the top frame of the cause's stack.
                        throw new ProcessFailedException(e, e.getStackTrace()[0].getMethodName());
                    }

                }
                // This is reached only after every step has succeeded, so a failed run leaves the
                // flag set and the next call tries again.
                LiquibaseActions.getConfig().setCreateActionTable(false);
            }
        } catch (DatabaseException e) {
            // A DatabaseException from any step is logged and then rethrown unchanged.
            LbExceptionHandler.handleError(e,
                            e.getStackTrace()[1].getMethodName(), true);
            throw e;
        }
    }

    // read the sxml in the actions log
    public static String getActionFromActionLog(liquibase.database.Database db, String changeId,
                                                String author,
                                                String filename) throws ProcessFailedException {
        // The lookup SQL comes from the named query actionLogSxmlQuery and is bound with change
        // id, author and filename, in that order.
        Connection conn =  ((liquibase.database.jvm.JdbcConnection)db.getConnection()).getUnderlyingConnection();
        final String actionLogSxmlQuery = QueryUtils.getXMLQueries().getQuery("actionLogSxmlQuery", conn).getSql();
        StringBuilder sb = new StringBuilder();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            // Makes sure the actions table exists before it is queried; this call may create or
            // repair it, as createUpdateLogTable describes.
            createUpdateLogTable(db);
            stmt = conn.prepareStatement(actionLogSxmlQuery);
            stmt.setString(1, changeId);
            stmt.setString(2, author);
            stmt.setString(3, filename);
            rs = stmt.executeQuery();
            // SXML from every matching row is joined in result order, and no rows gives an empty
            // string. Any row with a null SXML makes the whole method return null at once, and the
            // finally block still closes the result set and statement on that early return.
            while (rs.next()) {
                Clob sxml = rs.getClob(1);
                if (sxml != null)
                    sb.append(LbStringUtils.clobToString(sxml));
                else
                    return null;
            }
            return sb.toString();
        } catch (Exception e) {
            LbExceptionHandler.handleError(e,
                            e.getStackTrace()[1].getMethodName(),
                            true);
            // A ProcessFailedException from the table setup passes through as it is; any other
            // failure is wrapped in one.
            if (e instanceof ProcessFailedException) {
                throw (ProcessFailedException)e;
            } else {
                throw new ProcessFailedException(e,
                                e.getStackTrace()[0].getMethodName());
            }
        } finally {
            // A failure while closing the result set is ignored. A failure while closing the
            // statement is raised as ProcessFailedException, which replaces whatever the try or
            // catch was returning or throwing.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                throw new ProcessFailedException(e,
                                e.getStackTrace()[0].getMethodName());
            }
        }
    }

    // record the action we just took for posterity ;-)
    public static liquibase.statement.SqlStatement logAction(String id, String author,
                                                             String filename,
                                                             String actions, String sxml,
                                                             liquibase.database.Database database) throws DatabaseException {

        // Builds the logging block but does not run it. The returned RunOracleScriptStatement
        // carries the PL/SQL as a STRING source with continueOnError off, so when the caller runs
        // it, a row that cannot be written stops the deployment.
        try {
            StringBuffer sb = new StringBuffer();
            // The executor is looked up only to check for LoggingExecutor when the block is
            // closed.
            liquibase.executor.Executor exec = Scope.getCurrentScope().getSingleton(liquibase.executor.ExecutorService.class).getExecutor("jdbc", database);
            String rawAction = "";
            String rawSxml = "";
            if (actions != null) {
                // Action and SXML text are Base64 encoded from their bytes in the JVM's default
                // charset. The Base64 alphabet has no quotes or braces, so the text can sit inside
                // q'{...}' and '...' literals without escaping, and the block decodes it again
                // with utl_encode.base64_decode.
                rawAction = new String(java.util.Base64.getEncoder().encode(actions.getBytes()));
            }
            if (sxml != null) {
                rawSxml = new String(java.util.Base64.getEncoder().encode(sxml.getBytes()));
            }
            sb.append("-- Logging Oracle Liquibase extension actions to the Database. ");
            sb.append("-- This is a halting action - if we can not log our action all actions ");
            sb.append("-- must stop or we will be unaware of what has occured and unable to undo it. ");
            sb.append("-- You must correct whatever is causing this issue to continue. ");
            sb.append("\n DECLARE ");
            // Single quotes in id, author and filename are doubled so that each fits its PL/SQL
            // string literal; String.valueOf turns a null argument into the text null.
            sb.append("\n id varchar2(200) := '" + String.valueOf(id).replace("'", "''") + "';");
            sb.append("\n rawAction clob;");
            sb.append("\n rawSxml clob;");
            sb.append("\n myrow varchar2(2000);");
            sb.append("\n action clob := '';");
            sb.append("\n sxml clob := '';");
            // The deployment id comes from Liquibase's change log history service for this
            // database, which ties the row to the current deployment.
            sb.append("\n dep varchar2(200) := '" + liquibase.changelog.ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database).getDeploymentId() +"';");
            sb.append("\n author varchar2(200) := '" + String.valueOf(author).replace("'", "''") + "';");
            sb.append("\n filename varchar2(200) := '" + String.valueOf(filename).replace("'", "''") + "';");
            // The dynamic insert returns the new row's rowid into myrow, which the two update
            // statements use to append later chunks to that same row.
            sb.append("\n insertlog varchar2(200) := 'insert into DATABASECHANGELOG_ACTIONS (id,author,filename,sql,sxml,deployment_id) values (:id,:author,:filename,:action,:sxml,:dep) returning rowid into :out';");
            sb.append("\n updateaction varchar2(200) := 'update DATABASECHANGELOG_ACTIONS set sql = sql ||:action where rowid = :myrow ';");
            sb.append("\n updatesxml varchar2(200) := 'update DATABASECHANGELOG_ACTIONS set sxml = sxml ||:sxml where rowid = :myrow ';");
            sb.append("\n begin ");
            // With no action text the block only assigns an empty action and runs no insert.
            if ( actions == null ) {
                sb.append("\n action := '';");
            } else if (rawAction.length() < 32000 && rawSxml.length() < 32000) {
                // small enough to decode inline and log with a single insert
                if (rawAction.length() > 0) {
                    sb.append("\naction := utl_raw.cast_to_varchar2(" +
                                    "utl_encode.base64_decode(utl_raw.cast_to_raw(q'{" + rawAction +
                                    "}')));");
                }
                if (rawSxml.length() > 0) {
                    sb.append("\nsxml := utl_raw.cast_to_varchar2(" +
                                    "utl_encode.base64_decode(utl_raw.cast_to_raw(q'{" + rawSxml +
                                    "}')));");
                }
                // Inline path: both encoded strings are under 32000 characters, for example a
                // 12000-character action with an 800-character SXML, so a single insert stores
                // both and the trigger sets the sequence.
                sb.append("\n execute immediate insertlog using id,author,filename,action,sxml," +
                                "dep returning into myrow;");
            } else {
                // Large path: the encoded texts are cut into 32000-character pieces. Because 32000
                // is a multiple of 4, each piece holds whole Base64 groups and decodes on its own.
                // A 70000-character action gives pieces of 32000, 32000 and 6000: the first is
                // inserted with an empty sxml and the other two are appended with updateaction.
                List<String> actionchunks = LbStringUtils.splitString(rawAction, 32000);
                List<String> sxmlchunks = LbStringUtils.splitString(rawSxml, 32000);
                boolean first = true;
                for (String piece : actionchunks) {
                    sb.append("\n rawAction := '" + piece + "';");
                    sb.append("\n action := utl_raw.cast_to_varchar2(utl_encode.base64_decode(utl_raw.cast_to_raw(rawAction)));");
                    if (first) {
                        sb.append("\n execute immediate insertlog using id,author,filename,action,sxml,dep returning into myrow;");
                        first = false;
                    } else {
                        sb.append("\n execute immediate updateaction using action,myrow;");
                    }
                }
                // SXML pieces are always appended by update after the action loop, so they depend
                // on myrow having been set by the first action insert.
                for (String piece : sxmlchunks) {
                    sb.append("\n rawSxml := '" + piece + "';");
                    sb.append("\n sxml := utl_raw.cast_to_varchar2(utl_encode.base64_decode(utl_raw.cast_to_raw(rawSxml)));");
                    sb.append("\n execute immediate updatesxml using sxml,myrow;\n");
                }
            }
            sb.append("\nend;");
            // the logging executor needs the block terminated with a slash
            if (exec instanceof liquibase.executor.LoggingExecutor) {
                sb.append("\n/        --\n");
            }
            // The statement is named logAction, owned by the author and run through the script
            // runner.
            liquibase.ext.ora.runoraclescript.RunOracleScriptStatement stmt = new liquibase.ext.ora.runoraclescript.RunOracleScriptStatement();
            stmt.setObjectName("logAction");
            stmt.setObjectOwner(author);
            stmt.setUseScriptRunner(true);
            stmt.setSource(sb.toString());
            stmt.setSourceType("STRING");
            stmt.setContinueOnError(false);
            return stmt;
        } catch (Exception e) {
            // A failure while building the block is logged and then rethrown.
            LbExceptionHandler.handleError(e,
                            e.getStackTrace()[1].getMethodName(),
                            true);
            throw e;
        }
    }
}
