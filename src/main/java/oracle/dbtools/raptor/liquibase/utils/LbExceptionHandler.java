/*
 * Reports errors for the Liquibase utilities: callers pass the exception plus a message, often
 * their method name. When the debug parameter is on, it writes a banner, the message and the stack
 * trace to the LiquibaseActions context, first unwrapping a ProcessFailedException to its original
 * exception. When addError is true, it also appends the message and the exception text to the
 * errors held by the SqlclConfig configuration.
 */
package oracle.dbtools.raptor.liquibase.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.SqlclConfig;

import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;

public class LbExceptionHandler {
	
	/**
	 * Logs under the message Exception without recording an error in SqlclConfig.
	 */
	public static void handleError (Exception e) {
		handleError(e, "Exception", false);
	}
	
	public static void handleError (Exception e, String message) {
		handleError(e, message,  false);
	}
	
	public static void handleError (Exception except, String message, boolean addError) {
		// A null message is rejected before anything is written.
		if (message == null) {
			throw new IllegalArgumentException("Messaqe can not be null");
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		if (LiquibaseActions.getBoolenParameter("debug")) {
			LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");
			LiquibaseActions.getContext().write("Oracle Liquibase Exception Handler additional information available using -debug\n");
			LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");
		}
		Exception e = except;
		
		try {
			if (LiquibaseActions.getBoolenParameter("debug")) {
				if (except instanceof ProcessFailedException) {
					// With debug on, both the stack trace and the recorded error text come from
					// the wrapped original exception, which may be null.
					e = ((ProcessFailedException) except).getOriginalException();
				}
				LiquibaseActions.getContext().write(message+"\n");
				LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");

				if (e != null) {
					e.printStackTrace(pw);
					pw.close();
					try {
						sw.close();
					}
					catch (IOException e1) {}

					LiquibaseActions.getContext().write(sw.toString()+"\n");
					LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");

				} else {
					LiquibaseActions.getContext().write("No Exception was passed in LbExceptionHandler.handleError()\n");
					LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");
				}
			}
			
			if (addError) {
				if (LiquibaseActions.getBoolenParameter("debug")) {
					LiquibaseActions.getContext().write("Error added\n");
					LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");
					LiquibaseActions.getContext().write("END Exception Handler\n");
					LiquibaseActions.getContext().write("--------------------------------------------------------------------------------\n");
				}
				SqlclConfig config = LiquibaseConfiguration.getInstance()
						.getConfiguration(SqlclConfig.class);
				// The recorded text is the message, a newline, then the exception's own message.
				config.addError( message + "\n" + e.getMessage());
			}
		}

		catch(Exception e1) {
			e1.printStackTrace();
		}
	}

}
