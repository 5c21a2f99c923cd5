package liquibase.ext.ora.droporacleynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropSynonymStatement extends AbstractCommonPlSqlStatement {

	public DropSynonymStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("SYNONYM");
	}
}
