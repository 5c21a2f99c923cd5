package liquibase.ext.ora.abstractsxmlobject;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.changelog.ChangeSet;
import liquibase.statement.SqlStatement;

/**
 * Base of the SXML changes. Its properties are the attributes of the change tag plus the source
 * child element holding the SXML; id, author and file belong to the change set and are no change
 * properties.
 */
public abstract class AbstractCommonSxmlChange extends AbstractChange {

	private String objectName;
	private String objectType;
	private String ownerName;
	private String source;
	private String id;
	private String author;
	private String file;

	/**
	 * Takes over the change set's id, author and file, so a change read from a changelog finds
	 * its row in the action log.
	 */
	@Override
	public void setChangeSet(ChangeSet changeSet) {
		super.setChangeSet(changeSet);
		if (changeSet != null) {
			setId(changeSet.getId());
			setAuthor(changeSet.getAuthor());
			setFile(changeSet.getFilePath());
		}
	}

	/**
	 * The statement of this change: its object, owner, type and source (a null source makes a
	 * rollback drop the object instead of restoring it), and its change set's id, file and author.
	 */
	protected SqlStatement[] fill(AbstractCommonSxmlStatement statement) {
		statement.setObjectName(getObjectName());
		statement.setObjectOwner(getOwnerName());
		statement.setObjectType(getObjectType());
		statement.setSource(getSource());
		statement.setId(getId());
		statement.setFile(getFile());
		statement.setAuthor(getAuthor());
		return new SqlStatement[] { statement };
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@DatabaseChangeProperty(isChangeProperty = false)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@DatabaseChangeProperty(isChangeProperty = false)
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	@DatabaseChangeProperty(isChangeProperty = false)
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
