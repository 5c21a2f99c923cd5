package liquibase.ext.ora.createoraclefunction;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle function.
 */
@DatabaseChange(name = "createOracleFunction", description = "Create oracle function", priority = 1)
public class CreateFunctionChange extends AbstractCommonPlSqlChange {

	public CreateFunctionChange() {
		setObjectType("FUNCTION");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Function {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateFunctionStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
