/*
 * Defines the createOracleTypeSpec change. It tags itself with object type TYPE_SPEC, reports the
 * type by name, and builds its statements by handing a new CreateTypeSpecStatement to the
 * inherited fill. Rollback is offered only on OracleDatabaseV2.
 */
package liquibase.ext.ora.createoracletypespec;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle type.
 */
@DatabaseChange(name = "createOracleTypeSpec", description = "Create oracle type", priority = 1)
public class CreateTypeSpecChange extends AbstractCommonPlSqlChange {

	public CreateTypeSpecChange() {
		// CreateTypeSpecStatement sets the same type, so the change and its statement agree.
		setObjectType("TYPE_SPEC");
	}

	public String getConfirmationMessage() {
		// A null object name prints as the word null, because MessageFormat formats a null
		// argument that way.
		return MessageFormat.format("Type {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateTypeSpecStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
