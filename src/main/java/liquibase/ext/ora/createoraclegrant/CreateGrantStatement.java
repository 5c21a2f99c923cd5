package liquibase.ext.ora.createoraclegrant;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleGrant; it sets its own object type, as the change does.
 */
public class CreateGrantStatement extends AbstractCommonPlSqlStatement {

	public CreateGrantStatement() {
		setObjectType("GRANT");
	}
}
