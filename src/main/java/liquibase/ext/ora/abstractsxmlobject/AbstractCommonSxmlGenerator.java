/*
 * Generates create or drop SQL for objects described by SXML source. Each subclass chooses the
 * direction through createOrDrop and the statements it handles through supports. validate requires
 * objectName, ownerName and source. generateSql passes the statement to the LbMetaUtils SXML
 * helpers only for an OracleDatabaseV2 and returns null otherwise. On the drop path, errors are
 * rethrown unchecked, with a ProcessFailedException replaced by its original exception.
 */
package liquibase.ext.ora.abstractsxmlobject;

import java.util.HashMap;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.exception.ValidationErrors;
import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.utils.LbMetaUtils;

public abstract class AbstractCommonSxmlGenerator<StatementType extends SqlStatement>
		extends AbstractSqlGenerator<AbstractCommonSxmlStatement> {
	

	protected enum ACTIONS {
		CREATE, DROP
	};

	/**
	 * Maps type names written with underscores or spec suffixes to their SQL keyword form, for
	 * example TYPE_BODY to "TYPE BODY" and DB_LINK to "DATABASE LINK".
	 */
	protected static final HashMap<String, String> typeChanges = new HashMap<String, String>() {
		// The double-brace initializer creates an anonymous HashMap subclass, which is
		// Serializable and so gets its own serialVersionUID.
		private static final long serialVersionUID = 1L;

		{
			put("PACKAGE SPEC", "PACKAGE");
			put("TYPE_SPEC", "TYPE");
			put("TYPE_BODY", "TYPE BODY");
			put("MATERIALIZED_VIEW_LOG", "MATERIALIZED VIEW LOG");
			put("MATERIALIZED_VIEW", "MATERIALIZED VIEW");
			put("DB_LINK", "DATABASE LINK");
		};
	};

	public abstract ACTIONS createOrDrop();

	@Override
	public abstract boolean supports(AbstractCommonSxmlStatement statement, Database database);

	@Override
	public ValidationErrors validate(AbstractCommonSxmlStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {
		ValidationErrors validationErrors = new ValidationErrors();

		validationErrors.checkRequiredField("objectName", statement.getObjectName());
		validationErrors.checkRequiredField("ownerName", statement.getOwnerName());
		validationErrors.checkRequiredField("source", statement.getSource());

		return validationErrors;
	}

	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement statement, Database database,
			SqlGeneratorChain sqlGeneratorChain) {

		if (createOrDrop().equals(ACTIONS.CREATE)) {
			return createSql(statement, database);
		} else {
			// An exception from the drop path is reported with its cause.
			try {
				return dropSql(statement, database);
			} catch (Exception fe) {
				// A ProcessFailedException is swapped for its original exception, so the wrapper's
				// cause is the underlying error rather than the wrapper.
				throw new UnexpectedLiquibaseException(fe instanceof ProcessFailedException ? ((ProcessFailedException) fe).getOriginalException() : fe);
			}
		}
	}

	private Sql[] dropSql(AbstractOracleStatement statement, Database database)
			throws ProcessFailedException {

		if (database instanceof OracleDatabaseV2) {
			return LbMetaUtils.getDropSqlSxml(statement, database);
		} else {
			return null;
		}
	}

	/**
	 * Only an OracleDatabaseV2 gets create SQL; any other database yields null.
	 */
	private Sql[] createSql(AbstractOracleStatement statement, Database database) {
		if (database instanceof OracleDatabaseV2) {
			return LbMetaUtils.getCreateSqlSxml(statement, database);
		} else {
			return null;
		}
	}
}
