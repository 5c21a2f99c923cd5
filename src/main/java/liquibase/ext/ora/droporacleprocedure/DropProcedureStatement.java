package liquibase.ext.ora.droporacleprocedure;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropProcedureStatement extends AbstractCommonPlSqlStatement {

	public DropProcedureStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("PROCEDURE");
	}
}
