package liquibase.ext.ora.droporacletypebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropTypeBodyStatement extends AbstractCommonPlSqlStatement {

	public DropTypeBodyStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("TYPE_BODY");
	}
}
