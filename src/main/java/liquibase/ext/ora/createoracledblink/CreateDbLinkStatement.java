package liquibase.ext.ora.createoracledblink;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleDbLink; it sets its own object type, as the change does.
 */
public class CreateDbLinkStatement extends AbstractCommonPlSqlStatement {

	public CreateDbLinkStatement() {
		setObjectType("DB_LINK");
	}
}
