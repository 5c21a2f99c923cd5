package liquibase.ext.ora.droporaclerefconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropRefConstraintStatement extends AbstractCommonPlSqlStatement {

	public DropRefConstraintStatement() {
		// Set at construction, so every instance carries the type before filling.
		setObjectType("REFCONSTRAINT");
	}
}
