package liquibase.ext.ora.createoraclesxml;

import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlStatement;

/**
 * Statement of the SXML object create; its change passes the object type.
 */
public class CreateOracleSxmlStatement extends AbstractCommonSxmlStatement {
}
