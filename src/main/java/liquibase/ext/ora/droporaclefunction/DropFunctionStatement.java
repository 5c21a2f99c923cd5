package liquibase.ext.ora.droporaclefunction;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropFunctionStatement extends AbstractCommonPlSqlStatement {

	public DropFunctionStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("FUNCTION");
	}
}
