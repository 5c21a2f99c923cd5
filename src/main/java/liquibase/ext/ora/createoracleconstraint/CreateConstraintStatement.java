package liquibase.ext.ora.createoracleconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleConstraint; it sets its own object type, as the change does.
 */
public class CreateConstraintStatement extends AbstractCommonPlSqlStatement {

	public CreateConstraintStatement() {
		setObjectType("CONSTRAINT");
	}
}
