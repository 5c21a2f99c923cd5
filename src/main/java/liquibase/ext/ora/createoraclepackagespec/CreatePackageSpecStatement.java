package liquibase.ext.ora.createoraclepackagespec;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOraclePackageSpec; it sets its own object type, as the change does.
 */
public class CreatePackageSpecStatement extends AbstractCommonPlSqlStatement {

	public CreatePackageSpecStatement() {
		setObjectType("PACKAGE_SPEC");
	}
}
