package liquibase.ext.ora.droporaclegrant;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropGrantStatement extends AbstractCommonPlSqlStatement {

	public DropGrantStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("GRANT");
	}
}
