/*
 * Builds the SQL that a Liquibase change for an Oracle object runs, and manages the capture table
 * and capture package in the connected schema. Each capture helper runs one named query from
 * QueryUtils.getXMLQueries through a ScriptExecutor and discards its output. It then turns the
 * script runner's error flag into a CustomSqlException. The create and drop builders take an
 * AbstractOracleStatement and a Database. The PL/SQL builders work from the statement's source
 * text, and the SXML builders compare XML through DbmsMetaUtils and the actions log. Both strip or
 * keep schema qualifiers before wrapping the text in a single UnparsedSql.
 */
package oracle.dbtools.raptor.liquibase.utils;

import java.io.BufferedOutputStream;
import java.sql.Connection;
import java.util.Objects;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;
import liquibase.ext.ora.runoraclescript.RunOracleScriptStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.exceptions.CustomSqlException;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;
import oracle.dbtools.util.Service;

public class LbMetaUtils {

	/**
	 * Every call leaves a fresh capture table, dropping an existing one first, while an existing
	 * capture package is kept as it is. Any failure is reported to LbExceptionHandler and rethrown
	 * as ProcessFailedException.
	 */
	public static void createCaptureObjects(Connection conn) throws ProcessFailedException {
		try {
			if (!doesCaptureTableExist(conn)) {
				createCaptureTable(conn);
			}
			else {
				dropCaptureTable(conn);
				createCaptureTable(conn);			
			}
				
			if (!doesCapturePackageExist(conn)) {
				createCapturePackage(conn);
			}

		}
		catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
			throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}
	
	/**
	 * Output goes to a NullOutputStream, so the only results read back are the sqldev.error
	 * property and its message from the executor's context. createCaptureTable, dropCapturePackage
	 * and dropCaptureTable follow the same steps with their own query names.
	 */
	public static void createCapturePackage(Connection conn) throws CustomSqlException {
		ScriptExecutor m_executor = new ScriptExecutor(conn);
		String createCapturePackage = QueryUtils.getXMLQueries().getQuery("createCapturePackage", conn).getSql();
		m_executor.setStmt(createCapturePackage);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		Boolean hasErrors = (Boolean) m_scriptRunnerContext.getProperties().get("sqldev.error");
		String error = (String) m_scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
		if (hasErrors) {
			throw new CustomSqlException(error);
		}
	}
	
	public static void createCaptureTable(Connection conn) throws CustomSqlException {
		ScriptExecutor m_executor = new ScriptExecutor(conn);
		String createCaptureTable = QueryUtils.getXMLQueries().getQuery("createCaptureTable", conn).getSql();
		m_executor.setStmt(createCaptureTable);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		Boolean hasErrors = (Boolean) m_scriptRunnerContext.getProperties().get("sqldev.error");
		String error = (String) m_scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
		if (hasErrors) {
			throw new CustomSqlException(error);
		}
	}
	
	/**
	 * The checkLbPackage query returns one count column as text, which must parse as an integer;
	 * any nonzero value, such as 1, means the package exists.
	 */
	public static boolean doesCapturePackageExist(Connection conn)
	{
		DBUtil dbUtil = DBUtil.getInstance(conn);
		String count = dbUtil.executeReturnOneCol(QueryUtils.getXMLQueries().getQuery( "checkLbPackage", conn).getSql());
		return (Integer.parseInt(count) != 0);
	}
	
	/**
	 * Same count test as doesCapturePackageExist, using the checkLbtable query.
	 */
	public static boolean doesCaptureTableExist(Connection conn)
	{
		DBUtil dbUtil = DBUtil.getInstance(conn);
		String count = dbUtil.executeReturnOneCol(QueryUtils.getXMLQueries().getQuery( "checkLbtable", conn).getSql());
		return (Integer.parseInt(count) != 0);
	}
	
	/**
	 * Each drop is tried on its own and its CustomSqlException is ignored, so the table is still
	 * dropped when the package drop fails, for example because no package exists.
	 */
	public static void dropCaptureObjects(Connection conn) throws ProcessFailedException {
		try{
			dropCapturePackage(conn);
		} catch (CustomSqlException e) {}
		try{
			dropCaptureTable(conn);
		} catch (CustomSqlException e) {}		
	}
	
	public static void dropCapturePackage(Connection conn) throws CustomSqlException {
		ScriptExecutor m_executor = new ScriptExecutor(conn);
		String dropCapturePackage = QueryUtils.getXMLQueries().getQuery("dropCapturePackage", conn).getSql();
		m_executor.setStmt(dropCapturePackage);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		Boolean hasErrors = (Boolean) m_scriptRunnerContext.getProperties().get("sqldev.error");
		String error = (String) m_scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
		if (hasErrors) {
			throw new CustomSqlException(error);
		}			
	}
	
	public static void dropCaptureTable(Connection conn) throws CustomSqlException {
		ScriptExecutor m_executor = new ScriptExecutor(conn);
		String dropCaptureTable = QueryUtils.getXMLQueries().getQuery("dropCaptureTable", conn).getSql();
		m_executor.setStmt(dropCaptureTable);
		m_executor.setOut(new BufferedOutputStream(new NullOutputStream()));
		m_executor.run();
		ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();
		Boolean hasErrors = (Boolean) m_scriptRunnerContext.getProperties().get("sqldev.error");
		String error = (String) m_scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
		if (hasErrors) {
			throw new CustomSqlException(error);
		}				
	}
	
	/**
	 * Turns stored PL/SQL or DDL source into one statement, adding a CREATE prefix when the source
	 * lacks one.
	 */
	public static Sql[] getCreateSqlPlSql(AbstractOracleStatement statement, Database database) {
		String outSql = null;
		StringBuilder sql = new StringBuilder();		

		// The prefix is skipped for GRANT and JOB objects and for source whose first 15
		// characters, upper-cased, already hold CREATE or ALTER; e.g. "PROCEDURE P AS ..." with
		// replaceIfExists true becomes "CREATE OR REPLACE PROCEDURE P AS ...".
		if (!statement.getObjectType().equals("GRANT") && !statement.getObjectType().equals("JOB") && !statement.getSource().toUpperCase().substring(0, 15).contains("CREATE") && !statement.getSource().toUpperCase().substring(0, 15).contains("ALTER"))	{
			sql.append("CREATE ");
			if (statement.getReplaceIfExists() != null && statement.getReplaceIfExists()) {
				sql.append("OR REPLACE ");
			}						
		}

		sql.append(statement.getSource());	
	    // Every %USER_NAME% placeholder becomes the database's default schema name.
	    sql.replace(0, sql.length(), sql.toString().replace("%USER_NAME%", database.getDefaultSchemaName()));
	    
	    // Boolean.parseBoolean treats anything but a case-insensitive "true", including null, as
	    // false, so qualifiers are stripped: with owner HR, "HR"."EMP" becomes "EMP", and the
	    // default catalog qualifier goes the same way.
	    if (!Boolean.parseBoolean(statement.getEmitSchema()))
    	{
    		outSql = sql.toString().replace("\""+statement.getOwnerName()+"\".", "");
    		outSql = outSql.replace("\""+database.getDefaultCatalogName()+"\".", "");	    		
    	}
    	else
    	{
    		outSql = sql.toString();
    	}
	    
		// put an ALTER that follows a slash on its own line
	    outSql = outSql.replaceAll("/ALTER", "/\nALTER"); 			

		// outSql cannot be null here; blank text yields a SQL comment, so one statement is still
		// emitted.
		if (outSql != null && !outSql.trim().equals("")) return new Sql[]{new UnparsedSql(outSql)};
		else return new Sql[]{new UnparsedSql("-- object is the same nothing to do")};

	}

	/**
	 * Produces create or alter DDL by comparing the statement's SXML with what the database holds;
	 * any exception is reported through LbExceptionHandler and null is returned.
	 */
	public static Sql[] getCreateSqlSxml(AbstractOracleStatement stmt, Database database) {
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			String sql = null;
			String oName = stmt.getObjectName();
			String oType = stmt.getObjectType();
			String sourceXml = null;
			String destXml = stmt.getSource();
			String schema = stmt.getOwnerName();
			// Without a changelog file the owner is set to the default schema, and %USER_NAME% is
			// substituted in both the statement and the local destXml, since destXml was read
			// before setSource.
			if (stmt.getFile() == null) {
				stmt.setObjectOwner(database.getDefaultSchemaName());
				stmt.setSource(stmt.getSource().replace("%USER_NAME%", database.getDefaultSchemaName()));
				destXml = destXml.replace("%USER_NAME%", database.getDefaultSchemaName());
			}

			//check if alter or create
			if (!oType.equalsIgnoreCase("VIEW") && QueryUtils.doesObjectExist(conn, oName, oType)) {
				// Views always take the create path; other types that already exist get an alter
				// script from the difference between their current SXML in the database and the
				// target destXml.
				sourceXml = DbmsMetaUtils.getObjectFromDb(conn, stmt.getObjectType(), stmt.getObjectName());
				sql = DbmsMetaUtils.getAlterDdl(conn, sourceXml, destXml, stmt.getObjectType());
			} else {
				sql = DbmsMetaUtils.getDdlFromSxml(conn,destXml, stmt.getObjectType());
				// Removes a trailing comma before the closing parenthesis: "x NUMBER,\n);" becomes
				// "x NUMBER);" followed by a newline.
				sql = sql.replaceAll(",\\s+\\);", ");\n");
			}
			if (sql == null) {
				sql="";
			}

			// With emit_schema on, the owner qualifier is swapped for the default catalog name,
			// e.g. "HR"."EMP" with catalog APP becomes "APP"."EMP"; otherwise both qualifiers are
			// removed.
			if (LiquibaseActions.getBoolenParameter("emit_schema")) {
				sql = sql.replace("\""+schema+"\".", "\"" + database.getDefaultCatalogName()+ "\".");
			} else {
				sql = sql.replace("\""+schema+"\".", ""); // schema not rqd cos of current schema
				sql = sql.replace("\""+database.getDefaultCatalogName()+"\".", ""); // schema not rqd cos of current schema
			}

			if (sql.trim().equalsIgnoreCase("")) {
				sql = "-- object is the same nothing to do";
			}
			
			// Only text ending in ;; is touched, but then every ;; in it becomes a single ;.
			if (sql.endsWith(";;")){
				sql = sql.replace(";;", ";");
			}
			
			return new Sql[]{new UnparsedSql(sql.trim())};
		}
		catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
			return null;
		}

	}
	
	/**
	 * Builds the statement that undoes a PL/SQL-style change; a RunOracleScriptStatement gets null
	 * at once.
	 */
	public static Sql[] getDropSqlPlSql(AbstractOracleStatement statement, Database database) throws ProcessFailedException {
		
	     String outSql = null;
	     String oName  = null;		
	     Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
	     StringBuilder sql = new StringBuilder();
	     String action = null;
	     
	     if (statement instanceof RunOracleScriptStatement) {
	    	 return null;
	     }
	     
	     try {
			// The %OBJECT_NAME% placeholder counts as no name, leaving oName null.
			if (statement.getObjectName() != null && !statement.getObjectName().equals("%OBJECT_NAME%")) {
				oName = Service.handleMixedCase(statement.getObjectName());	
			}					
			// A lookup failure is treated like an empty log, so the drop is built from the
			// statement alone.
			try{
				action = QueryUtils.getXmlFromActionsLog(conn, statement);
			}catch (Exception e) {
				// no action was found eg user drops table without any lb
			}
		  	 // When the actions log returns text, none of the branches below run and sql stays
		  	 // empty, so the result holds an empty statement.
		  	 if (action == null || action.equalsIgnoreCase("")) {
		    	  // contentEquals is case-sensitive, so only an exact "JOB" reaches the scheduler
		    	  // lookup; for subtype JOB and name X it emits BEGIN DBMS_SCHEDULER.drop_job
		    	  // (job_name => 'X' ,FORCE=>TRUE); end;, and null when all_objects has no match.
		    	  if (statement.getObjectType() != null && statement.getObjectType().contentEquals("JOB")) {
		    		  String subType = QueryUtils.getSchedulerObjectType(oName, database);
		    		  if (subType != null) {
		    			  return new Sql[] {new UnparsedSql("BEGIN DBMS_SCHEDULER.drop_" + subType.toLowerCase() +" (" + subType.toLowerCase() +"_name => '"+ oName + "' ,FORCE=>TRUE); end;")};
		    		  } else {
		    			  return null;
		    		  }
		    		} else if (oName != null && !oName.equals("%OBJECT_NAME%")){
				    	  // A named object gets DROP <type> "name", using the
				    	  // SchemaGenerator.typeChanges mapping for the type when one exists;
				    	  // tables add CASCADE CONSTRAINTS so referencing foreign keys don't block
				    	  // the drop.
				    	  sql.append("DROP ");
				    	  if (SchemaGenerator.typeChanges.containsKey(statement.getObjectType())){
				    		  sql.append(SchemaGenerator.typeChanges.get(statement.getObjectType()) + " ");
				    	  } else {
				    		  sql.append(statement.getObjectType() + " ");	    		  
				    	  }
				    	  sql.append("\"" + oName + "\"");
				    	  if (statement.getObjectType().equalsIgnoreCase("TABLE")){
				    		  sql.append(" CASCADE CONSTRAINTS");
				    	  }
				      }
					 else if (statement.getObjectType().equalsIgnoreCase("GRANT")){
				    	  // Reached only when oName is null or the placeholder, since a named
				    	  // statement takes the branch above.
				    	  String dropsql = statement.getSource();
				    	  // A swap of the words GRANT for REVOKE and TO for FROM; names that hold
				    	  // those letters are left as they are.
				    	  dropsql  = dropsql.replaceAll("\\bGRANT\\b", "REVOKE");
				    	  dropsql  = dropsql.replaceAll("\\bTO\\b", "FROM");
				    	  sql.append(dropsql);	 
				    	  }
					 else if (statement.getObjectType().equalsIgnoreCase("MATERIALIZED_VIEW_LOG")){
				    	  // Every CREATE in the source, not only the first, becomes DROP.
				    	  String dropsql = statement.getSource();
				    	  dropsql  = dropsql.replaceAll("CREATE", "DROP");	    	  
				    	  sql.append(dropsql);
				    	  }		    		  
					  // drop job not needed
			    	  if (statement.getObjectType() != null && statement.getObjectType().equalsIgnoreCase("JOB")) {
			    		  return null;
			    	  }
			}
			  
		  // Same qualifier stripping as getCreateSqlPlSql when the statement's emitSchema is not
		  // "true".
		  if (!Boolean.parseBoolean(statement.getEmitSchema())){
  		    	outSql = sql.toString().replace("\""+statement.getOwnerName()+"\".", "");
  		    	outSql = outSql.replace("\""+database.getDefaultCatalogName()+"\".", "");
		  } else {
	    		outSql = sql.toString();
	    	  }
			return new Sql[]{new UnparsedSql(outSql)};
	     }
	     catch (Exception e) {
				// A ProcessFailedException passes through unchanged; anything else is wrapped with
				// a method name taken from the thread's stack trace.
				LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
				if (e instanceof ProcessFailedException) {
					throw ((ProcessFailedException)e);
				}
				else {
					throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
				}					
			}
	     }

	/**
	 * Builds the statement that undoes an SXML change, preferring the SXML recorded in the actions
	 * log.
	 */
	public static Sql[] getDropSqlSxml(AbstractOracleStatement statement, Database database) throws ProcessFailedException {
		
	     String sourceXml = null;
	     Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
	     StringBuilder sql = new StringBuilder();
	     
	     try{
			String oType = statement.getObjectType();
			String destXml = statement.getSource();
			// getXmlFromActionsLog returns null only when a row holds a null CLOB, and an empty
			// string when no row matches, so both cases except the null CLOB take the alter
			// branch; a null alter result becomes "".
			sourceXml = QueryUtils.getXmlFromActionsLog(conn, statement);
			if (sourceXml != null) {
				 sql.append(Objects.toString(DbmsMetaUtils.getAlterDdl(conn, sourceXml, destXml, statement.getObjectType()), ""));
			}				
			else if (oType.equals("MATERIALIZED_VIEW_LOG")) {						
				// The create DDL is turned into a drop and cut just past the position
				// nthOccurrence gives for the fourth double quote; if that is the quote itself,
				// "... ON "HR"."EMP" WITH ..." ends at ON "HR"."EMP".
				String create = DbmsMetaUtils.getDdlFromSxml(conn, destXml, statement.getObjectType());
				String drop = create.replace("CREATE", "DROP");
				int  loc = LbStringUtils.nthOccurrence(drop, '"', 4);
				drop = drop.substring(0,loc+1);
				sql.append(drop);
			} else {
				sql.append("DROP ");
				if (SchemaGenerator.typeChanges.containsKey(statement.getObjectType())){
					sql.append(SchemaGenerator.typeChanges.get(statement.getObjectType()) + " ");
				} else {
					sql.append(statement.getObjectType() + " ");	    		  
				}
				// Unlike the PL/SQL path, the qualifier here comes from the global emit_schema
				// parameter and is the default catalog name, not the owner.
				if (LiquibaseActions.getBoolenParameter("emit_schema")) {
					sql.append("\""+database.getDefaultCatalogName()+"\".");
				}	
				sql.append("\"" +statement.getObjectName() + "\"");	
				// TABLE is matched case-sensitively here, unlike in getDropSqlPlSql.
				if (statement.getObjectType().equals("TABLE")){
					sql.append(" CASCADE CONSTRAINTS");
				}
			}
			return new Sql[]{new UnparsedSql(sql.toString())};
	     }
	     catch (Exception e) {
				LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
				if (e instanceof ProcessFailedException) {
					throw ((ProcessFailedException)e);
				}
				else {
					throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
				}					
			}

	}

}
