package liquibase.ext.ora.createoracledimension;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleDimension; it sets its own object type, as the change does.
 */
public class CreateDimensionStatement extends AbstractCommonPlSqlStatement {

	public CreateDimensionStatement() {
		setObjectType("DIMENSION");
	}
}
