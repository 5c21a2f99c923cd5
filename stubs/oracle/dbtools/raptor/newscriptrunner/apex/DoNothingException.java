// Stand-in for the script-runner host's APEX exception DoNothingException.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class DoNothingException extends Exception {
    private static final long serialVersionUID = 1L;
}
