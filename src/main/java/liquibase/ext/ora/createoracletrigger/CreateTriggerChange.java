/*
 * Defines the createOracleTrigger change. It tags itself with object type TRIGGER, reports the
 * trigger by name, and builds its statements by handing a new CreateTriggerStatement to the
 * inherited fill. Rollback is offered only on OracleDatabaseV2.
 */
package liquibase.ext.ora.createoracletrigger;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle trigger.
 */
@DatabaseChange(name = "createOracleTrigger", description = "Create oracle trigger", priority = 1)
public class CreateTriggerChange extends AbstractCommonPlSqlChange {

	public CreateTriggerChange() {
		// CreateTriggerStatement sets the same type, so the change and its statement agree.
		setObjectType("TRIGGER");
	}

	public String getConfirmationMessage() {
		// A null object name prints as the word null, because MessageFormat formats a null
		// argument that way.
		return MessageFormat.format("Trigger {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateTriggerStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
