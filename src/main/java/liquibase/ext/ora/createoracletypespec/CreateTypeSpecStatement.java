package liquibase.ext.ora.createoracletypespec;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleTypeSpec; it sets its own object type, as the change does.
 */
public class CreateTypeSpecStatement extends AbstractCommonPlSqlStatement {

	public CreateTypeSpecStatement() {
		// Kept equal to the type CreateTypeSpecChange sets for itself.
		setObjectType("TYPE_SPEC");
	}
}
