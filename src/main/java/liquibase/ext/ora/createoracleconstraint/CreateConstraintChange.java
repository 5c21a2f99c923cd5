package liquibase.ext.ora.createoracleconstraint;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

/**
 * Create oracle Constraint. Like the ref constraint it has no rollback: a constraint is dropped
 * through its table, not by a DROP of its own.
 */
@DatabaseChange(name = "createOracleConstraint", description = "Create oracle Constraint", priority = 1)
public class CreateConstraintChange extends AbstractCommonPlSqlChange {

	public CreateConstraintChange() {
		setObjectType("CONSTRAINT");
	}

	public String getConfirmationMessage() {
		return MessageFormat.format("Constraint {0} created", getObjectName());
	}

	@Override
	public SqlStatement[] generateStatements(Database database) {
		return fill(new CreateConstraintStatement());
	}
}
