package liquibase.ext.ora.droporaclepublicsynonym;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the drop; its change does not pass the object type, so the statement sets its own.
 */
public class DropPublicSynonymStatement extends AbstractCommonPlSqlStatement {

	public DropPublicSynonymStatement() {
		// Set at construction, so every instance carries the type before filling.
		setObjectType("PUBLIC_SYNONYM");
	}
}
