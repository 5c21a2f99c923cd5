package liquibase.ext.ora.rollback;

import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;
import liquibase.ext.ora.createoraclesxml.CreateOracleSxmlGenerator;
import liquibase.ext.ora.droporaclesxml.DropOracleSxmlGenerator;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorChain;

/**
 * Rollback of an SXML object: altered back to the statement's source like a create, or dropped
 * when the statement has no source. The choice is made here, per statement, because Liquibase
 * picks a generator once per statement class.
 */
public class RollbackOracleSxmlGenerator extends CreateOracleSxmlGenerator {

	/**
	 * Called directly: its supports check accepts only DropOracleSxmlStatement and would reject a
	 * rollback statement.
	 */
	private static final DropOracleSxmlGenerator DROP = new DropOracleSxmlGenerator();

	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
		// Only null selects the drop; an empty source still goes through the create path.
		if (statement.getSource() == null) {
			return DROP.generateSql(statement, database, sqlGeneratorChain);
		}
		return super.generateSql(statement, database, sqlGeneratorChain);
	}

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		// Limiting this to the rollback statement class keeps this create subclass from claiming
		// ordinary create statements.
		return database instanceof OracleDatabaseV2 && statement instanceof RollbackOracleSxmlStatement;
	}
}
