package liquibase.ext.ora.createoraclepublicsynonym;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle public synonym.
 */
@DatabaseChange(name = "createOraclePublicSynonym", description = "Create oracle public synonym", priority = 1)
public class CreatePublicSynonymChange extends AbstractCommonPlSqlChange {

	public CreatePublicSynonymChange() {
		setObjectType("PUBLIC_SYNONYM");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Public Synonym {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreatePublicSynonymStatement());
	}

	// rollback restores the logged prior definition or drops the object; that log is OracleDatabaseV2's
	@Override
	public boolean supportsRollback(Database database) {
		return database instanceof OracleDatabaseV2;
	}
}
