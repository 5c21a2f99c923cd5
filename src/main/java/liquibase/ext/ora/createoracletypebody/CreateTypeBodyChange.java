/*
 * Defines the createOracleTypeBody change. It tags itself with object type TYPE_BODY, reports the
 * body by name, and builds its statements by handing a new CreateTypeBodyStatement to the
 * inherited fill. Rollback is offered only on OracleDatabaseV2.
 */
package liquibase.ext.ora.createoracletypebody;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle type body.
 */
@DatabaseChange(name = "createOracleTypeBody", description = "Create oracle type body", priority = 1)
public class CreateTypeBodyChange extends AbstractCommonPlSqlChange {

	public CreateTypeBodyChange() {
		// The underscore form TYPE_BODY is also what CreateTypeBodyStatement and
		// DropTypeBodyStatement set.
		setObjectType("TYPE_BODY");
	}

	public String getConfirmationMessage() {
		// A null object name prints as the word null, because MessageFormat formats a null
		// argument that way.
		return MessageFormat.format("Type Body {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateTypeBodyStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
