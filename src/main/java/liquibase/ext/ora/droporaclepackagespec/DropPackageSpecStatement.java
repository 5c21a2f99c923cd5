package liquibase.ext.ora.droporaclepackagespec;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropPackageSpecStatement extends AbstractCommonPlSqlStatement {

	public DropPackageSpecStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("PACKAGE_SPEC");
	}
}
