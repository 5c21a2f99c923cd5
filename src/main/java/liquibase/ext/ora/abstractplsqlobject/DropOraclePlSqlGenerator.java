package liquibase.ext.ora.abstractplsqlobject;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;

/**
 * Drop generator of every PL/SQL drop statement, told apart by its class name.
 */
public class DropOraclePlSqlGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

	@Override
	public ACTIONS createOrDrop() {
		return ACTIONS.DROP;
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		return database instanceof OracleDatabaseV2 && statement.getClass().getSimpleName().startsWith("Drop");
	}
}
