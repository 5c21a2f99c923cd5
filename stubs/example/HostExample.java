// Minimal stand-in for the script-runner host: hands each input line to the extension's command listener.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Locale;
import java.util.ServiceLoader;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class HostExample {

    private HostExample() {
    }

    /** Arguments: JDBC URL [user [password]], e.g. jdbc:h2:./demo (user "sa", empty password). */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: HostExample <jdbc-url> [user] [password]");
            System.exit(2);
        }
        String user = args.length > 1 ? args[1] : "sa";
        String password = args.length > 2 ? args[2] : "";
        try (Connection conn = DriverManager.getConnection(args[0], user, password)) {
            ScriptRunnerContext ctx = new ScriptRunnerContext();
            ctx.setOutputStream(System.out);
            ctx.setCWD(System.getProperty("user.dir"));
            SQLCLService service = ServiceLoader.load(SQLCLService.class).findFirst()
                    .orElseThrow(() -> new IllegalStateException("No SQLCLService extension registered"));
            CommandListener listener = service.getCommandListener().getDeclaredConstructor().newInstance();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            while (true) {
                ctx.write("SQL> ");
                String line = in.readLine();
                if (line == null || line.trim().equalsIgnoreCase("exit")) {
                    break;
                }
                if (!line.isBlank() && !listener.handleEvent(conn, ctx, command(line))) {
                    ctx.write("Only lb/liquibase commands are understood here.\n");
                }
            }
        }
    }

    private static ISQLCommand command(String line) {
        return new ISQLCommand() {
            @Override
            public String getSql() {
                return line;
            }

            @Override
            public String getLoweredTrimmedSQL() {
                return line.trim().toLowerCase(Locale.ROOT);
            }
        };
    }
}
