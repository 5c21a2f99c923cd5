package liquibase.ext.ora.rollback;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

/**
 * Rollback of an SXML object: with a source the object is restored from it, without one it is
 * dropped.
 */
public class RollbackOracleSxmlStatement extends AbstractCommonSxmlStatement {
}
