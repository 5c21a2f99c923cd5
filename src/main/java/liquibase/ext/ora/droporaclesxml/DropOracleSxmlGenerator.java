/*
 * Marks SXML generation as a drop, and accepts only a DropOracleSxmlStatement on an
 * OracleDatabaseV2; the inherited generator does the rest.
 */
package liquibase.ext.ora.droporaclesxml;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlGenerator;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class DropOracleSxmlGenerator extends AbstractCommonSxmlGenerator<DropOracleSxmlStatement> {

	@Override
	public ACTIONS createOrDrop() {
		// RollbackOracleSxmlGenerator calls a static instance of this class for statements that
		// have no source.
		return ACTIONS.DROP;
	}

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		return database instanceof OracleDatabaseV2 && statement instanceof DropOracleSxmlStatement;
	}
}
