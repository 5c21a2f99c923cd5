package liquibase.ext.ora.createoraclepackagebody;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle package body.
 */
@DatabaseChange(name = "createOraclePackageBody", description = "Create oracle package body", priority = 1)
public class CreatePackageBodyChange extends AbstractCommonPlSqlChange {

	public CreatePackageBodyChange() {
		setObjectType("PACKAGE_BODY");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Package body {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreatePackageBodyStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
