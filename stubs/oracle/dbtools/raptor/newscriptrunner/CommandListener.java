// Stand-in for the script-runner host's command listener: only the members this extension overrides.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

public abstract class CommandListener {

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /** Returns true when the listener took the command. */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);
}
