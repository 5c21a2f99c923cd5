package liquibase.ext.ora.createoracledimension;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle dimension.
 */
@DatabaseChange(name = "createOracleDimension", description = "Create oracle dimension", priority = 1)
public class CreateDimensionChange extends AbstractCommonPlSqlChange {

	public CreateDimensionChange() {
		setObjectType("DIMENSION");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Dimension {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateDimensionStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
