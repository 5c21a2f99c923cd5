package liquibase.ext.ora.createoraclejob;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle job.
 */
@DatabaseChange(name = "createOracleJob", description = "Create oracle job", priority = 1)
public class CreateJobChange extends AbstractCommonPlSqlChange {

	public CreateJobChange() {
		setObjectType("JOB");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Job {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateJobStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
