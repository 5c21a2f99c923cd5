package liquibase.ext.ora.createoracleprocedure;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleProcedure; it sets its own object type, as the change does.
 */
public class CreateProcedureStatement extends AbstractCommonPlSqlStatement {

	public CreateProcedureStatement() {
		setObjectType("PROCEDURE");
	}
}
