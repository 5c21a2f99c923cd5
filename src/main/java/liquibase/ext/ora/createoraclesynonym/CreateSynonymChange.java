/*
 * Defines the createOracleSynonym change. It tags itself with object type SYNONYM, reports the
 * synonym by name, and builds its statements by handing a new CreateSynonymStatement to the
 * inherited fill. Rollback is offered only on OracleDatabaseV2.
 */
package liquibase.ext.ora.createoraclesynonym;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle synonym.
 */
@DatabaseChange(name = "createOracleSynonym", description = "Create oracle synonym", priority = 1)
public class CreateSynonymChange extends AbstractCommonPlSqlChange {

	public CreateSynonymChange() {
		// CreateSynonymStatement sets the same type, so the change and its statement agree.
		setObjectType("SYNONYM");
	}

	public String getConfirmationMessage() {
		// A null object name prints as the word null, because MessageFormat formats a null
		// argument that way.
		return MessageFormat.format("Synonym {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateSynonymStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
