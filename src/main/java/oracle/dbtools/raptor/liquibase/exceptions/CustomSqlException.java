/*
 * Checked exception holding its message in a field rather than in the superclass; getMessage
 * returns it and setMessage can replace it.
 */
package oracle.dbtools.raptor.liquibase.exceptions;

public class CustomSqlException extends Exception
{

	private static final long serialVersionUID = 1L;
	String message = null;

	@Override
	public String getMessage() {
		return message;
	}
	
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	
	public CustomSqlException(String message)
	{
		super();
		this.message=message;
		
	}
	

}
