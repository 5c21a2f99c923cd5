package liquibase.ext.ora.createoracletypebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleTypeBody; it sets its own object type, as the change does.
 */
public class CreateTypeBodyStatement extends AbstractCommonPlSqlStatement {

	public CreateTypeBodyStatement() {
		// Kept equal to the type CreateTypeBodyChange sets for itself.
		setObjectType("TYPE_BODY");
	}
}
