package liquibase.ext.ora.abstractplsqlobject;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;

/**
 * Create generator of every PL/SQL create statement. Those are told apart by their class name, as
 * validate tells them; Liquibase remembers the choice per statement class.
 */
public class CreateOraclePlSqlGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.CREATE;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return database instanceof OracleDatabaseV2 && statement.getClass().getSimpleName().startsWith("Create");
	}
}
