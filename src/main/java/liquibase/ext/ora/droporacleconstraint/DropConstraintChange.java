/*
 * A change that builds exactly one DropConstraintStatement carrying its object name, owner and
 * source. When a change set is attached, its id, file path and author are copied onto the
 * statement. Rollback is declared unsupported, and createInverses returns null.
 */
package liquibase.ext.ora.droporacleconstraint;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Drop Oracle Constraint
 */
@DatabaseChange(name = "dropOracleConstraint", description = "Drop oracle Constraint", priority = 1)
public class DropConstraintChange extends AbstractCommonPlSqlChange {

	public DropConstraintChange() {
		// Fixes the object type to "CONSTRAINT" for every instance.
		setObjectType("CONSTRAINT");
	}
	
	public String getConfirmationMessage() {
		return MessageFormat.format("Constraint {0} dropped", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {

		DropConstraintStatement statement = new DropConstraintStatement();
		statement.setObjectName(getObjectName());
		statement.setObjectOwner(getOwnerName());
		statement.setSource(getSource());

		// copies the change set's id, file and author onto the statement
		if (this.getChangeSet() != null) {
			statement.setId(this.getChangeSet().getId());
			statement.setFile(this.getChangeSet().getFilePath());
			statement.setAuthor(this.getChangeSet().getAuthor());
		}

		return new SqlStatement[] { statement };
	}

	/**
	 * Rollback is not supported.
	 */
	@Override
	public boolean supportsRollback(Database database) {
		return false;
	}

	/**
	 * Null signals no inverse change, consistent with supportsRollback returning false.
	 */
	protected Change[] createInverses() {
		return null;
	}
}
