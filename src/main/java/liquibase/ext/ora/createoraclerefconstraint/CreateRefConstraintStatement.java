package liquibase.ext.ora.createoraclerefconstraint;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the ref constraint create; its change does not pass the object type, so the statement sets it.
 */
public class CreateRefConstraintStatement extends AbstractCommonPlSqlStatement {

	public CreateRefConstraintStatement() {
		setObjectType("REFCONSTRAINT");
	}
}
