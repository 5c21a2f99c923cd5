package liquibase.ext.ora.createoraclepackagebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOraclePackageBody; it sets its own object type, as the change does.
 */
public class CreatePackageBodyStatement extends AbstractCommonPlSqlStatement {

	public CreatePackageBodyStatement() {
		setObjectType("PACKAGE_BODY");
	}
}
