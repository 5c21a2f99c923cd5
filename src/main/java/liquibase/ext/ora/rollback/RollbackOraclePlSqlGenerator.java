package liquibase.ext.ora.rollback;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.ext.ora.abstractplsqlobject.CreateOraclePlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.DropOraclePlSqlGenerator;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;

/**
 * Rollback of a PL/SQL object: restored from the statement's source like a create, or dropped when
 * the statement has no source. The choice is made here, per statement, because Liquibase picks a
 * generator once per statement class.
 */
public class RollbackOraclePlSqlGenerator extends CreateOraclePlSqlGenerator {

	/**
	 * One shared instance; it is called directly, so its own supports check is never consulted.
	 */
	private static final DropOraclePlSqlGenerator DROP = new DropOraclePlSqlGenerator();

	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
		// Only null selects the drop; an empty source still goes through the create path.
		if (statement.getSource() == null) {
			return DROP.generateSql(statement, database, sqlGeneratorChain);
		}
		return super.generateSql(statement, database, sqlGeneratorChain);
	}

	@Override
	public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
		// Limiting this to the rollback statement class keeps this create subclass from claiming
		// ordinary create statements.
		return database instanceof OracleDatabaseV2 && statement instanceof RollbackOraclePlSqlStatement;
	}
}
