/*
 * Marks SXML generation as a create, and accepts only a CreateOracleSxmlStatement on an
 * OracleDatabaseV2; the inherited generator does the rest.
 */
package liquibase.ext.ora.createoraclesxml;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlGenerator;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

public class CreateOracleSxmlGenerator extends AbstractCommonSxmlGenerator<CreateOracleSxmlStatement> {

	@Override
	public ACTIONS createOrDrop() {
		// RollbackOracleSxmlGenerator does not override this method, so it inherits CREATE.
		return ACTIONS.CREATE;
	}

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		return database instanceof OracleDatabaseV2 && statement instanceof CreateOracleSxmlStatement;
	}
}
