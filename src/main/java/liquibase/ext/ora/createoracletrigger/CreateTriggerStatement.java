package liquibase.ext.ora.createoracletrigger;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of createOracleTrigger; it sets its own object type, as the change does.
 */
public class CreateTriggerStatement extends AbstractCommonPlSqlStatement {

	public CreateTriggerStatement() {
		// Kept equal to the type CreateTriggerChange sets for itself.
		setObjectType("TRIGGER");
	}
}
