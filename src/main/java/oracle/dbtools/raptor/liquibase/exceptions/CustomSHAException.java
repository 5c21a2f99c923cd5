/*
 * Checked exception whose message is kept in its own field, set at construction and replaceable
 * through setMessage; getMessage returns that field.
 */
package oracle.dbtools.raptor.liquibase.exceptions;

public class CustomSHAException extends Exception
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
	
	
	public CustomSHAException(String message)
	{
		super();
		this.message=message;
		
	}
	

}
