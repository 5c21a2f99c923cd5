package liquibase.ext.ora.droporacletrigger;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropTriggerStatement extends AbstractCommonPlSqlStatement {

	public DropTriggerStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("TRIGGER");
	}
}
