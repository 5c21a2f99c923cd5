/*
 * Turns Oracle object metadata into DDL text over a JDBC connection, using SQL looked up by key
 * from QueryUtils.getXMLQueries() for each connection. getObjectFromDb fetches either SXML or DDL
 * depending on whether the type name matches the SXML_OBJECT_TYPES enum, with special mappings for
 * public synonyms, public database links and scheduler jobs. getDdlFromSxml converts SXML back to
 * DDL: it hands off to getDdlFromSxml11 when the version check passes, and to getDdlFromSxmlOld
 * when the conversion function returns an empty result. getAlterDdl compares two SXML documents. A
 * failure of the query execute step yields null; other failures are reported through
 * LbExceptionHandler and then thrown as ProcessFailedException.
 */
package oracle.dbtools.raptor.liquibase.utils;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.jdbc.OraclePreparedStatement;

public class DbmsMetaUtils {
	
	
	  /**
	   * Object type names for which getObjectFromDb requests SXML rather than DDL; isSxmlType
	   * matches them by exact, case-sensitive enum name.
	   */
	  enum SXML_OBJECT_TYPES
	  {AQ_QUEUE,
	  AQ_QUEUE_TABLE,
	  AQ_TRANSFORM,
	  ASSOCIATION,
	  AUDIT,
	  AUDIT_OBJ,
	  CLUSTER,
	  CONTEXT,
	  DEFAULT_ROLE,
	  FGA_POLICY,
	  INDEX,
	  LIBRARY,
	  MATERIALIZED_VIEW,
	  MATERIALIZED_VIEW_LOG,
	  OPERATOR,
	  PROFILE,
	  PROXY,
	  REFRESH_GROUP,
	  RESOURCE_COST,
	  RLS_CONTEXT,
	  RLS_GROUP,
	  RLS_POLICY,
	  RMGR_CONSUMER_GROUP,
	  RMGR_INTITIAL_CONSUMER_GROUP,
	  RMGR_PLAN,
	  RMGR_PLAN_DIRECTIVE,
	  ROLE,
	  ROLLBACK_SEGMENT,
	  SEQUENCE,
	  TABLE,
	  TABLESPACE,
	  TRUSTED_DB_LINK,
	  TYPE,
	  USER,
	  VIEW,
	  XMLSCHEMA,
	  XS_USER,
	  XS_ROLE,
	  XS_ROLESET,
	  XS_ROLE_GRANT,
	  XS_SECURITY_CLASS,
	  XS_DATA_SECURITY,
	  XS_ACL,
	  XS_ACL_PARAM,
	  XS_NAMESPACE
	  };

	/**
	 * Returns the alter DDL between two SXML documents of the given type, or null when the query
	 * fails or returns no row.
	 */
	public static String getAlterDdl(Connection conn,
            String source, String dest, String type)
	throws ProcessFailedException {
		String query = (QueryUtils.getXMLQueries().getQuery("alterDdl", conn)).getSql();
		Clob returnClob = null;
		OraclePreparedStatement pstatement = null;
		ResultSet rs = null;
		try {
			pstatement = (OraclePreparedStatement)conn.prepareStatement(query);
			pstatement.setStringForClob(1, source);
			pstatement.setStringForClob(2, dest);
			pstatement.setString(3, type);
			try {
				rs = pstatement.executeQuery();
			} catch (SQLException e) {
				// query failed, no DDL available
				return null;
			}
			// If several rows come back, only the last row's CLOB is kept.
			while (rs != null && rs.next()){
				returnClob = rs.getClob(1);
			}
			
			// The int cast limits the returned text to Integer.MAX_VALUE characters; no row gives
			// null.
			return returnClob == null ? null : returnClob.getSubString(1, (int) returnClob.length());
			
		} catch (Exception e) {
			// Failures outside the execute step are recorded as an error through handleError, then
			// rethrown unchanged if already a ProcessFailedException, otherwise wrapped in one.
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
			if (e instanceof ProcessFailedException){
				throw (ProcessFailedException) e;
			}
			throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
		}	
		finally {//has to be in order
			// The result set is closed before its statement, and close failures are ignored so
			// they cannot replace the returned value or the exception being thrown.
			if (rs != null) {
				try { rs.close();}
				catch (SQLException e) { ;}
			}
			if (pstatement != null) {
				try { pstatement.close(); }
				catch (SQLException e) { ;}
			}
		}
	}
	
	/**
	 * Converts an SXML document of the given object type to DDL. When VersionTracker.checkVersion
	 * accepts the connection's version against the bounds 12.99.99 and 0.0.0, the capture-package
	 * call is used; otherwise the trimmed SXML is bound as a CLOB to the conversion function
	 * query.
	 */
	public static String getDdlFromSxml(Connection conn, String sxml, String type) throws ProcessFailedException {
		/**
		 * within the checked version range convert through the capture package
		 */
		if (VersionTracker.checkVersion(DefaultConnectionIdentifier.createIdentifier(conn), new Version("12.99.99"),
				new Version("0.0.0"))) {
			return getDdlFromSxml11(conn, sxml, type);
		}
		String query = (QueryUtils.getXMLQueries().getQuery("sxmlToDdlConvertFunction", conn)).getSql();
		Clob holder = null;

		OraclePreparedStatement pstatement = null;
		ResultSet rs = null;
		try {
			pstatement = (OraclePreparedStatement) conn.prepareStatement(query);
			pstatement.setStringForClob(1, sxml.trim());
			pstatement.setString(2, type);

			try {
				rs = pstatement.executeQuery();
			} catch (SQLException e) {
				// query failed, no DDL available
				return null;
			}
			while (rs != null && rs.next()) {
				holder = rs.getClob(1);
			}
			/**
			 * an empty result from the function falls back to the procedure
			 */
			if (holder == null || holder.length() == 0) {
				return getDdlFromSxmlOld(conn, sxml, type);
			}

			return holder.getSubString(1, (int) holder.length());

		} catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
			if (e instanceof ProcessFailedException) {
				throw (ProcessFailedException) e;
			}
			throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
		} finally {// has to be in order
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					;
				}
			}
			if (pstatement != null) {
				try {
					pstatement.close();
				} catch (SQLException e) {
					;
				}
			}
		}
	}

	/**
	 * Converts SXML to DDL by calling SQLCL_LB_CAPTURE.sxmlToDDL11 and reading the DDL from the
	 * CLOB out parameter; a null out value gives an empty string rather than null.
	 */
	public static String getDdlFromSxml11(Connection conn, String sourceSxml, String oType)
			throws ProcessFailedException {

		boolean drop = false;
		StringBuilder sb = new StringBuilder();
		CallableStatement stmt = null;
		Clob myClob = null;
		try {
			// ensure the objects needed for sxml capture exist
			if (!LbMetaUtils.doesCapturePackageExist(conn)) {
				LbMetaUtils.createCaptureObjects(conn);
				// Records that this call created the capture objects, so the finally block drops
				// them again; objects that already existed are left in place.
				drop = true;
			}

			// execute sxmlToDdlCall
			String sxmltoDdlQuery = "{? = call SQLCL_LB_CAPTURE.sxmlToDDL11(?, ?)}";

			// The SXML is passed in a connection-created CLOB, which the finally block frees after
			// the statement is closed and before any capture objects are dropped.
			myClob = conn.createClob();
			myClob.setString(1, sourceSxml);
			stmt = conn.prepareCall(sxmltoDdlQuery);
			stmt.registerOutParameter(1, JDBCType.CLOB);
			stmt.setClob(2, myClob);

			stmt.setString(3, oType);
			stmt.execute();

			// get output parameter
			Clob clob = stmt.getClob(1);

			// get output from clob
			if (clob != null) {
				sb.append(clob.getSubString(1, (int) clob.length()));
			}
			return sb.toString();
		} catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
			if (e instanceof ProcessFailedException) {
				throw (ProcessFailedException) e;
			}
			throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (myClob != null) {
					myClob.free();
				}
			} catch (SQLException e) { /* dont care */
				;
			}
			/**
			 * drop the objects used for sxml capture if needed
			 */
			if (drop) {
				LbMetaUtils.dropCaptureObjects(conn);
			}
		}
	}	
	
	/**
	 * Reads one object's metadata by type and name. The upper-cased type chooses the query: SXML
	 * types use querysxml, PUBLIC_SYNONYM and PUBLIC_DB_LINK use queryddlPublic with the type
	 * rewritten to SYNONYM or DB_LINK and the third parameter set to PUBLIC, JOB uses queryddlJob
	 * with type PROCOBJ, and any other type uses queryddl.
	 */
	public static String getObjectFromDb(Connection conn, String oType, String oName)
	throws ProcessFailedException {
		String objectType = oType.toUpperCase();
		String objectName = oName;
		PreparedStatement pstatement = null;
		ResultSet rs =null;
		String result = null;
		String dropJob = null;
		try {
			if (isSxmlType(objectType)) {
				String querysxml = (QueryUtils.getXMLQueries().getQuery("querysxml", conn)).getSql();
				pstatement = conn.prepareStatement(querysxml);
			} else if (objectType.equals("PUBLIC_SYNONYM")) {
				String queryddl = (QueryUtils.getXMLQueries().getQuery("queryddlPublic", conn)).getSql();
				pstatement = conn.prepareStatement(queryddl);
				objectType = "SYNONYM";
				pstatement.setString(3, "PUBLIC");

			} else if (objectType.equals("JOB")) {
				String queryddl = (QueryUtils.getXMLQueries().getQuery("queryddlJob" ,conn)).getSql();
				pstatement = conn.prepareStatement(queryddl);
				objectType = "PROCOBJ";
				// quote-escaped job name for the generated PL/SQL literals
				String jobName = oName == null ? null : oName.replace("'", "''");
				// PL/SQL prefix that drops an existing job of the same name owned by the current
				// user; it is later given to LbStringUtils.replaceVal together with BEGIN and the
				// fetched DDL.
				dropJob = "declare \n"	+
						"  jobs number;\n" +
						"begin\n" +
						"select count(1) into jobs from all_scheduler_jobs where owner = user and job_name = '"+jobName+"';\n"+
						"if jobs > 0 then\n" +
						"    dbms_scheduler.drop_job(job_name => '" +jobName+"');\n"+
						"end if;\n";

			} else if (objectType.equals("PUBLIC_DB_LINK")) {
				String queryddl = (QueryUtils.getXMLQueries().getQuery("queryddlPublic", conn)).getSql();
				pstatement = conn.prepareStatement(queryddl);
				objectType = "DB_LINK";
				pstatement.setString(3, "PUBLIC");
			} else {
				String queryddl = (QueryUtils.getXMLQueries().getQuery("queryddl" ,conn)).getSql();
				pstatement = conn.prepareStatement(queryddl);
			}
			// Parameters 1 and 2 are bound in every branch, after any third parameter a branch has
			// already set.
			pstatement.setString(1, objectType);
			pstatement.setString(2, objectName);
			try {
				rs = pstatement.executeQuery();
			} catch (SQLException e) {
				// query failed, no DDL available
				return null;
			}
			while (rs != null && rs.next()){
				result = rs.getString(1);
			}
			// The check uses the original type name, so SXML output is returned exactly as
			// fetched, without the left trim applied to DDL.
			if (isSxmlType(oType.toUpperCase())){
				return result;
			}
			if (oType.equalsIgnoreCase("JOB")){
				result = LbStringUtils.replaceVal("BEGIN", dropJob, result);
			}
			
			return LbStringUtils.ltrim(result);
		} catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
			if (e instanceof ProcessFailedException){
				throw (ProcessFailedException) e;
			}
			throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
		}	
		finally {//has to be in order
			if (rs != null) {
				try { rs.close();}
				catch (SQLException e) { ;}
			}
			if (pstatement != null) {
				try { pstatement.close(); }
				catch (SQLException e) { ;}
			}
		}
	}
	/**
	 * Returns false for any name not in SXML_OBJECT_TYPES, and for null, because valueOf throws in
	 * both cases and the exception is swallowed.
	 */
	public static boolean isSxmlType(String name){
		  try {SXML_OBJECT_TYPES.valueOf(name);
		    return true;
		  } catch (Exception e) {
		    return false;
		  }
		}
	/**
	 * Fallback conversion through the sxmlToDdlConvertProcedure query, reached when the function
	 * query yields no DDL; it binds the SXML untrimmed. Unlike the other methods, an execute
	 * failure is also reported through handleError before null is returned.
	 */
	private static String getDdlFromSxmlOld(Connection conn,
			String sxml, String type)
	throws ProcessFailedException {
		String query = (QueryUtils.getXMLQueries().getQuery("sxmlToDdlConvertProcedure", conn)).getSql();
		Clob returnClob = null;
		OraclePreparedStatement pstatement = null;
		ResultSet rs = null;
		try {
			pstatement = (OraclePreparedStatement)conn.prepareStatement(query);
			pstatement.setStringForClob(1, sxml);
			pstatement.setString(2, type);
			try {
				rs = pstatement.executeQuery();
			} catch (SQLException e) {
				LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
				return null;
			}
			while (rs != null && rs.next()){
				returnClob = rs.getClob(1);
			}
			
			return returnClob == null ? null : returnClob.getSubString(1, (int) returnClob.length());
			
		} catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(),true);
			if (e instanceof ProcessFailedException){
				throw (ProcessFailedException) e;
			}
			throw new ProcessFailedException(e,Thread.currentThread().getStackTrace()[1].getMethodName());
		}	
		finally {//has to be in order
			if (rs != null) {
				try { rs.close();}
				catch (SQLException e) { ;}
			}
			if (pstatement != null) {
				try { pstatement.close(); }
				catch (SQLException e) { ;}
			}
		}
	}

}
