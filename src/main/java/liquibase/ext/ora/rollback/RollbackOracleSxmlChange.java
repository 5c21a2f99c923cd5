package liquibase.ext.ora.rollback;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.statement.SqlStatement;

/**
 * Change that undoes an SXML object by copying the name, type, owner and source of another change.
 * It cannot itself be rolled back.
 */
@DatabaseChange(name = "rollbackOracleSxmlChange", description = "Rollback Sxml Object", priority = 1)
public class RollbackOracleSxmlChange extends AbstractCommonSxmlChange {

	/**
	 * Liquibase builds changes by reflection through this public no-argument constructor.
	 */
	public RollbackOracleSxmlChange() {
		super();
	}

	/**
	 * Setting the change set also takes over its id, file and author.
	 */
	public RollbackOracleSxmlChange(AbstractCommonSxmlChange change) {
		setChangeSet(change.getChangeSet());
		setObjectName(change.getObjectName());
		setObjectType(change.getObjectType());
		setOwnerName(change.getOwnerName());
		// A null source copied from the other change makes the rollback drop the object instead of
		// restoring it.
		setSource(change.getSource());
	}

	public String getConfirmationMessage() {
		// MessageFormat prints a null type or name as "null".
		return MessageFormat.format("Rollback completed successfully for {0} {1}", getObjectType(), getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new RollbackOracleSxmlStatement());
	}
}
