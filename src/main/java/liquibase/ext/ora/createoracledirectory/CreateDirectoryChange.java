package liquibase.ext.ora.createoracledirectory;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle directory.
 */
@DatabaseChange(name = "createOracleDirectory", description = "Create oracle directory", priority = 1)
public class CreateDirectoryChange extends AbstractCommonPlSqlChange {

	public CreateDirectoryChange() {
		setObjectType("DIRECTORY");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Directory {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateDirectoryStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
