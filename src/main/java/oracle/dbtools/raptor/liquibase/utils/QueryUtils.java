/*
 * Runs the Liquibase support queries against a JDBC connection: existence checks, a scheduler type
 * lookup, reading recorded SXML from the actions log, and running a script while capturing its
 * output. Query text comes from cmQueries.xml, which getXMLQueries loads once and caches in s_xml
 * for every later call. Statements and result sets are closed in finally blocks, and close errors
 * are ignored.
 */
package oracle.dbtools.raptor.liquibase.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.liquibaseCommand;

public class QueryUtils {

	/**
	 * Cached query set, assigned only inside the synchronized getXMLQueries.
	 */
	static QueryXMLSupport s_xml     = null;
	
	/**
	 * Binds the name and the type, mapped through SchemaGenerator.typeChanges when listed, and
	 * keeps the first column of the last row. A count above zero means the object exists, and any
	 * SQLException yields false.
	 */
	public static boolean  doesObjectExist(Connection conn, String oName, String oType) {

		String objectExistsQuery = getXMLQueries().getQuery("objectExistsQuery", conn).getSql();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {	
			int count = 0;
			stmt = conn.prepareStatement(objectExistsQuery);
			stmt.setString(1, oName);
			if (SchemaGenerator.typeChanges.containsKey(oType)){
				stmt.setString(2,SchemaGenerator.typeChanges.get(oType));
			} else {
				stmt.setString(2, oType);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				count = rs.getInt(1);
			}	
			if (count > 0) {return true;}
			else {return false;}
		}catch (SQLException e){
			return false;
		}
		finally {
			try {if (rs != null) rs.close();} catch (Exception e){ /* ignore */}
			try {if (stmt != null) stmt.close();} catch (Exception e) { /* ignore */}
		}		
	}
	
	/**
	 * Returns the object_type of one all_objects row with this name, whatever its type or owner,
	 * through the OBJECT_NAME bind.
	 */
	public static String getSchedulerObjectType(String name, Database database) {
		DBUtil dbUtil= DBUtil.getInstance(((JdbcConnection)database.getConnection()).getUnderlyingConnection());
		HashMap<String,String> binds = new HashMap<String,String>();
		binds.put("OBJECT_NAME", name);
		return dbUtil.executeReturnOneCol("select object_type from all_objects where object_name = :OBJECT_NAME and rownum = 1", binds);
	}		

	/**
	 * Binds the statement's id, author and file in that order and joins the CLOB of every matching
	 * row. No rows give an empty string, and a null CLOB returns null at once even if earlier rows
	 * were appended. Errors come out as ProcessFailedException.
	 */
	public static String getXmlFromActionsLog(Connection conn, AbstractOracleStatement statement) throws ProcessFailedException {

		String actionLogSxmlQuery = getXMLQueries().getQuery("actionLogSxmlQuery",conn).getSql();
		StringBuilder sb          = new StringBuilder();
		PreparedStatement stmt    = null;
		ResultSet  rs             = null;

		try {
			stmt = conn.prepareStatement(actionLogSxmlQuery);
			stmt.setString(1, statement.getId());
			stmt.setString(2, statement.getAuthor());
			stmt.setString(3, statement.getFile());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// return sxml
				Clob sxml  = rs.getClob(1);
				if (sxml == null) {
					return null;
				}
				sb.append(LbStringUtils.clobToString(sxml));
			}
			return sb.toString();		
		}catch (Exception e){
			if (e instanceof ProcessFailedException) {
				throw (ProcessFailedException)e;
			}
			else {
				throw new ProcessFailedException(e, e.getStackTrace()[0].getMethodName());
			}		
		}
		finally {
			try {if (rs != null) rs.close();} catch (Exception e){ /* ignore */}
			try {if (stmt != null) stmt.close();} catch (Exception e) { /* ignore */}
		}
	}

	/**
	 * Synchronized so that concurrent first calls load the XML only once.
	 */
	public static synchronized QueryXMLSupport getXMLQueries() {
		if (s_xml == null) {
			s_xml = QueryXMLSupport
					.getQueryXMLSupport(new MetaResource(liquibaseCommand.class.getClassLoader(),"oracle/dbtools/raptor/scriptrunner/commands/liquibase/cmQueries.xml"));
		}
		return s_xml;
	}
	
	/**
	 * runs sql, returns result and throws exception if ORACLE error
	 * @param sql
	 * @param conn
	 * @return String result
	 * @throws ProcessFailedException
	 */
	public static String runSqlReturnResult(final String sql, final Connection conn) throws ProcessFailedException{
		// Runs with substitution and scan off, and turns a DatabaseException into
		// ProcessFailedException after reporting it.
		try {
			return runSqlReturnResult(sql, conn, false);
		} catch (DatabaseException e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
			throw new ProcessFailedException(e, e.getStackTrace()[0].getMethodName());
		}
	}
	
	/**
	 * runs sql, returns result and throws exception if ORACLE error
	 * @param sql
	 * @param conn
	 * @return String result
	 * @throws ProcessFailedException, DatabaseException
	 */
	public static String runSqlReturnResult(final String sql, final Connection conn, boolean scan) throws ProcessFailedException, DatabaseException{
		try {
			// scan switches both substitution and scan on the fresh context; output goes to a byte
			// buffer decoded with the runner's output encoding.
			String encoding = ScriptRunnerContext.getOutputEncoding();
			StringReader rdr = new StringReader(sql);
			ScriptExecutor runner = new ScriptExecutor(rdr, conn);
			ScriptRunnerContext ctx = new ScriptRunnerContext();
			ctx.putProperty("script.runner.using.systemout",true);
			ctx.setSubstitutionOn(scan);
			ctx.setScanOn(scan);
			ctx.setSqlError(4);
			ctx.putProperty("script.runner.exit_int_whenever", 2);
			ctx.putProperty("script.runner.exit_int_whenever.wassqlcode", true);
			runner.setScriptRunnerContext(ctx);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedStream = new BufferedOutputStream(byteStream);
			runner.setOut(bufferedStream);
			runner.run();
			// The buffered wrapper must be flushed before reading, or text still in its buffer
			// would be missing from the result.
			bufferedStream.flush();
			// When the run sets sqldev.error, the captured output becomes the DatabaseException
			// message instead of the return value.
			if ((Boolean) runner.getScriptRunnerContext().getProperty("sqldev.error")){
				throw new DatabaseException(byteStream.toString(encoding));
			}
			return byteStream.toString(encoding);
		} catch (UnsupportedEncodingException e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
			throw new ProcessFailedException(e, e.getStackTrace()[0].getMethodName());
		} catch (IOException e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
			throw new ProcessFailedException(e, e.getStackTrace()[0].getMethodName());
		}	
	}
}
