package liquibase.ext.ora.droporaclesxml;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

/**
 * Statement of the SXML object drop; its change passes the object type.
 */
public class DropOracleSxmlStatement extends AbstractCommonSxmlStatement {
}
