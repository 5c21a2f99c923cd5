// Stand-in for the script-runner host's APEX exception AppNotInstalledException.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class AppNotInstalledException extends Exception {
    private static final long serialVersionUID = 1L;

    public AppNotInstalledException(String message) {
        super(message);
    }
}
