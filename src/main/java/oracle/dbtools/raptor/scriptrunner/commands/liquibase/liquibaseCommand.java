/*
 * Runs the LIQUIBASE (or LB) command inside the script runner. handleEvent claims any statement
 * that begins with "lb" or "liquibase" and hands the raw text to processArgs. processArgs
 * tokenizes the text and records every recognised option in the shared SqlclConfig, which keeps
 * named Liquibase parameters and a separate ordered list of APEX export arguments. After the
 * connection is checked, handleEvent picks a LiquibaseActions routine, or showHelp, from the
 * stored "command" and "help" values; LiquibaseActions reads the parsed values back through its
 * own getters. The configuration is reset before each parse and again after a successful run, and
 * both parse and run failures are written to the context as formatted messages instead of being
 * thrown.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.SqlclConfig;
import liquibase.exception.DatabaseException;

import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.exceptions.PropertyNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.tokenizer.ArgumentTokenizer;
import oracle.dbtools.raptor.liquibase.utils.LbExceptionHandler;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExport;
import oracle.dbtools.raptor.newscriptrunner.apex.APEXExportV1;
import oracle.dbtools.raptor.newscriptrunner.apex.AppNotInstalledException;
import oracle.dbtools.raptor.newscriptrunner.apex.DoNothingException;
import oracle.dbtools.raptor.newscriptrunner.apex.InvalidParameterException;

public class liquibaseCommand extends CommandListener implements IHelp, SQLCLService {

    /**
     * Returned as the extension name by getExtensionName.
     */
    final String NAME = "Liquibase Command";
    /**
     * Every top-level word processArgs accepts as a command; the entries are lower case because
     * each token is lowered before the contains check.
     */
    private static final List<String> commands = new ArrayList<String>() {
        // Present because the double-brace initializer makes this list an anonymous ArrayList
        // subclass, which is Serializable.
        private static final long serialVersionUID = 1L;

        {
            add("genobject");
            add("genschema");
            add("gencontrolfile");
            add("update");
            add("updatesql");
            add("rollback");
            add("rollbacksql");
            add("diff");
            add("dbdoc");
            add("status");
            add("validate");
            add("changelogsync");
            add("listlocks");
            add("releaselocks");
            add("clearchecksums");
            add("help");
            add("version");
            add("data");
        }
    };

    /**
     * Intentionally empty; all the work happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    /**
     * Command keyword reported to the service registry; the prefix check in handleEvent also
     * accepts the shorter "lb".
     */
    @Override
    public String getCommand() {
        return "LIQUIBASE";
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        // Reports this class as the listener for the command.
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() {
        return "Liquibase change management commands";
    }

    @Override
    public String getExtensionName() {
        return NAME;
    }

    /**
     * Version text comes from the message bundle rather than from Liquibase itself.
     */
    @Override
    public String getExtensionVersion() {
        return Messages.getString("SQLclVersion.VERSION");
    }


    /**
     * General overview text, also used as the fallback whenever no more specific help applies.
     */
    @Override
    public String getHelp() {
        return Messages.getString("LB_HELP_OVERVIEW");
    }


    /**
     * Runs in three stages: parse the arguments, check the connection, then dispatch on the parsed
     * command. Once it has claimed the statement it returns true on every path, including errors,
     * so failures are reported as text rather than passed on.
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // The check is a plain prefix match on the lowered, trimmed text. For any other statement
        // it returns false and writes nothing.
        if (!cmd.getLoweredTrimmedSQL().startsWith("lb") && !cmd.getLoweredTrimmedSQL().startsWith("liquibase"))
            return false;
        else {
            ctx.write("\n");
        }
        // Parsing runs before the connection check, so argument errors and unknown commands are
        // reported even when no session is open.
        try {
            processArgs(cmd.getSql(), ctx);
        } catch (Exception e) {
            // At this point the debug flag holds only the options parsed before the failure,
            // because processArgs resets the configuration first and stops at the first bad token.
            if (e instanceof ProcessFailedException) {
                Exception e1 = ((ProcessFailedException) e).getOriginalException();
                // In debug mode both the failure location (the wrapper's message) and the
                // underlying message are shown; otherwise only the underlying message is shown.
                if (LiquibaseActions.getBoolenParameter("debug"))
                    ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR2"),
                            "Location \n" + e.getMessage(),
                            "Message \n" + e1.getMessage()));
                else {
                    ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e1.getMessage()));
                }
            } else if (e instanceof DoNothingException) {
                // A DoNothingException produces the overview help with no error line.
                ctx.write(getHelp());
            } else {
                // Any other exception gets the error line followed by the overview help.
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
                ctx.write(getHelp());
            }
            return true;
        }
        try {//haven't connected yet
            // isValid takes a timeout in seconds, so a dead connection is detected within 10
            // seconds. A null connection short-circuits before the call.
            if (conn == null || !conn.isValid(10)) {
                ctx.write(Messages.getString("LB_NO_CONNECTION"));
                return true;
            }
        } catch (SQLException e) {
            ctx.write(Messages.getString("LB_NO_CONNECTION"));
            return true;
        }
        try {
            // Marks the run as coming from the command line for the actions that read this flag. A
            // missing property is ignored because the command can still proceed.
            LiquibaseActions.setLbParameter("isSqlCl", "true");
        } catch (PropertyNotFoundException e) {
            //do nothing here
        }
        // The command and help values read here are the ones processArgs just stored in the shared
        // configuration.
        String _command = LiquibaseActions.getLbParameter("command");
        boolean _help = LiquibaseActions.getBoolenParameter("help");
        try {
            // Help takes priority over the command. For example, both "lb update help" and "lb
            // help update" end with command "update" and help true, so showHelp prints the update
            // help instead of running update.
            if (_help) {
                showHelp(conn);
            } else if (_command.equalsIgnoreCase("genobject")) {
                // genobject picks its generator from -type: ords and apex have their own routines,
                // and any other value goes to the database object generator.
                if (LiquibaseActions.getLbParameter("type").equalsIgnoreCase("ords"))
                    LiquibaseActions.genOrdsObjectChangelogWork(conn);
                else if (LiquibaseActions.getLbParameter("type").equalsIgnoreCase("apex"))
                    LiquibaseActions.genApexObjectChangelogsWork(conn);
                else
                    LiquibaseActions.genDbObjectChangelogWork(conn);
            } else if (_command.equalsIgnoreCase("genschema"))
                LiquibaseActions.genDbSchemaWork(conn);
            else if (_command.equalsIgnoreCase("gencontrolfile"))
                LiquibaseActions.genControlFileWork(conn);
            else if (_command.equalsIgnoreCase("update"))
                LiquibaseActions.doUpdateWork(conn, null);
            else if (_command.equalsIgnoreCase("updatesql"))
                LiquibaseActions.doUpdateWork(conn, new StringWriter());
            else if (_command.equalsIgnoreCase("rollback"))
                LiquibaseActions.doRollbackWork(conn, null);
            else if (_command.equalsIgnoreCase("rollbacksql"))
                LiquibaseActions.doRollbackWork(conn, new StringWriter());
            else if (_command.equalsIgnoreCase("diff"))
                LiquibaseActions.genDiffWork(conn);
            else if (_command.equalsIgnoreCase("dbdoc"))
                LiquibaseActions.genDbDocWork(conn);
            else if (_command.equalsIgnoreCase("status"))
                LiquibaseActions.lbStatusWork(conn);
            else if (_command.equalsIgnoreCase("validate"))
                LiquibaseActions.lbValidateWork(conn);
            else if (_command.equalsIgnoreCase("changelogsync"))
                LiquibaseActions.lbChangeLogSyncWork(conn);
            else if (_command.equalsIgnoreCase("listlocks"))
                LiquibaseActions.lbListLocksWork(conn);
            else if (_command.equalsIgnoreCase("releaselocks"))
                LiquibaseActions.lbReleaseLocksWork(conn);
            else if (_command.equalsIgnoreCase("clearchecksums"))
                LiquibaseActions.lbClearCheckSumsWork(conn);
            else if (_command.equalsIgnoreCase("data"))
                LiquibaseActions.genTableDataWork(conn);
            else if (_command.equalsIgnoreCase("version"))
                ctx.write(LiquibaseActions.getLbVersion());
            else
                ctx.write(getHelp());
            //tidy up after ourselves
            LiquibaseConfiguration.getInstance().getConfiguration(SqlclConfig.class).resetAllParms();
        } catch (Exception e) {
            // The exception is first passed to LbExceptionHandler and then summarised for the
            // user. The reset call above is skipped on this path, but the next processArgs call
            // resets the configuration anyway.
            LbExceptionHandler.handleError(e, Messages.getString("LB_GENERIC_ERROR2"), false);
            // For a wrapped failure the original exception's message is shown. For a
            // DatabaseException, its cause's message is written as well, because the cause usually
            // carries the database's own error text.
            if (e instanceof ProcessFailedException) {
                Exception e1 = ((ProcessFailedException) e).getOriginalException();
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e1.getMessage()));
                if (e1 instanceof DatabaseException && e1.getCause() != null) {
                    ctx.write(e1.getCause().getMessage());
                }
            } else
                ctx.write(MessageFormat.format(Messages.getString("LB_GENERIC_ERROR"), e.getMessage()));
        }
        return true;
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    /**
     * Guards option values. A null value, or a value that begins with "-", is rejected, so
     * "-changelog -debug" fails instead of storing "-debug" as the changelog name.
     */
    private String checkArg(String parm) throws ProcessFailedException {
        if (parm == null || parm.startsWith("-"))
            throw new ProcessFailedException(new InvalidParameterException("Bad Arguemnt value " + parm), "checkArg");
        return parm;
    }

    /**
     * Dumps every stored parameter to standard output; it is called only when -debug was given,
     * and the ctx argument is not used.
     */
    private void printArgs(ScriptRunnerContext ctx) {
        System.out.println(Collections.singletonList(LiquibaseActions.getAllLbParameters()));
    }

    /**
     * Fills the shared configuration from the command text. Most options store a named parameter,
     * APEX options append flag and value pairs in order, and some options such as -debug, -split
     * and -dir do both. It throws ProcessFailedException on the first unknown or malformed token.
     */
    private void processArgs(String cmd, ScriptRunnerContext ctx) throws ProcessFailedException {


        // Binds the current script context to the shared configuration; showHelp later reads the
        // context back from here, so this call must come first.
        SqlclConfig cfg = LiquibaseConfiguration.getInstance().getConfiguration(SqlclConfig.class).setContext(ctx);
        //clean up from previous running
        cfg.resetAllParms();
        List<String> rawArgs = ArgumentTokenizer.tokenize(cmd, false);
        String[] _args = rawArgs.toArray(new String[0]);
        // Index 0 is the lb or liquibase keyword itself, so scanning starts at 1. The loop also
        // advances i inside option branches to consume each option's value.
        for (int i = 1; i < _args.length; i++) {
            try {
                // Any token without a leading dash must be a known command. If several are given,
                // the last one wins, except "help", which sets the help flag and becomes the
                // command only when it is the first word.
                if (!_args[i].startsWith("-")) {//this needs to be one of the top level commands
                    if (!commands.contains(_args[i].toLowerCase()))
                        throw new ProcessFailedException(new InvalidParameterException("ERROR: Unknown command supplied please check your arguments. - " + _args[i]), "processArgs");
                    //we can handle the help as it will then ignore the rest of the parms on the command line
                    if (_args[i].equalsIgnoreCase("help")) {
                        cfg.setLbParameter("help", "true");
                        if (i == 1)//generate help only
                            cfg.setLbParameter("command", "help");
                    } else
                        cfg.setLbParameter("command", _args[i].toLowerCase());
                } else {
                    // Flags such as -emit_schema, -silent and -noreport take no value and store a
                    // fixed "true" or "false". The others consume the next token through checkArg.
                    if (_args[i].equalsIgnoreCase("-changelog"))
                        cfg.setLbParameter("changelog", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-filter"))
                        cfg.setLbParameter("filter", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-object"))
                        cfg.setLbParameter("object", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-type"))
                        cfg.setLbParameter("type", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-name"))
                        cfg.setLbParameter("name", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-emit_schema"))
                        cfg.setLbParameter("emit_schema", "true");
                    else if (_args[i].equalsIgnoreCase("-label"))
                        cfg.setLbParameter("label", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-context"))
                        cfg.setLbParameter("context", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-count"))
                        cfg.setLbParameter("count", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-date"))
                        cfg.setLbParameter("date", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-url"))
                        cfg.setLbParameter("url", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-user"))
                        cfg.setLbParameter("user", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-password"))
                        cfg.setLbParameter("password", checkArg(_args[++i]));
                    else if (_args[i].equalsIgnoreCase("-silent"))
                        cfg.setLbParameter("silent", "true");
                    else if (_args[i].equalsIgnoreCase("-noreport"))
                        cfg.setLbParameter("report", "false");
                    else if (_args[i].equalsIgnoreCase("-debug")) {
                        // -debug turns on debug output here and is also forwarded to the APEX
                        // argument list.
                        cfg.setLbParameter("debug", "true");
                        cfg.addApexParameter("-debug");
                    } else if (_args[i].equalsIgnoreCase("-noenable"))
                        cfg.setLbParameter("enable", "false");
                    else if (_args[i].equalsIgnoreCase("-noprivs"))
                        cfg.setLbParameter("privs", "false");
                    else if (_args[i].equalsIgnoreCase("-synonyms"))
                        cfg.setLbParameter("synonyms", "true");
                    else if (_args[i].equalsIgnoreCase("-grants"))
                        cfg.setLbParameter("grants", "true");
                    else if (_args[i].equalsIgnoreCase("-log"))
                        cfg.setLbParameter("log", "true");
                    else if (_args[i].equalsIgnoreCase("-fail"))
                        cfg.setLbParameter("fail", "true");
                    else if (_args[i].equalsIgnoreCase("-replace"))
                        cfg.setLbParameter("replace", "true");
                    else if (_args[i].equalsIgnoreCase("-runonchange"))
                        cfg.setLbParameter("runonchange", "true");
                    else if (_args[i].equalsIgnoreCase("-runalways"))
                        cfg.setLbParameter("runalways", "true");
                    //APEX stuff required here
                    else if (_args[i].equalsIgnoreCase("-h")) {
                        // From this branch on, options are only appended to the APEX argument list
                        // as flag and value pairs, in the order they appear on the command line.
                        cfg.addApexParameter("-h");
                    } else if (_args[i].equalsIgnoreCase("-db")) {
                        cfg.addApexParameter("-db");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-user")) {
                        cfg.addApexParameter("-user");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-password")) {
                        cfg.addApexParameter("-password");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-workspaceid")) {
                        cfg.addApexParameter("-workspaceid");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-applicationid")) {
                        cfg.addApexParameter("-applicationid");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-skipExportDate")) {
                        cfg.addApexParameter("-skipExportDate");
                    } else if (_args[i].equalsIgnoreCase("-expPubReports")) {
                        cfg.addApexParameter("-expPubReports");
                    } else if (_args[i].equalsIgnoreCase("-expSavedReports")) {
                        cfg.addApexParameter("-expSavedReports");
                    } else if (_args[i].equalsIgnoreCase("-expIRNotif")) {
                        cfg.addApexParameter("-expIRNotif");
                    } else if (_args[i].equalsIgnoreCase("-expTranslations")) {
                        cfg.addApexParameter("-expTranslations");
                    } else if (_args[i].equalsIgnoreCase("-instance")) {
                        cfg.addApexParameter("-instance");
                    } else if (_args[i].equalsIgnoreCase("-expWorkspace")) {
                        cfg.addApexParameter("-expWorkspace");
                    } else if (_args[i].equalsIgnoreCase("-expMinimal")) {
                        cfg.addApexParameter("-expMinimal");
                    } else if (_args[i].equalsIgnoreCase("-expFiles")) {
                        cfg.addApexParameter("-expFiles");
                    } else if (_args[i].equalsIgnoreCase("-expFeedback")) {

                        cfg.addApexParameter("-expFeedback");

                    } else if (_args[i].equalsIgnoreCase("-expTeamdevdata")) {

                        cfg.addApexParameter("-expTeamdevdata");

                    } else if (_args[i].equalsIgnoreCase("-deploymentSystem")) {

                        cfg.addApexParameter("-deploymentSystem");
                        cfg.addApexParameter(checkArg(_args[++i]));

                    } else if (_args[i].equalsIgnoreCase("-expFeedbackSince")) {
                        // The value must parse with the yyyyMMdd pattern. Only the original text
                        // is forwarded, never a reformatted date.
                        SimpleDateFormat dtFmt = new SimpleDateFormat("yyyyMMdd");
                        String mydate = "";
                        try {

                            mydate = checkArg(_args[++i]);

                            dtFmt.parse(mydate);
                            cfg.addApexParameter("-expFeedbackSince");
                            cfg.addApexParameter(mydate);
                        } catch (ParseException e) {
                            // A ParseException is rewrapped so the message names the bad value; a
                            // missing value instead fails inside checkArg or on the array index.
                            throw new ProcessFailedException(new InvalidParameterException("Bad expFeedbackSince " + mydate), "process_args");
                        }
                    } else if (_args[i].equalsIgnoreCase("-expOriginalIds")) {
                        cfg.addApexParameter("-expOriginalIds");
                    } else if (_args[i].equalsIgnoreCase("-split")) {
                        // -split is recorded both as a named parameter and as an APEX argument.
                        cfg.setLbParameter("split", "true");
                        cfg.addApexParameter("-split");
                    } else if (_args[i].equalsIgnoreCase("-expNoSubscriptions")) {
                        cfg.addApexParameter("-expNoSubscriptions");
                    } else if (_args[i].equalsIgnoreCase("-expComments")) {
                        cfg.addApexParameter("-expComments");
                    } else if (_args[i].equalsIgnoreCase("-expSupportingObjects")) {
                        String _expSupportingObjects = checkArg(_args[++i]);
                        if (!Arrays.asList("Y", "I", "N").contains(_expSupportingObjects))
                            throw new ProcessFailedException(new InvalidParameterException("Bad expSupportingObjects " + _expSupportingObjects), "process_args");
                        cfg.addApexParameter("-expSupportingObjects");
                        cfg.addApexParameter(_expSupportingObjects);

                    } else if (_args[i].equalsIgnoreCase("-expACLAssignments")) {
                        cfg.addApexParameter("-expACLAssignments");
                    } else if (_args[i].equalsIgnoreCase("-expLocked")) {
                        cfg.addApexParameter("-expLocked");
                    } else if (_args[i].equalsIgnoreCase("-nochecksum")) {
                        cfg.addApexParameter("-nochecksum");
                    } else if (_args[i].equalsIgnoreCase("-dir")) {
                        // The explicit end-of-input check gives a clear "Bad -dir" message instead
                        // of an index error. checkArg runs before the named parameter is stored,
                        // so a rejected value is never saved.
                        if (i == _args.length - 1)
                            throw new ProcessFailedException(new InvalidParameterException("Bad -dir "), "process_args");
                        String dir = _args[++i];
                        cfg.addApexParameter("-dir");
                        cfg.addApexParameter(checkArg(dir));
                        cfg.setLbParameter("dir", dir);

                    } else if (_args[i].equalsIgnoreCase("-list")) {
                        cfg.addApexParameter("-list");
                    } else if (_args[i].equalsIgnoreCase("-changesSince")) {
                        // -changesSince and -changesBy use the same end-of-input guard as -dir.
                        if (i == _args.length - 1)
                            throw new ProcessFailedException(new InvalidParameterException("Bad -changesSince "), "process_args");
                        cfg.addApexParameter("-changesSince");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-changesBy")) {
                        if (i == _args.length - 1)
                            throw new ProcessFailedException(new InvalidParameterException("Bad -changesBy "), "process_args");
                        cfg.addApexParameter("-changesBy");
                        cfg.addApexParameter(checkArg(_args[++i]));
                    } else if (_args[i].equalsIgnoreCase("-expComponents")) {
                        //we gather up all the components to send to the application
                        StringBuilder _components = null;
                        // -expComponents swallows every remaining token, so it must be the last
                        // option; any flags after it become components. For tokens "a" and "b" the
                        // value is "null#a#b", and with no tokens the value passed is null.
                        while (++i < _args.length) {
                            _components = (_components == null ? new StringBuilder("null") : _components).append("#").append(_args[i]);
                        }
                        cfg.addApexParameter("-expComponents");
                        cfg.addApexParameter(_components == null ? null : _components.toString());
                    } else
                        throw new ProcessFailedException(new InvalidParameterException("ERROR: Unknown parameter or bad value supplied " + _args[i]), "process_args");
                }
            } catch (Exception e) {
                // Any other exception, such as an index error when an option is the last token, is
                // wrapped so the caller only has to handle ProcessFailedException.
                LbExceptionHandler.handleError(e, "processArgs", false);
                if (e instanceof ProcessFailedException)
                    throw (ProcessFailedException) e;
                else
                    throw new ProcessFailedException(e, "process_args");
            }
        }
        // With exactly two tokens (the keyword plus one word), only commands that need no options
        // may run. For example, "lb genschema" is allowed but "lb update" fails here.
        String _command = LiquibaseActions.getLbParameter("command");
        if (_args.length == 2 && !(_command.equalsIgnoreCase("genschema") ||
                _command.equalsIgnoreCase("version") ||
                _command.equalsIgnoreCase("data") ||
                _command.equalsIgnoreCase("gencontrolfile") ||
                _command.equalsIgnoreCase("help"))
        ) {
            throw new ProcessFailedException(new InvalidParameterException("ERROR: Invalid number or parameters supplied unable to do anything. "), "processArgs");
        }
        // The debug flag is read after the whole line is parsed, so -debug anywhere on the line
        // enables the dump.
        if (LiquibaseActions.getBoolenParameter("debug"))
            printArgs(ctx);
    }

    /**
     * Prints help for the parsed command; it writes to the context stored by processArgs rather
     * than taking one as a parameter. An unrecognised command falls back to the overview.
     */
    private void showHelp(Connection conn) {
        ScriptRunnerContext ctx = LiquibaseConfiguration.getInstance().getConfiguration(SqlclConfig.class).getContext();
        String _command = LiquibaseActions.getLbParameter("command");
        String _type = LiquibaseActions.getLbParameter("type");

        // For genobject the -type value picks the help. APEX and ORDS have their own text, any
        // other non-empty type gets the database object help, and no type prints all three through
        // showObjectHelp.
        if (_command.equalsIgnoreCase("genobject")) {
            if (_type.equalsIgnoreCase("APEX"))
                ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
            else if (_type.equalsIgnoreCase("ORDS"))
                ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
            else if (!_type.equalsIgnoreCase(""))//some other type given, show the database object help
            {
                ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
                ctx.write(Messages.getString("LB_OBJECT_TYPES"));
            } else
                showObjectHelp(ctx, conn);
        } else if (_command.equalsIgnoreCase("genschema"))
            ctx.write(Messages.getString("LB_HELP_GENSCHEMA"));
        else if (_command.equalsIgnoreCase("gencontrolfile"))
            ctx.write(Messages.getString("LB_HELP_GENCONTROLFILE"));
        else if (_command.equalsIgnoreCase("update"))
            ctx.write(Messages.getString("LB_HELP_UPDATE"));
        else if (_command.equalsIgnoreCase("updatesql"))
            ctx.write(Messages.getString("LB_HELP_UPDATESQL"));
        else if (_command.equalsIgnoreCase("rollback"))
            ctx.write(Messages.getString("LB_HELP_ROLLBACK"));
        else if (_command.equalsIgnoreCase("rollbacksql"))
            ctx.write(Messages.getString("LB_HELP_ROLLBACKSQL"));
        else if (_command.equalsIgnoreCase("diff"))
            ctx.write(Messages.getString("LB_HELP_DIFF"));
        else if (_command.equalsIgnoreCase("dbdoc"))
            ctx.write(Messages.getString("LB_HELP_DBDOC"));
        else if (_command.equalsIgnoreCase("status"))
            ctx.write(Messages.getString("LB_HELP_STATUS"));
        else if (_command.equalsIgnoreCase("version"))
            ctx.write(Messages.getString("LB_HELP_VERSION"));
        else if (_command.equalsIgnoreCase("validate"))
            ctx.write(Messages.getString("LB_HELP_VALIDATE"));
        else if (_command.equalsIgnoreCase("changelogsync"))
            ctx.write(Messages.getString("LB_HELP_CHANGELOGSYNC"));
        else if (_command.equalsIgnoreCase("listlocks"))
            ctx.write(Messages.getString("LB_HELP_LISTLOCKS"));
        else if (_command.equalsIgnoreCase("releaselocks"))
            ctx.write(Messages.getString("LB_HELP_RELEASELOCKS"));
        else if (_command.equalsIgnoreCase("clearchecksums"))
            ctx.write(Messages.getString("LB_HELP_CLEARCHECKSUMS"));
        else if (_command.equalsIgnoreCase("data"))
            ctx.write(Messages.getString("LB_HELP_DATA"));
        else
            ctx.write(getHelp());
    }

    /**
     * Prints the database, ORDS and APEX genobject help in sequence, then the APEX export usage
     * that matches the APEX version found on the connection.
     */
    private void showObjectHelp(ScriptRunnerContext ctx, Connection conn) {
        ctx.write(Messages.getString("LB_HELP_GENOBJECT"));
        ctx.write(Messages.getString("LB_OBJECT_TYPES"));
        ctx.write("==================================================================\n\n");
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_ORDS"));
        ctx.write("==================================================================\n\n");
        ctx.write(Messages.getString("LB_HELP_GENOBJECT_APEX"));
        try {
            // SchemaGenerator decides between the newer and older APEX export usage text. If APEX
            // is not installed, the exception is swallowed and the usage section is simply left
            // out.
            if (SchemaGenerator.newApexVersion(conn))
                APEXExport.usage(ctx.getOutputStream());
            else
                APEXExportV1.usage(ctx.getOutputStream());

        } catch (AppNotInstalledException e) {
            //do nothing
        }
    }
}
