package liquibase.ext.ora.createoraclesxml;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.statement.SqlStatement;

/**
 * Creates or alters the object its SXML source describes; the type comes from the changelog.
 */
@DatabaseChange(name = "createSxmlObject", description = "Create Oracle Sxml Object", priority = 1)
public class CreateOracleSxmlChange extends AbstractCommonSxmlChange {

	public String getConfirmationMessage() {
		return MessageFormat.format("{0} {1} created successfully", getObjectType(), getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateOracleSxmlStatement());
	}

	/**
	 * Rollback alters the object back to the SXML logged before the change, or drops it when none
	 * was logged; only OracleDatabaseV2 keeps that log.
	 */
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
