package liquibase.ext.ora.rollback;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Rollback of a PL/SQL object: with a source the object is restored from it, without one it is
 * dropped.
 */
public class RollbackOraclePlSqlStatement extends AbstractCommonPlSqlStatement {
}
