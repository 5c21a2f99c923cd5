package liquibase.ext.ora.createoraclejob;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleJob; it sets its own object type, as the change does.
 */
public class CreateJobStatement extends AbstractCommonPlSqlStatement {

	public CreateJobStatement() {
		setObjectType("JOB");
	}
}
