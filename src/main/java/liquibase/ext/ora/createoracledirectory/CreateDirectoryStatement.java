package liquibase.ext.ora.createoracledirectory;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleDirectory; it sets its own object type, as the change does.
 */
public class CreateDirectoryStatement extends AbstractCommonPlSqlStatement {

	public CreateDirectoryStatement() {
		setObjectType("DIRECTORY");
	}
}
