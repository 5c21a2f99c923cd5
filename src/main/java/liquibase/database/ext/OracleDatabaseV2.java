/*
 * Applies Oracle SXML and PL/SQL changes through a script runner and records each applied action
 * with LogTableManager, so that a later rollback can restore the earlier object source or remove
 * it. executeStatements generates the statements, copies the change set's failOnError onto them
 * and reads the object's current DDL from the database. executeWithActionLogging then runs each
 * statement and writes its action-log entry; it can run SQL directly over the raw JDBC connection,
 * pass both statements to a LoggingExecutor, or use the plain executor.
 * executeRollbackStatements(Change) looks up the logged action to choose between skip, restore and
 * drop. It builds a rollback change and sends its statements back through
 * executeWithActionLogging, which also deletes the newest action-log row through
 * getRollbackAction.
 */
package liquibase.database.ext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.List;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.SqlclConfig;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;
import liquibase.ext.ora.rollback.RollbackOraclePlSqlChange;
import liquibase.ext.ora.rollback.RollbackOraclePlSqlStatement;
import liquibase.ext.ora.rollback.RollbackOracleSxmlChange;
import liquibase.ext.ora.rollback.RollbackOracleSxmlStatement;
import liquibase.ext.ora.runoraclescript.RunOracleScriptStatement;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.AbstractSqlStatement;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.logging.LogTableManager;
import oracle.dbtools.raptor.liquibase.utils.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.utils.LbExceptionHandler;
import oracle.dbtools.raptor.liquibase.utils.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;

/**
 * Replaces the core OracleDatabase for Oracle connections because getPriority reports a higher
 * priority.
 */
public class OracleDatabaseV2 extends OracleDatabase {

    /**
     * Sql Statements just execute them
     **/
    @Override
    public void execute(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        // Passes a null sxml, so no prior object source is stored with the logged action for these
        // statements.
        executeWithActionLogging(statements, sqlVisitors, null);
    }

    /**
     * Called by Rollback to run the rollback statements for a non Sql Statement
     * We still construct the String of sql here, in other cases, we leave it up to the executor to generate it
     **/
    @Override
    public void executeRollbackStatements(Change change, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        // Any exception raised here is reported through LbExceptionHandler and then leaves as a
        // LiquibaseException, as handled in the catch at the end.
        try {

            // action holds the source logged when the change was applied. skipped is set when that
            // entry reads "--skipped". drop is set when no source was logged, so the rollback gets
            // no source to restore.
            String action = null;
            boolean skipped = false;
            String id = null;
            String author = null;
            String file = null;
            boolean drop = false;
            SqlStatement[] statements = null;

            // Change support the DBMS Outputs therefore we will get the SOURCE from the ACTION table
            // If this entry is null then we will not log our drop action.
            if (change instanceof AbstractCommonSxmlChange) {
                id = ((AbstractCommonSxmlChange) change).getId();
                author = ((AbstractCommonSxmlChange) change).getAuthor();
                file = ((AbstractCommonSxmlChange) change).getFile();
                // The lookup key is the change's id, author and file, the same three values that
                // getRollbackAction later uses to delete the row.
                action = LogTableManager.getActionFromActionLog(this, id, author, file);

                // Changes that cannot be rolled back only print their file::id::author key and
                // return. No statement runs and the action-log row stays.
                if (!change.supportsRollback(this)) {
                    String logid = file + "::" + id + "::" + author;
                    System.out.println("Rollback not supported: " + logid);
                    return;
                }

                // There are three outcomes. "--skipped" in any case sets skipped. Any other
                // non-empty text becomes the change's source, so the rollback statement carries
                // the earlier object text. Null or "" sets drop.
                if (action != null && action.equalsIgnoreCase("--skipped"))
                    skipped = true;
                else if (action != null && !action.equalsIgnoreCase(""))
                    ((AbstractCommonSxmlChange) change).setSource(action);
                else
                    drop = true;
            } else if (change instanceof AbstractCommonPlSqlChange) {
                // Same lookup and decision as the SXML branch, applied to PL/SQL changes.
                id = ((AbstractCommonPlSqlChange) change).getId();
                author = ((AbstractCommonPlSqlChange) change).getAuthor();
                file = ((AbstractCommonPlSqlChange) change).getFile();
                action = LogTableManager.getActionFromActionLog(this, id, author, file);

                if (!change.supportsRollback(this)) {
                    String logid = file + "::" + id + "::" + author;
                    System.out.println("Rollback not supported: " + logid);
                    return;
                }

                if (action != null && action.equalsIgnoreCase("--skipped"))
                    skipped = true;
                else if (action != null && !action.equalsIgnoreCase(""))
                    ((AbstractCommonPlSqlChange) change).setSource(action);
                else
                    drop = true;
            } else {
                // Every other change type goes through the standard OracleDatabase rollback.
                super.executeRollbackStatements(change, sqlVisitors);
                return;
            }

            // For a skipped action only the action-log row is removed and the object itself is
            // left alone.
            if (skipped) {
                // we still need to remove the logging action on rollback
                // we need to check here for a logging enabled executor
                // otherwise we will delete the action and give the same result back to the user without knowing about it.
                Executor currentExecutor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", this);
                // logstmt is a RunOracleScriptStatement that deletes the newest matching row in
                // DATABASECHANGELOG_actions.
                SqlStatement logstmt = getRollbackAction(id, author, file);

                // A LoggingExecutor only writes the delete to its output. Otherwise the first
                // generated Sql is run at once through runRollbackSql, which also commits.
                if (currentExecutor instanceof LoggingExecutor)
                    currentExecutor.execute(logstmt, sqlVisitors);
                else {
                    Sql[] sql2 = SqlGeneratorFactory.getInstance().generateSql(logstmt, this);
                    runRollbackSql(sql2[0].toSql(), ((JdbcConnection) getConnection()).getUnderlyingConnection());
                }

            } else {
                // Either 1 or 0 as we are running 1 change at a time.
                // Set the correct SQL to run

                if (change instanceof AbstractCommonSxmlChange) {

                    // The rollback change wraps the original change. In the drop case its source
                    // is cleared, so the generated statements carry no earlier object text.
                    RollbackOracleSxmlChange rb = new RollbackOracleSxmlChange((AbstractCommonSxmlChange) change);
                    if (drop)
                        rb.setSource(null);
                    statements = rb.generateStatements(this);
                } else if (change instanceof AbstractCommonPlSqlChange) {
                    // Same construction for PL/SQL. The resulting statements go to
                    // executeRollbackStatements(SqlStatement[]), and from there to
                    // executeWithActionLogging.
                    RollbackOraclePlSqlChange rb = new RollbackOraclePlSqlChange((AbstractCommonPlSqlChange) change);
                    if (drop)
                        rb.setSource(null);
                    statements = rb.generateStatements(this);
                }

                // Pass to normal processing.
                executeRollbackStatements(statements, sqlVisitors);
            }
        } catch (Exception e) {

            // The handler gets the method name from the second stack frame. LiquibaseExceptions
            // are rethrown unchanged; anything else is wrapped with the top frame's method name as
            // its message.
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);

            if (e instanceof LiquibaseException)
                throw (LiquibaseException) e;
            else
                throw new LiquibaseException(e.getStackTrace()[0].getMethodName(), e);
        }
    }

    /**
     * Called by Rollback to run the rollback statements for a non Sql Statement
     **/
    @Override
    public void executeRollbackStatements(SqlStatement[] statements, List<SqlVisitor> sqlVisitors) throws LiquibaseException {
        executeWithActionLogging(statements, sqlVisitors, null);
    }

    /**
     * Runs the statements of a change, logging the action for sxml and plsql changes
     **/
    @Override
    public void executeStatements(Change change, DatabaseChangeLog changeLog, List<SqlVisitor> sqlVisitors) throws LiquibaseException {

        try {

            // Only SXML and PL/SQL changes take the action-logging path. Every other change uses
            // the parent class.
            if (change instanceof AbstractCommonSxmlChange || change instanceof AbstractCommonPlSqlChange) {
                // Either 1 or 0 as we are running 1 change at a time.
                SqlStatement[] statements = change.generateStatements(this);
                // Copies failOnError onto every AbstractSqlStatement. For example,
                // failOnError=false makes continueOnError true. When failOnError is null, each
                // statement keeps its own setting.
                for (SqlStatement stmt : statements) {
                    if (stmt instanceof AbstractSqlStatement) {
                        AbstractSqlStatement abstractStatement = (AbstractSqlStatement) stmt;
                        if (change.getChangeSet().getFailOnError() != null) {
                            // failOnError implies the opposite of continueOnError (if it not null)
                            abstractStatement.setContinueOnError(!change.getChangeSet().getFailOnError());
                        }
                    }
                }
                // For sxml we will try to get the Object DDL from the DB.
                if (change instanceof AbstractCommonSxmlChange)
                    executeWithActionLogging(statements, sqlVisitors, DbmsMetaUtils.getObjectFromDb(getBaseConnection(), ((AbstractCommonSxmlStatement) statements[0]).getObjectType(), ((AbstractCommonSxmlStatement) statements[0]).getObjectName()));
                else if (change instanceof AbstractCommonPlSqlChange) {
                    // Unlike the SXML branch above, which always fetches DDL by the first
                    // statement's type and name, PL/SQL fetches it only if the object already
                    // exists. A new object is logged with a null sxml, so no earlier source is
                    // kept for it.
                    AbstractCommonPlSqlChange change2 = (AbstractCommonPlSqlChange) change;
                    // Retrieve the object from the database if it exists

                    if (QueryUtils.doesObjectExist(((JdbcConnection) getConnection()).getUnderlyingConnection(), change2.getObjectName(), change2.getObjectType()))
                        executeWithActionLogging(statements, sqlVisitors, DbmsMetaUtils.getObjectFromDb(getBaseConnection(), ((AbstractCommonPlSqlStatement) statements[0]).getObjectType(), ((AbstractCommonPlSqlStatement) statements[0]).getObjectName()));
                    else
                        executeWithActionLogging(statements, sqlVisitors, null);
                }
            } else
                super.executeStatements(change, changeLog, sqlVisitors);
        } catch (Exception e) {
            // Errors are reported and then leave as DatabaseException, wrapping any other
            // exception type.
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
            if (e instanceof DatabaseException)
                throw (DatabaseException) e;
            else
                throw new DatabaseException(e.getStackTrace()[0].getMethodName(), e);
        }
    }

    /**
     * If sxml is sent in the value is anything but NULL it will be persisted, if its NULL the action wont be persisted for an sxml change
     **/
    public void executeWithActionLogging(SqlStatement[] statements, List<SqlVisitor> sqlVisitors, String sxml) throws DatabaseException {
        // These variables are declared outside the loop, so they keep their values from one
        // statement to the next.
        String logid = null;
        Sql[] sql = null;
        String sqlToRun = null;

        for (SqlStatement statement : statements) {
            // A statement is skipped only when it is flagged skip-on-unsupported and no SQL
            // generator supports it for this database.
            if (!statement.skipOnUnsupported() || (SqlGeneratorFactory.getInstance().supports(statement, this))) {
                // The executor is fetched for each statement. A LoggingExecutor writes SQL to
                // output instead of running it, and the printed prefix reflects which mode is
                // active.
                Executor currentExecutor = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", this);

                String actionType = null;
                if (currentExecutor instanceof LoggingExecutor)
                    actionType = "ScriptRunner Logging: ";
                else
                    actionType = "ScriptRunner Executing: ";

                // The log id has the form file::id::author, for example "a.xml::1::bob". It is
                // printed without a newline so that " -- DONE" or " -- ERROR" ends the same line.
                if (statement instanceof AbstractOracleStatement) {
                    AbstractOracleStatement stmt = (AbstractOracleStatement) statement;
                    logid = stmt.getFile() + "::" + stmt.getId() + "::" + stmt.getAuthor();
                    System.out.print(actionType + logid);
                } else {
                    logid = statement.toString();
                    System.out.print(actionType + logid);
                }

                // There are three paths. Direct script-runner execution is used when the statement
                // asks for it and the executor is a JdbcExecutor. Oracle statements under a
                // LoggingExecutor use the logging path. Everything else goes to the current
                // executor.
                if (statement instanceof AbstractOracleStatement && ((AbstractOracleStatement) statement).useScriptRunner() && currentExecutor instanceof JdbcExecutor) {
                    // Only the first generated Sql is used. A null result means the object is
                    // unchanged, and a comment-only script runs in its place.
                    sql = SqlGeneratorFactory.getInstance().generateSql(statement, this);
                    if (sql != null)
                        sqlToRun = sql[0].toSql();
                    else
                        sqlToRun = "-- object is the same nothing to do;";
                    try {
                        String result = null;
                        // Rollback statements go through runRollbackSql, which commits after
                        // running. Other statements run through QueryUtils.runSqlReturnResult.
                        if (statement instanceof RollbackOracleSxmlStatement || statement instanceof RollbackOraclePlSqlStatement)
                            result = runRollbackSql(sqlToRun, ((JdbcConnection) getConnection()).getUnderlyingConnection());
                        else
                            result = QueryUtils.runSqlReturnResult(sqlToRun, ((JdbcConnection) getConnection()).getUnderlyingConnection());
                        System.out.println(" -- DONE");
                        // When an output buffer is configured, it receives a header "-- logid\n",
                        // then the SQL that ran, then the runner's output.
                        BufferedOutputStream m_out = LiquibaseActions.getConfig().getOutputBuffer();
                        if (m_out != null) {
                            logid = "-- " + logid + "\n";
                            m_out.write(logid.getBytes());
                            m_out.write(sqlToRun.getBytes());
                            m_out.write(result.getBytes());
                            m_out.flush();
                        }
                        try {
                            // we still need to remove the logging action on rollback
                            // we need to check here for a logging enabled executor
                            // otherwise we will delete the action and give the same result back to the user without knowing about it.
                            SqlStatement logstmt = null;
                            // This step runs only after the object SQL has succeeded. A rollback
                            // deletes the newest action-log row, and a forward change logs
                            // sqlToRun together with the sxml captured before the change.
                            if (statement instanceof RollbackOracleSxmlStatement) {
                                RollbackOracleSxmlStatement rb = (RollbackOracleSxmlStatement) statement;
                                logstmt = getRollbackAction(rb.getId(), rb.getAuthor(), rb.getFile());
                                Sql[] sql2 = SqlGeneratorFactory.getInstance().generateSql(logstmt, this);
                                result = runRollbackSql(sql2[0].toSql(), ((JdbcConnection) getConnection()).getUnderlyingConnection());
                            } else if (statement instanceof RollbackOraclePlSqlStatement) {
                                RollbackOraclePlSqlStatement rb = (RollbackOraclePlSqlStatement) statement;
                                logstmt = getRollbackAction(rb.getId(), rb.getAuthor(), rb.getFile());
                                Sql[] sql2 = SqlGeneratorFactory.getInstance().generateSql(logstmt, this);
                                result = runRollbackSql(sql2[0].toSql(), ((JdbcConnection) getConnection()).getUnderlyingConnection());
                            } else {
                                // This cast cannot fail, because this branch is entered only for
                                // AbstractOracleStatement.
                                AbstractOracleStatement st = (AbstractOracleStatement) statement;
                                logstmt = LogTableManager.logAction(st.getId(), st.getAuthor(), st.getFile(), sqlToRun, sxml, this);
                                Sql[] sql2 = SqlGeneratorFactory.getInstance().generateSql(logstmt, this);
                                // RunOracleScriptStatement log entries pass an extra true argument
                                // to runSqlReturnResult; other statement types use the
                                // two-argument form.
                                if (statement instanceof RunOracleScriptStatement)
                                    result = QueryUtils.runSqlReturnResult(sql2[0].toSql(), ((JdbcConnection) getConnection()).getUnderlyingConnection(), true);
                                else
                                    result = QueryUtils.runSqlReturnResult(sql2[0].toSql(), ((JdbcConnection) getConnection()).getUnderlyingConnection());
                            }
                        } catch (Exception e) {
                            // A ProcessFailedException is unwrapped to its original exception. A
                            // failed log write then reaches the outer catch like a failed
                            // statement.
                            if (e instanceof ProcessFailedException) {
                                Exception e1 = ((ProcessFailedException) e).getOriginalException();
                                throw new DatabaseException(e1);
                            } else
                                throw new DatabaseException(e);
                        }
                    } catch (Exception e) {
                        // Prints " -- ERROR" to finish the line started above. Without
                        // continueOnError, ProcessFailedException is unwrapped, DatabaseException
                        // is rethrown as is, and anything else is wrapped.
                        LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
                        System.out.println(" -- ERROR");

                        if (!statement.continueOnError()) {
                            if (e instanceof ProcessFailedException)
                                throw new DatabaseException(((ProcessFailedException) e).getOriginalException());
                            else if (e instanceof DatabaseException)
                                throw (DatabaseException) e;
                            else
                                throw new DatabaseException(e);
                        }

                        // From here the statement continues despite the error. The message comes
                        // from the original exception when one is wrapped, and it is printed,
                        // written to the buffer and recorded as an error.
                        String error = null;
                        if (e instanceof ProcessFailedException) {
                            System.out.println("Error executing statement '" + statement.toString() + "', but continuing\n" + ((ProcessFailedException) e).getOriginalException().getMessage());
                            error = ((ProcessFailedException) e).getOriginalException().getMessage();
                        } else {
                            System.out.println("Error executing statement '" + statement.toString() + "', but continuing\n" + e.getMessage());
                            error = e.getMessage();
                        }

                        try {
                            // logid is rebuilt here because the success path may already have
                            // changed it to "-- logid\n" before the logging step failed.
                            // Rebuilding it avoids a doubled prefix in the header.
                            if (statement instanceof AbstractOracleStatement) {
                                AbstractOracleStatement stmt = (AbstractOracleStatement) statement;
                                logid = stmt.getFile() + "::" + stmt.getId() + "::" + stmt.getAuthor();
                            } else {
                                logid = statement.toString();
                            }

                            BufferedOutputStream m_out = LiquibaseActions.getConfig().getOutputBuffer();
                            if (m_out != null) {
                                logid = "-- " + logid + "\n";
                                m_out.write(logid.getBytes());
                                m_out.write(sqlToRun.getBytes());
                                m_out.write(error.getBytes());
                                m_out.flush();
                            }
                        } catch (Exception e2) {
                            // Dont want to break Liquibase (Messages report) so swallow
                        }

                        // The error is stored as logid, a newline, then the message, for example
                        // "a.xml::1::bob\nORA-… text". If the buffer write ran, logid already
                        // carries the "-- " prefix and its own newline.
                        SqlclConfig cfg = LiquibaseConfiguration.getInstance().getConfiguration(SqlclConfig.class);
                        cfg.addError(logid + "\n" + error);
                    }
                } else if (statement instanceof AbstractOracleStatement && currentExecutor instanceof LoggingExecutor) {
                    // In logging mode the statement and its action-log statement both go to the
                    // executor, so both appear in the generated SQL output.
                    try {
                        AbstractOracleStatement stmt = (AbstractOracleStatement) statement;
                        currentExecutor.execute(statement, sqlVisitors);

                        if (statement instanceof RollbackOracleSxmlStatement) {
                            RollbackOracleSxmlStatement rb = (RollbackOracleSxmlStatement) statement;
                            SqlStatement logstmt = getRollbackAction(rb.getId(), rb.getAuthor(), rb.getFile());
                            currentExecutor.execute(logstmt, sqlVisitors);
                        } else if (statement instanceof RollbackOraclePlSqlStatement) {
                            RollbackOraclePlSqlStatement rb = (RollbackOraclePlSqlStatement) statement;
                            SqlStatement logstmt = getRollbackAction(rb.getId(), rb.getAuthor(), rb.getFile());
                            currentExecutor.execute(logstmt, sqlVisitors);
                        } else {

                            // The SQL text is generated here only to be recorded in the action
                            // log, because the executor has already been given the statement
                            // itself.
                            sql = SqlGeneratorFactory.getInstance().generateSql(statement, this);
                            if (sql != null)
                                sqlToRun = sql[0].toSql();
                            else
                                sqlToRun = "-- object is the same nothing to do;";

                            SqlStatement logstmt = LogTableManager.logAction(stmt.getId(), stmt.getAuthor(), stmt.getFile(), sqlToRun, sxml, this);
                            currentExecutor.execute(logstmt, sqlVisitors);
                        }
                        System.out.println(" -- DONE");
                    } catch (DatabaseException e) {
                        // Only DatabaseException is caught in this path. With continueOnError the
                        // message is printed and the loop moves on to the next statement.
                        LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
                        if (!statement.continueOnError())
                            throw e;
                        else
                            System.out.println("-- ERROR , but continuing\n" + e.getMessage());
                    }
                } else {
                    try {
                        // "Liquibase Executed" is printed only when the statement actually ran,
                        // not when it was only written out by a LoggingExecutor.
                        currentExecutor.execute(statement, sqlVisitors);
                        if (!(currentExecutor instanceof LoggingExecutor))
                            System.out.println("Liquibase Executed:" + statement.toString());
                    } catch (DatabaseException e) {
                        LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
                        if (!statement.continueOnError())
                            throw e;
                        else
                            System.out.println(MessageFormat.format(Messages.getString("LB_DB_ERROR"), e.getMessage()));
                    }
                }
            }
        }
    }

    @Override
    public int getPriority() {
        // Liquibase picks the highest-priority database implementation that accepts the
        // connection, so 999 places this class ahead of the core OracleDatabase for Oracle.
        return 999;
    }

    /**
     * Delete any of the logging records
     **/
    public SqlStatement getRollbackAction(String id, String author, String filename) {
        // escape quotes so the values stay inside their SQL literals
        String safeId = escapeLiteral(id);
        String safeAuthor = escapeLiteral(author);
        String safeFilename = escapeLiteral(filename);
        StringBuffer sb = new StringBuffer();
        // Only the row with the highest sequence for the key is deleted. If a change was logged
        // with sequences 1, 2 and 3, one rollback removes 3 and the next removes 2.
        sb.append("delete from DATABASECHANGELOG_actions where id = '" + safeId + "' and filename = '" + safeFilename + "' and author ='" + safeAuthor + "' and sequence = (select Max(sequence) from DATABASECHANGELOG_actions where id = '" + safeId + "' and filename = '" + safeFilename + "' and author ='" + safeAuthor + "')");
        RunOracleScriptStatement stmt = new RunOracleScriptStatement();
        stmt.setObjectName("rollbackAction");
        // continueOnError is true, so a failed delete of the log row is reported but does not stop
        // the rollback.
        stmt.setContinueOnError(true);
        stmt.setObjectOwner(author);
        // useScriptRunner lets executeWithActionLogging run this statement directly through the
        // script runner under a JdbcExecutor. The SQL text itself is the source, with source type
        // STRING.
        stmt.setUseScriptRunner(true);
        stmt.setSource(sb.toString());
        stmt.setSourceType("STRING");
        return stmt;
    }

    private static String escapeLiteral(String value) {
        // Doubles each single quote, for example it's becomes it''s. A null value stays null, and
        // string concatenation then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Tell liquibase that we are a supported database
     **/
    @Override
    public boolean isCorrectDatabaseImplementation(DatabaseConnection conn) throws DatabaseException {
        // The product name is compared without regard to case, so both "Oracle" and "ORACLE"
        // return true; any other name returns false.
        if ("oracle".equalsIgnoreCase(conn.getDatabaseProductName()))
            return true;
        return false;
    }

    /**
     * Run the sql passed in through the script runner and return its output
     **/
    public String runRollbackSql(String sql, Connection conn) throws ProcessFailedException {
        try {

            // The captured bytes are later decoded with the script runner's output encoding.
            String encoding = ScriptRunnerContext.getOutputEncoding();
            StringReader rdr = new StringReader(sql);
            ScriptExecutor runner = new ScriptExecutor(rdr, conn);
            ScriptRunnerContext ctx = new ScriptRunnerContext();
            ctx.putProperty("script.runner.using.systemout", true);
            ctx.setSubstitutionOn(false);   // turn off sub variables - jdbc might be using ?
            ctx.setScanOn(false);           // turn off substitution - jdbc might be using &  e.g. image blobs
            runner.setScriptRunnerContext(ctx);

            // Hook output as a stream so we can return it as a string
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // The buffered stream must be flushed before byteStream is read, or the last part of
            // the output would be missing from the returned string.
            BufferedOutputStream bufferedStream = new BufferedOutputStream(byteStream);
            runner.setOut(bufferedStream);

            // Fire output into our temp buffer
            runner.run();
            // Flush the buffered output and commit the work
            bufferedStream.flush();
            // Commits on the same connection the runner used, so changes made by the script, such
            // as deleting the action-log row, are made permanent.
            conn.commit();

            // Return the captured output
            return byteStream.toString(encoding);
        } catch (Exception e) {

            // Errors are reported and then leave as ProcessFailedException, wrapping any other
            // exception with the top frame's method name.
            LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
            if (e instanceof ProcessFailedException)
                throw (ProcessFailedException) e;
            else
                throw new ProcessFailedException(e, e.getStackTrace()[0].getMethodName());
        }
    }

    private Connection getBaseConnection() {
        // Expects the Liquibase connection to be a JdbcConnection, because the cast throws a
        // ClassCastException for any other connection type.
        return ((JdbcConnection) getConnection()).getUnderlyingConnection();
    }

}
