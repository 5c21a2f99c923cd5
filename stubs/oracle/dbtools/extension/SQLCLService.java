// Stand-in for the script-runner host's extension service: only the members this extension implements.
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService {

    String getExtensionName();

    String getExtensionDescription();

    String getExtensionVersion();

    Class<? extends CommandListener> getCommandListener();
}
