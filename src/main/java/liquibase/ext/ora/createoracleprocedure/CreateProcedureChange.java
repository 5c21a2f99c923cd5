package liquibase.ext.ora.createoracleprocedure;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle procedure.
 */
@DatabaseChange(name = "createOracleProcedure", description = "Create oracle procedure", priority = 1)
public class CreateProcedureChange extends AbstractCommonPlSqlChange {

	public CreateProcedureChange() {
		setObjectType("PROCEDURE");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Procedure {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateProcedureStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
