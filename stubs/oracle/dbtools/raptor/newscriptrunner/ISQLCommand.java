// Stand-in for the script-runner host's command: only the members this extension calls.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {

    String getSql();

    String getLoweredTrimmedSQL();
}
