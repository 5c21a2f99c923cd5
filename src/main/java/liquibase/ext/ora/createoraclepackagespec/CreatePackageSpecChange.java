package liquibase.ext.ora.createoraclepackagespec;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle package.
 */
@DatabaseChange(name = "createOraclePackageSpec", description = "Create oracle package", priority = 1)
public class CreatePackageSpecChange extends AbstractCommonPlSqlChange {

	public CreatePackageSpecChange() {
		setObjectType("PACKAGE_SPEC");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Package {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreatePackageSpecStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
