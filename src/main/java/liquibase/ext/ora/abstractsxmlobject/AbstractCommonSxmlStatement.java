package liquibase.ext.ora.abstractsxmlobject;

import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;

/**
 * Statement of an object described in SXML; its source is the SXML document.
 */
public abstract class AbstractCommonSxmlStatement extends AbstractOracleStatement {
}
