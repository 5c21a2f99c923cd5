/*
 * Turns PL/SQL object statements into create or drop SQL. Each subclass picks the direction
 * through createOrDrop and the statements it accepts through supports. generateSql answers comment
 * and ref-constraint types with a single REM remark. For other types it passes the statement to
 * LbMetaUtils, but only for an OracleDatabaseV2; any other database gets null. validate requires
 * an object and owner name, and a source for Create statements. For script statements it also
 * checks that the source string, file or URL is present and can be opened.
 */
package liquibase.ext.ora.abstractplsqlobject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.ext.ora.runoraclescript.RunOracleScriptStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.utils.LbMetaUtils;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;

public abstract class AbstractCommonPlSqlGenerator<StatementType extends SqlStatement>
		extends AbstractSqlGenerator<AbstractCommonPlSqlStatement> {

	protected enum ACTIONS {
		CREATE, DROP
	};

	/**
	 * Fixed by each subclass; it decides which branch generateSql takes for every statement.
	 */
	public abstract ACTIONS createOrDrop();

	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
		
		// The match ignores case, so "comment" and "Ref_Constraint" also qualify. A null object
		// type falls through to the create/drop branch. The result is a REM remark line, not DDL.
		if ( statement.getObjectType() != null && ( statement.getObjectType().equalsIgnoreCase("COMMENT") || statement.getObjectType().equalsIgnoreCase("REF_CONSTRAINT")) ) {
				return new Sql[] { new UnparsedSql("REM no rollback on this object currently available --") };
		} else {
			if ( createOrDrop().equals(ACTIONS.CREATE)  ) {
					return createSql(statement,database);
			} else {
					// A failure while building drop SQL is reported with its cause; create failures
					// are not caught here.
					try {
						return dropSql(statement,database);
					} catch(Exception fe) {
						// A ProcessFailedException is replaced by its original exception, so the
						// cause of the unchecked wrapper is the underlying error. Any other
						// exception becomes the cause as it is.
						throw new UnexpectedLiquibaseException(fe instanceof ProcessFailedException ? ((ProcessFailedException) fe).getOriginalException() : fe);
					}
			}
		}
	}

	@Override
	public abstract boolean supports(AbstractCommonPlSqlStatement statement, Database database);


	@Override
	public ValidationErrors validate(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();
		// checkRequiredField records an error instead of throwing, so every missing field is
		// collected into the one result.
		validationErrors.checkRequiredField("objectName", statement.getObjectName());
		validationErrors.checkRequiredField("ownerName", statement.getOwnerName());

		// The match is on the class's simple name. A class named CreateXStatement must carry a
		// source, while DropXStatement need not.
		if ( statement.getClass().getSimpleName().startsWith("Create") ) {
				validationErrors.checkRequiredField("source", statement.getSource());
		}
		
		if ( statement instanceof RunOracleScriptStatement ) {
	
			// The source type is upper-cased before comparing, so "file", "File" and "FILE" all
			// take the same branch. A null or unrecognised type reaches the error at the end.
			if ( statement.getSourceType() != null && statement.getSourceType().toUpperCase().equals("STRING") ) {
				validationErrors.checkRequiredField("source", statement.getSource());
			} else if ( statement.getSourceType() != null && statement.getSourceType().toUpperCase().equals("FILE") ) {
				Path cwd=null;
				Path path=null;
				try {
					// A relative source is resolved against the script context's working
					// directory. An absolute source path is returned unchanged by resolve.
					cwd = Paths.get(FileUtils.getCWD(LiquibaseActions.getContext())).toAbsolutePath();
					path = cwd.resolve(statement.getSource());
					// only checks that the file can be read
					new String(Files.readAllBytes(path));
				}
				catch (Exception e) {
					// Only when the debug parameter is on are the directory, resolved path and
					// stack trace written. Either path may still be null if the failure came
					// before it was assigned.
					if ( LiquibaseActions.getBoolenParameter("debug")) {
						LiquibaseActions.getContext().write("cwd      - " + cwd + "\n");
						LiquibaseActions.getContext().write("relative - " + path + "\n");
						e.printStackTrace();
					}
					validationErrors.addError("generateSql unable to find and load file, check paths");
				}
			} else if ( statement.getSourceType() != null && statement.getSourceType().toUpperCase().equals("URL") ) {
				URL url = null;
				URI uri = null;
				URL fileURL = null;
				try {
					url = new URL(statement.getSource());
					// The multi-argument URI constructor quotes illegal characters, for example a
					// space in the path becomes %20, before the address is turned back into a URL.
					uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
					fileURL = uri.toURL();
					// Opening the stream is the whole check; the reader is closed without reading
					// any content.
					BufferedReader in = new BufferedReader(new InputStreamReader(fileURL.openStream()));
					in.close(); 
				}
				catch (Exception e) {	
					validationErrors.addError("generateSql unable to find and load file, check urls");
				} 
			} else {
				// A null source type also lands here, producing "Invalid source type :null".
				validationErrors.addError("Invalid source type :" + statement.getSourceType());
			}
		}

		// An empty result means every check passed.
		return validationErrors;
	}
	
	private Sql[] createSql(AbstractCommonPlSqlStatement statement,Database database) {
		if ( database instanceof OracleDatabaseV2 ) {
			return  LbMetaUtils.getCreateSqlPlSql(statement,database);
		} else {
			return null;
		}
	}

	/**
	 * Any ProcessFailedException thrown here propagates to generateSql, which unwraps it.
	 */
	private Sql[] dropSql(AbstractCommonPlSqlStatement statement,Database database) throws ProcessFailedException {
		if ( database instanceof OracleDatabaseV2 ) {
			return  LbMetaUtils.getDropSqlPlSql(statement,database);
		} else {
			return null;
	    }
	}

}
