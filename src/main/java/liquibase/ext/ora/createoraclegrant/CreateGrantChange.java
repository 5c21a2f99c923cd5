package liquibase.ext.ora.createoraclegrant;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle grant.
 */
@DatabaseChange(name = "createOracleGrant", description = "Create oracle grant", priority = 1)
public class CreateGrantChange extends AbstractCommonPlSqlChange {

	public CreateGrantChange() {
		setObjectType("GRANT");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Grant {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateGrantStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
