package liquibase.ext.ora.createoraclepublicsynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOraclePublicSynonym; it sets its own object type, as the change does.
 */
public class CreatePublicSynonymStatement extends AbstractCommonPlSqlStatement {

	public CreatePublicSynonymStatement() {
		setObjectType("PUBLIC_SYNONYM");
	}
}
