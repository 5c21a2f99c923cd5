package liquibase.ext.ora.createoraclesynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleSynonym; it sets its own object type, as the change does.
 */
public class CreateSynonymStatement extends AbstractCommonPlSqlStatement {

	public CreateSynonymStatement() {
		// Kept equal to the type CreateSynonymChange sets for itself.
		setObjectType("SYNONYM");
	}
}
