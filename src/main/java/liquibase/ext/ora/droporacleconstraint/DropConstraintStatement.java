package liquibase.ext.ora.droporacleconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropConstraintStatement extends AbstractCommonPlSqlStatement {

	public DropConstraintStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("CONSTRAINT");
	}
}
