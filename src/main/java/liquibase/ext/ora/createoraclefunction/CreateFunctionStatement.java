package liquibase.ext.ora.createoraclefunction;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleFunction; it sets its own object type, as the change does.
 */
public class CreateFunctionStatement extends AbstractCommonPlSqlStatement {

	public CreateFunctionStatement() {
		setObjectType("FUNCTION");
	}
}
