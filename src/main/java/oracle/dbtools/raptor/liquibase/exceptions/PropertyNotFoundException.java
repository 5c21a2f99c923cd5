/*
 * Checked exception whose message lives in a field filled by the constructor; getMessage returns
 * that field and setMessage can overwrite it.
 */
package oracle.dbtools.raptor.liquibase.exceptions;

public class PropertyNotFoundException extends Exception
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
	
	
	public PropertyNotFoundException(String message)
	{
		super();
		this.message=message;
		
	}
	

}
