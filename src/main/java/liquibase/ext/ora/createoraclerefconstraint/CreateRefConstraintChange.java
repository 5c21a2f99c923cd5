/*
 * A change that builds exactly one CreateRefConstraintStatement from its object name, owner and
 * source, with replace-if-exists forced on. When a change set is attached, its id, file path and
 * author are copied onto the statement. Rollback is declared unsupported, and createInverses
 * returns null.
 */
package liquibase.ext.ora.createoraclerefconstraint;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create Oracle ref constraint
 *
 */
@DatabaseChange(name = "createOracleRefConstraint", description = "Create oracle Ref Constraint", priority = 1)
public class CreateRefConstraintChange extends AbstractCommonPlSqlChange {


	public CreateRefConstraintChange() {
		// The object type is fixed in the constructor, so every instance starts as
		// "REFCONSTRAINT".
		setObjectType("REFCONSTRAINT");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Ref Constraint {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {

		CreateRefConstraintStatement enableRlsPolicyStatement = new CreateRefConstraintStatement();
		enableRlsPolicyStatement.setObjectName(getObjectName());
		enableRlsPolicyStatement.setObjectOwner(getOwnerName());
		// Set unconditionally; the change offers no way to turn it off.
		enableRlsPolicyStatement.setReplaceIfExists(true);
		enableRlsPolicyStatement.setSource(getSource());

		// copies the change set's id, file and author onto the statement
		if (this.getChangeSet() != null) {
			enableRlsPolicyStatement.setId(this.getChangeSet().getId());
			enableRlsPolicyStatement.setFile(this.getChangeSet().getFilePath());
			enableRlsPolicyStatement.setAuthor(this.getChangeSet().getAuthor());
		}


		return new SqlStatement[] { enableRlsPolicyStatement };
	}

	/**
	 * Rollback is not supported.
	 */
	@Override
	public boolean supportsRollback(Database database) {
		return false;
	}

	/**
	 * Null means no inverse change, matching the unsupported rollback.
	 */
	protected Change[] createInverses() {
		return null;
	}
}
