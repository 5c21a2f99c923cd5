package liquibase.ext.ora.createoracledblink;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle database link.
 */
@DatabaseChange(name = "createOracleDbLink", description = "Create oracle database link", priority = 1)
public class CreateDbLinkChange extends AbstractCommonPlSqlChange {

	public CreateDbLinkChange() {
		setObjectType("DB_LINK");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Database Link {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateDbLinkStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
