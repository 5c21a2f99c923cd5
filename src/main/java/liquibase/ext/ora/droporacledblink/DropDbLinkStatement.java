package liquibase.ext.ora.droporacledblink;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropDbLinkStatement extends AbstractCommonPlSqlStatement {

	public DropDbLinkStatement() {
		// Set at construction, so the type is present before any filling.
		setObjectType("DB_LINK");
	}
}
