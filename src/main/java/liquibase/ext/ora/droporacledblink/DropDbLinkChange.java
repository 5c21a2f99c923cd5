package liquibase.ext.ora.droporacledblink;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Drop Oracle database link
 *
 */
@DatabaseChange(name = "dropOracleDbLink", description = "Drop oracle database link", priority = 1)
public class DropDbLinkChange extends AbstractCommonPlSqlChange {

	public DropDbLinkChange() {
		// "DB_LINK" is the key the SXML type map turns into "DATABASE LINK".
		setObjectType("DB_LINK");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Database Link {0} dropped", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {

		// The statement's object type is not set here; the statement sets its own.
		DropDbLinkStatement disableTableConstraintStatement = new DropDbLinkStatement();
		disableTableConstraintStatement.setObjectName(getObjectName());
		disableTableConstraintStatement.setObjectOwner(getOwnerName());
		disableTableConstraintStatement.setSource(getSource());

		// copies the change set's id, file and author onto the statement
		if (this.getChangeSet() != null) {
			disableTableConstraintStatement.setId(this.getChangeSet().getId());
			disableTableConstraintStatement.setFile(this.getChangeSet().getFilePath());
			disableTableConstraintStatement.setAuthor(this.getChangeSet().getAuthor());
		}

		return new SqlStatement[] { disableTableConstraintStatement };
	}

	/**
	 * Rollback is not supported.
	 */
	@Override
	public boolean supportsRollback(Database database) {
		return false;
	}

	/**
	 * Returns no inverses, matching rollback being reported as unsupported.
	 */
	protected Change[] createInverses() {
		return null;
	}
}
