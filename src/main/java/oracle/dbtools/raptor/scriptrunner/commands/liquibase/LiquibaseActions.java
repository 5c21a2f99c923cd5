/*
 * Runs Liquibase jobs against a JDBC connection: update, rollback, diff, changelog, data and
 * documentation generation, status, validation, lock and checksum upkeep. Every option lives in
 * the shared SqlclConfig returned by LiquibaseConfiguration. Each public instance method stores
 * its arguments as named parameters, sets isSqlCl to false and calls the matching static ...Work
 * method, which reads them back through getLbParameter, so the parameters must be set before that
 * call. Most Work methods get their Liquibase object from getLiquibase, which resolves the
 * changelog path and resets the error list. With isSqlCl true, output goes to the
 * ScriptRunnerContext and null is returned; otherwise the text or map is returned.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import liquibase.CatalogAndSchema;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.RuntimeEnvironment;
import liquibase.Scope;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeLogIterator;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilter;
import liquibase.changelog.filter.ContextChangeSetFilter;
import liquibase.changelog.filter.DbmsChangeSetFilter;
import liquibase.changelog.filter.IgnoreChangeSetFilter;
import liquibase.changelog.filter.LabelChangeSetFilter;
import liquibase.changelog.filter.ShouldRunChangeSetFilter;
import liquibase.changelog.visitor.OracleSkippedChangeVisitor;
import liquibase.configuration.HubConfiguration;
import liquibase.configuration.LiquibaseConfiguration;
import liquibase.configuration.SqlclConfig;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.DatabaseFactory;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.DatabaseException;
import liquibase.integration.commandline.Main;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.logging.LogService;
import liquibase.logging.core.JavaLogService;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.structure.core.Data;
import liquibase.util.LiquibaseUtil;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.exceptions.PropertyNotFoundException;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;
import oracle.dbtools.raptor.liquibase.logging.LogTableManager;
import oracle.dbtools.raptor.liquibase.utils.LbExceptionHandler;
import oracle.dbtools.raptor.liquibase.utils.LbFileUtils;
import oracle.dbtools.raptor.liquibase.utils.LbStringUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.apex.InvalidParameterException;
import oracle.dbtools.util.Service;

/**
 * Static members hold the configuration helpers and the Work methods. The instance methods are the
 * entry points, but they keep no fields, so all state stays in SqlclConfig.
 */
public class LiquibaseActions  {
  
  /**
   * Passes through the APEX parameter list kept in the shared configuration.
   */
  public static ArrayList<String> getAllApexParameters() {
    return getConfig().getApexParms();   
  }
  
  /**
   * getLiquibase clears this list at the start of each job it builds, so the ERROR SUMMARY blocks
   * in the Work methods count errors gathered since then.
   */
  public static List<String> getAllErrors() {
    return getConfig().getAllErrors();
  }

  /**
   * The whole parameter map goes straight to SchemaGenerator calls, so values such as name and
   * filename must be stored with setLbParameter before those calls.
   */
  public static HashMap<String, String> getAllLbParameters() {
    return getConfig().getLbParms();
  }  

  /**
   * Boolean.parseBoolean gives true only for the text true in any letter case, so a parameter that
   * is null, empty or anything else reads as false.
   */
  public static boolean getBoolenParameter(String name) {
    return Boolean.parseBoolean(getLbParameter(name));
  }

  /**
   * Every static accessor in this class goes through this lookup, so they all read and write the
   * same SqlclConfig that LiquibaseConfiguration returns.
   */
  public static SqlclConfig getConfig() {
    return LiquibaseConfiguration.getInstance().getConfiguration(SqlclConfig.class);
  }
  
  /**
   * The context supplies prependCD for resolving paths against the current directory, and it is
   * the output sink used when isSqlCl is true.
   */
  public static ScriptRunnerContext getContext() {
    return getConfig().getContext();
  }
  

  public static String getLbParameter(String name) {
    return getConfig().getLbParameter(name);
  }

  /**
   * Builds a short report that lists the Liquibase build version and then the extension version
   * from the message bundle, framed by newlines.
   */
  public static String getLbVersion() throws ProcessFailedException {
    StringBuilder sb = new StringBuilder();
    sb.append("\nLiquibase version:   " + LiquibaseUtil.getBuildVersion());
    sb.append("\nExtension Version:   " + Messages.getString("SQLclVersion.VERSION"));
    sb.append("\n\n");
    return sb.toString();
  }

  /**
   * Resolves the changelog path and builds a Liquibase object whose resource accessor searches the
   * path's file-system root and its parent directory, so only the bare file name is passed as the
   * changelog. For example, /a/b/main.xml gives the search roots / and /a/b and the name main.xml.
   * After construction it clears the error list, prepares the log table and sets the hub mode to
   * off. Any failure is reported and rethrown as ProcessFailedException.
   */
  public static Liquibase getLiquibase(DatabaseConnection conn, String changelog, String cwd)
      throws ProcessFailedException {
    try {

      ArrayList<File> list = new ArrayList<File>();
                  
      // Auto-commit is turned off on the wrapped connection before Liquibase gets it, so the
      // driver does not commit each statement on its own.
      conn.setAutoCommit(false);
      
      // A null changelog becomes the empty string, which falls to the last branch below.
      // genDiffWork and genTableDataWork pass null because they do not run a changelog.
      if(changelog!=null) {
        changelog = LbStringUtils.trim(changelog);
      }else {
        changelog ="";
      } 
      
      Path filePath ;
      // A leading "../" is stripped once and the file is resolved against the parent of the
      // current directory. For example, with the current directory at /a/b, "../x.xml" becomes
      // /a/x.xml and "../c/x.xml" becomes /a/c/x.xml. Only one level is handled this way, so
      // "../../x.xml" keeps its remaining "../".
      if (changelog.startsWith("../")) {
        changelog = changelog.replaceFirst("../", "");
        filePath = Paths.get(Paths.get(getContext().prependCD("")).normalize().getParent() + File.separator + changelog);
      }else if(Paths.get(changelog).isAbsolute()) {
          filePath = Paths.get(changelog).normalize();
      } else {
          filePath = Paths.get(getContext().prependCD(changelog)).normalize();
      }

      // A path without a root falls back to the working directory "." as the single search
      // location.
      if (filePath != null && filePath.getRoot() != null) {
        list.add(filePath.getRoot().toFile());
        if (filePath.getParent() != null) {
          list.add(filePath.getParent().toFile());
        }        
      }else {
        list.add(Paths.get(".").toFile());
      }
    
      // Because the parent directory was added above, a relative name such as sub/x.xml is found
      // there and handed to Liquibase as x.xml.
      String fileName  = filePath.getFileName().toString();

      // FileSystemResourceAccessor takes an array, so the list is copied into an array of matching
      // size.
      File[] mypaths = new File[list.size()];
      list.toArray(mypaths);

      // The history service kept for an earlier job's database on this connection would write
      // through that database's executor, so a SQL-only job after a read-only one must not get it.
      ChangeLogHistoryServiceFactory.getInstance().resetAll();
      Liquibase liquibase = new Liquibase(fileName, new FileSystemResourceAccessor(mypaths), conn);
      Database database = liquibase.getDatabase();
      // The reset comes for each job, so error counts reported later do not carry errors left by
      // an earlier job in the shared configuration.
      resetErrors();
      LogTableManager.createUpdateLogTable(database);            
      LiquibaseConfiguration.getInstance().getConfiguration(HubConfiguration.class).setValue("mode","off");
      
      return liquibase;
    } catch (Exception e) {
      // Index 1 of the exception's own stack trace names the frame below the one that threw, and
      // that name is handed to the handler; false is passed as given.
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      // An exception that is already a ProcessFailedException is rethrown as is, so it is never
      // wrapped twice.
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        // Index 0 of the current thread's trace is getStackTrace itself, so index 1 names the
        // method running this line. The Work methods below handle their errors in this same way.
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }
 
  public static void resetErrors() {
    getConfig().resetErrorList();
  }

  public static void setContext(ScriptRunnerContext ctx) {
    getConfig().setContext(ctx);
  }

  public static void setLbParameter(String name, String value) throws  PropertyNotFoundException {
    getConfig().setLbParameter(name, value);
  }
  
  /**
   * Links Liquibase's log service to the liquibase logger and that logger to the root logger, then
   * sets levels. The liquibase logger and every root handler take the requested level, but the
   * root logger never goes below INFO. For example, FINE leaves the root at INFO while the
   * liquibase logger and handlers pass FINE, and SEVERE sets all three to SEVERE. The cast
   * requires the current scope's log service to be a JavaLogService.
   */
  public static void setLogLevel(Level level) {

    Logger rootLogger = Logger.getLogger("");
    Logger liquibaseLogger = Logger.getLogger("liquibase");
    
    liquibaseLogger.setParent(rootLogger);
    
    JavaLogService logService = (JavaLogService) Scope.getCurrentScope().get(Scope.Attr.logService, LogService.class);
    logService.setParent(liquibaseLogger);

    if (level.intValue() < Level.INFO.intValue()) {
      rootLogger.setLevel(Level.INFO);
    } else {
      rootLogger.setLevel(level);
    }
    liquibaseLogger.setLevel(level);

    for (Handler handler : rootLogger.getHandlers()) {
      handler.setLevel(level);
      // Each root handler gets a new SecureLogFilter built around the log service's filter,
      // replacing whatever filter it had before.
      handler.setFilter(new Main.SecureLogFilter(logService.getFilter()));
    }

  }

  // -------------------------------------------------------------------
  // These methods perform core business functions
  // -------------------------------------------------------------------

  protected static String doRollbackWork(Connection conn, StringWriter writer) throws ProcessFailedException {
    
    // Rolls back either the last count changesets or those applied after a date, taking both from
    // parameters and filtering by the context and label parameters. With a writer, the writer
    // overloads of rollback are used and the writer's text leads the output.
    StringBuilder sb = new StringBuilder();
  
    // isSqlCl is read once at the start and decides at the end between writing to the context and
    // returning the text.
    boolean isSqlCl = getBoolenParameter("isSqlCl");
    Liquibase liquibase;
    // validate_action_table runs before the try block, so anything it throws reaches the caller
    // without ProcessFailedException wrapping.
    validate_action_table(conn);

    try {
      liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"),
          getContext().prependCD(""));

      Database database = liquibase.getDatabase();

      // Dates must be month/day/four-digit-year with slashes. SimpleDateFormat is lenient by
      // default, so out-of-range parts roll over instead of failing.
      SimpleDateFormat dtFmt = new SimpleDateFormat("MM/dd/yyyy");

      String mydate = getLbParameter("date");
      int count = 0;
      Date date = null;
     
      // A null or non-numeric count, as the date-based wrappers set it, becomes 0, which means no
      // count was given.
      try {
        count = Integer.valueOf(getLbParameter("count"));
      } catch (Exception e) {
        count = 0;
      }

      // parse throws on both null and unparsable text, so a missing date, as the count-based
      // wrappers set it, ends here as null.
      try {
        date = dtFmt.parse(mydate);
      } catch (Exception e) {
        date = null;
      }

      // Exactly one selector is accepted: count 5 with no date rolls back by count, a date with
      // count 0 rolls back by date, and neither or both are rejected.
      if (date == null && count == 0) {
        throw new ProcessFailedException(new InvalidParameterException("ERROR: count or date must be supplied"),
            Thread.currentThread().getStackTrace()[1].getMethodName());
      }

      if (date != null && count > 0) {
        throw new ProcessFailedException(
            new InvalidParameterException("ERROR: either count or date must be supplied not both "),
            Thread.currentThread().getStackTrace()[1].getMethodName());
      }

      // A negative count passes both checks above but matches neither branch, so with no date it
      // ends at the final error.
      if (count > 0) {
        if (writer == null) {
          liquibase.rollback(count, new Contexts(getLbParameter("context")),
              new LabelExpression(getLbParameter("label")));
        } else {
          liquibase.rollback(count, new Contexts(getLbParameter("context")),
              new LabelExpression(getLbParameter("label")), writer);
        }
      } else if (date != null) {
        if (writer == null) {
          liquibase.rollback(date, new Contexts(getLbParameter("context")),
              new LabelExpression(getLbParameter("label")));
        } else {
          liquibase.rollback(date, new Contexts(getLbParameter("context")),
              new LabelExpression(getLbParameter("label")), writer);
        }
      } else {
        throw new ProcessFailedException(
            new InvalidParameterException("ERROR: Don't know how to apply rollback "),
              Thread.currentThread().getStackTrace()[1].getMethodName());
      }
         

      // StringBuilder.append(Object) uses the writer's toString, which for a StringWriter is all
      // the text written to it.
      if (writer != null) {
        sb.append(writer);
      }
      
      // The summary is added only when the database is the OracleDatabaseV2 extension type, with
      // errors listed one per line after the count.
      if (database instanceof OracleDatabaseV2) {
        sb.append("######## ERROR SUMMARY ##################\n");
        sb.append("Errors encountered:" + getAllErrors().size() + "\n\n");

        for (String error : getAllErrors()) {
          sb.append(error + "\n");
        }
      }
  
      // With log true and at least one error, the summary also goes to a file in the current
      // directory named from the changelog, -ERRORS- and the current epoch milliseconds, such as
      // main.xml-ERRORS-<millis>.log.
      if ((getBoolenParameter("log") && getAllErrors().size() > 0)) {
        String fileName = getLbParameter("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
        Writer fileWriter = new FileWriter(getContext().prependCD("") + fileName);
        fileWriter.write("######## ERROR SUMMARY ##################\n");
        fileWriter.write("Errors encountered:" + getAllErrors().size() + "\n\n");

        for (String error : getAllErrors()) {
          fileWriter.write(error + "\n");
        }
        fileWriter.close();
      }
      
      // In script-runner mode the text is written to the context and null is returned; otherwise
      // the caller gets the text.
      if (isSqlCl) {
        getContext().write(sb.toString());
        return null;
      }else {
        return sb.toString();
      }
      
    }catch (Exception e) {      
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }

  }

  protected static String doUpdateWork(Connection conn, StringWriter writer) throws ProcessFailedException {
    
    // Applies the changelog's pending changesets with label filtering. Contexts are passed empty
    // in every call here, unlike rollback, which reads the context parameter. With a writer, the
    // update goes through the writer overload and that text leads the output.
    Liquibase liquibase;
    boolean isSqlCl = getBoolenParameter("isSqlCl");
    StringBuilder sb = new StringBuilder();
    validate_action_table(conn);

    try {
      
      liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"), getContext().prependCD(""));
      Database database = liquibase.getDatabase();

      // When log is true, a stream to <changelog>-<millis>.log in the current directory is handed
      // to the configuration as its output buffer before any changeset runs.
      if (getBoolenParameter("log")) {
        String fileName = getLbParameter("changelog") + "-" + new Date().getTime() + ".log";
        FileOutputStream fw = new FileOutputStream(getContext().prependCD("") + fileName);
        BufferedOutputStream out = new BufferedOutputStream(fw);
        getConfig().setOutputBuffer(out);        
      }
      
      // Perform the work of updating the database              
      DatabaseChangeLog changeLog = liquibase.getDatabaseChangeLog();            
      // Before the real update, the changelog is walked once through the standard filters with
      // OracleSkippedChangeVisitor, using the same label and empty contexts as the update.
      ChangeLogIterator changeLogIterator = getStandardChangelogIterator(new Contexts(),
          new LabelExpression(getLbParameter("label")), changeLog, database);
      
      // The deployment id is generated first, so the visitor built next receives the fresh id held
      // by the history service for this database.
      ChangeLogHistoryServiceFactory.getInstance().getChangeLogService(database).generateDeploymentId();
      changeLogIterator.run(
          new OracleSkippedChangeVisitor(ChangeLogHistoryServiceFactory.getInstance()
              .getChangeLogService(database).getDeploymentId()),
          new RuntimeEnvironment(database, new Contexts(), new LabelExpression(getLbParameter("label"))));
      
      if (writer == null) {
        liquibase.update(new Contexts(), new LabelExpression(getLbParameter("label")));
      } else {
        liquibase.update(new Contexts(), new LabelExpression(getLbParameter("label")), writer);
      }

      

      if (writer != null) {
        sb.append(writer + "\n");
      }
    
      // Each error is framed by start and end markers, and the block closes with an END line,
      // unlike the plain list that rollback writes.
      if (database instanceof OracleDatabaseV2) {
        sb.append("######## ERROR SUMMARY ##################\n");
        sb.append("Errors encountered:" + getAllErrors().size() + "\n\n");

        for (String error : getAllErrors()) {
          sb.append("######## ERROR ##################\n");
          sb.append(error);
          sb.append("######## ERROR END ##################\n");
        }
        sb.append("######## END ERROR SUMMARY ##################\n");
      }

      // The error file is written whenever errors exist in script-runner mode, whatever the log
      // parameter says. It holds the whole output text, including any writer SQL.
      if (getAllErrors() != null && getAllErrors().size() > 0 && isSqlCl) { 
        String fileName = getLbParameter("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
        Writer fileWriter = new FileWriter(getContext().prependCD("") + fileName);
        fileWriter.write(sb.toString());
        fileWriter.close();
      }
      
      if (isSqlCl) {
        getContext().write(sb.toString());
        return null;
      }else {
        return sb.toString();
      }
    }catch (Exception e) {       
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }

  }

  protected static HashMap<String, String> genApexObjectChangelogsWork(Connection conn)
      throws ProcessFailedException {

    // Asks the schema generator for APEX changelogs as a map, passing the full parameter map and a
    // builder it may fill. Outside the script runner the map is returned; inside it
    // writeChangeLogMap sends the map to the context.
    SchemaGenerator gen = new SchemaGenerator(conn);

    boolean isSqlCl = getBoolenParameter("isSqlCl");
    StringBuilder sb = new StringBuilder();

    try {

      HashMap<String, String> logs = gen.getApexChangeLogs(getAllLbParameters(), sb);
      if (!isSqlCl) {
        return logs;
      } else {
        gen.writeChangeLogMap(logs, getContext());
      }
    } catch (Exception e) {           
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }

    // Reached only in script-runner mode, after the map was written.
    return null;
  }

  protected static String genControlFileWork(Connection conn) throws ProcessFailedException {

    // Produces the master changelog through the schema generator and, in script-runner mode,
    // writes it to a file name that is not yet taken.
    boolean isSqlCl = getBoolenParameter("isSqlCl");
    SchemaGenerator gen = new SchemaGenerator(conn);

    // The first free name is found by inserting a counter before the dot. With controller.xml and
    // controller1.xml present, it tries controller1.xml and then controller2.xml, and stops there.
    // The search runs in both modes.
    String fileName = "controller.xml";
    try {
      // The directory from FileUtils.getCWD is joined to the file name with a forward slash.
      String cwd = FileUtils.getCWD(getContext());
      Path path = Paths.get(cwd + "/" + fileName);

      String newFile = null;
      int i = 1;
      while (Files.exists(path)) {
        newFile = fileName.replace(".", i + ".");
        i++;
        path = Paths.get(cwd + "/" + newFile);
      }

      gen.getMasterLog();

      // Only script-runner mode writes the file, reporting the chosen path's file name through
      // LB_FILE_CREATED.
      if (isSqlCl) {
        gen.writeMasterLog(path);
        getContext()
            .write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), path.getFileName().toString()));
        return null;
      } else {
        return gen.getMasterLog();
        
      }
    }catch (Exception e) {
     
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
    

  }

  protected static String genDbDocWork(Connection conn) throws ProcessFailedException {
    
    try {
      // Generates Liquibase documentation into the dir parameter, filtered by the context and
      // label parameters, then reports the directory and, for OracleDatabaseV2, the error summary.
      Liquibase liquibase;
      boolean isSqlCl = getBoolenParameter("isSqlCl");

     liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"), getContext().prependCD(""));

      Database database = liquibase.getDatabase();
      String dir = getLbParameter("dir");

      // "." becomes the current directory, and "./docs" becomes the current directory followed by
      // /docs. Any other value, including an absolute path, is used as given. A null dir throws
      // inside the try and is wrapped.
      if (dir.equalsIgnoreCase(".")) {
        dir = FileUtils.getCWD(getContext());
      } else if (dir.startsWith(".")) {
        dir = FileUtils.getCWD(getContext()) + dir.substring(1);
      }

      // Perform the work
      liquibase.generateDocumentation(dir, new Contexts(getLbParameter("context")),
          new LabelExpression(getLbParameter("label")));

      StringBuffer sb = new StringBuffer();
      sb.append(MessageFormat.format(Messages.getString("LB_DBDOC_DONE"), dir));

      if (database instanceof OracleDatabaseV2) {
        sb.append("\n######## ERROR SUMMARY ##################\n");
        sb.append("Errors encountered:" + getAllErrors().size() + "\n\n");

        for (String error : getAllErrors()) {
          sb.append(error + "\n");
        }

      }

      if (isSqlCl) {
        getContext().write(sb.toString());
        return null;
      } else {
        return sb.toString();
      }
    }catch (Exception e) {      
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String genDbObjectChangelogWork(Connection conn) throws ProcessFailedException {

    // Builds a changelog for one database object named by the name and type parameters.
    boolean isSqlCl = getBoolenParameter("isSqlCl");
    String name;
    // A name holding a double quote goes to Service.handleMixedCase with true; any other name is
    // upper-cased, so emp becomes EMP. The name is read outside any try, so a null name fails with
    // a plain exception.
    if (getLbParameter("name").contains("\"")) {
      name = Service.handleMixedCase(getLbParameter("name"), true);
    } else {
      name = getLbParameter("name").toUpperCase();
    }

    SchemaGenerator gen = new SchemaGenerator(conn);
    
    // Outside the script runner the generator gets the parameter map as it stands, so the
    // case-adjusted name above is not stored for that path.
    if (!isSqlCl) {
      return gen.getChangeLog(getAllLbParameters());
    } else {

      // The file name is name_type.xml in lower case. If emp_table.xml exists, it tries
      // emp_table1.xml, emp_table2.xml and so on, checking each one through decodeIfFile and
      // prependCD.
      String fName = (name + "_" + getLbParameter("type") + ".xml").toLowerCase();
      String fileName = fName;

      int count = 1;
      File file = new File(getContext().prependCD(FileUtils.decodeIfFile(fileName)));

      while (file.exists()) {
        fileName = fName.replace(".xml", count++ + ".xml");
        file = new File(getContext().prependCD(FileUtils.decodeIfFile(fileName)));
      }
      
      try {
        // The adjusted name and the chosen file name are stored as parameters because
        // writeChangeLog receives them only through the map.
        setLbParameter("name", name);
        setLbParameter("filename", fileName);
        gen.writeChangeLog(getAllLbParameters());
        getContext().write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));
      }catch (Exception e) {      
        LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
        if (e instanceof ProcessFailedException) {
          throw (ProcessFailedException) e;
        } else {
          throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
      }      
    }

    return null;
  }

  protected static HashMap<String, String> genDbSchemaWork(Connection conn) throws ProcessFailedException {
    
    // Hands the whole export to the schema generator and returns its map; isSqlCl is not read
    // here.
    SchemaGenerator gen = new SchemaGenerator(conn);
    try {
      return gen.doSchemaExport();
    }catch (Exception e) {      
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
    

  }

  protected static HashMap<String, String> genDiffWork(Connection conn) throws ProcessFailedException {
    
    // The report parameter picks the output: a text report when true, changelog text otherwise. In
    // the script runner it goes to diffReport.txt or diffResult.txt through LbFileUtils.writeFile,
    // and the name that call returns is reported.
    boolean isSqlCl = getBoolenParameter("isSqlCl");

    Liquibase liquibase;
    StringBuilder sbLog = new StringBuilder();
    StringBuilder sbDiff = new StringBuilder();
    String difName = null;
    Connection c = null;

    try {

      // The target database is opened on a second connection, built from the url, user and
      // password parameters with the Oracle thin driver prefix. The given connection is the
      // source; the second one is closed when the diff ends.
      c = DriverManager.getConnection("jdbc:oracle:thin:@" + getLbParameter("url"),
                      getLbParameter("user"), getLbParameter("password"));

      // getLiquibase builds on the second connection with no changelog, so the Liquibase object's
      // own database is the target of the comparison.
      liquibase = getLiquibase(new JdbcConnection(c), null, null);
      Database database = liquibase.getDatabase();

      // DatabaseFactory picks the implementation for the given connection separately from the
      // Liquibase object, so errors from it are not tied to that object.
      Database source = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
      Database dest = liquibase.getDatabase();

      DiffResult diff = liquibase.diff(source, dest, CompareControl.STANDARD);

      if (getBoolenParameter("report")) {
        if (isSqlCl) {
          difName = LbFileUtils.writeFile(getContext(), "diffReport.txt", LbStringUtils.diffToString(diff));
          getContext().write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), difName));
        } else {
          sbDiff.append(LbStringUtils.diffToString(diff));
        }

      } else {

        if (isSqlCl) {
          difName = LbFileUtils.writeFile(getContext(), "diffResult.txt", LbStringUtils.diffToChangeLog(diff));
          getContext().write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), difName));
        } else {
          sbDiff.append(LbStringUtils.diffToChangeLog(diff));
        }
      }
      
      // The summary goes into the returned map under logoutput.log. The error file follows the
      // same naming as rollback, built from the changelog parameter.
      if (database instanceof OracleDatabaseV2) {
        List<String> errors = getAllErrors();
        
        sbLog.append("######## ERROR SUMMARY ##################\n");
        sbLog.append("Errors encountered:" + errors.size() + "\n\n");
  
        for (String error : errors) {
          sbLog.append(error + "\n");
        }
  
        if ((getBoolenParameter("log") && errors.size() > 0)) {
          String fileName = getLbParameter("changelog") + "-ERRORS-" + new Date().getTime() + ".log";
          Writer fileWriter = new FileWriter(getContext().prependCD("") + fileName);
          fileWriter.write("######## ERROR SUMMARY ##################\n");
          fileWriter.write("Errors encountered:" + errors.size() + "\n\n");
  
          for (String error : errors) {
            fileWriter.write(error + "\n");
          }
  
          fileWriter.close();
        }
      }
  
      // Outside the script runner difName stays null, so the diff text sits under the null key,
      // which HashMap accepts. In the script runner the written file's name maps to an empty
      // string, since sbDiff stays empty.
      HashMap<String, String> returnMap = new HashMap<String, String>();
      returnMap.put("logoutput.log", sbLog.toString());
      returnMap.put(difName, sbDiff.toString());
  
      return returnMap;
    }catch (Exception e) {      
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    } finally {
      // The second connection is closed on every path, and a failure while closing it is ignored.
      try {
        if (c != null) {
          c.close();
        }
      } catch (SQLException ignoreable) {
      }
    }
  }

  protected static String genOrdsObjectChangelogWork(Connection conn)
      throws ProcessFailedException, PropertyNotFoundException {

    // Builds the ORDS changelog through the schema generator: returned as text outside the script
    // runner, written to a new file inside it.
    boolean isSqlCl = getBoolenParameter("isSqlCl");
    SchemaGenerator gen = new SchemaGenerator(conn);

    
    String fileName = null;

    if (!isSqlCl) {
      return gen.getOrdsChangeLog(getAllLbParameters());
    } else {

      // A non-empty name gives ords-rest_<name> in lower case, so HR gives ords-rest_hr. An empty
      // or null name gives ords-rest_schema.
      if (getLbParameter("name") != null && !getLbParameter("name").equals("")) {
        fileName = ("ords-rest_" + getLbParameter("name")).toLowerCase();
      } else {
        fileName = "ords-rest_schema";
      }

      // The base name has no extension, so the first check adds .xml and each retry appends the
      // counter and then .xml: ords-rest_hr.xml, then ords-rest_hr1.xml, then ords-rest_hr2.xml.
      int count = 1;
      String baseName = fileName;

      File file = new File(getContext().prependCD(FileUtils.decodeIfFile(fileName + ".xml")));

      while (file.exists()) {
        fileName = (baseName + count++ + ".xml").toLowerCase();
        file = new File(getContext().prependCD(FileUtils.decodeIfFile(fileName)));
      }

      // Taking the name from the last File checked makes the stored name the final segment of the
      // path that was tested, which includes .xml even when the first candidate was free.
      fileName = file.getName();
      try {
        setLbParameter("filename", fileName);
        gen.writeOrdsChangeLog(getAllLbParameters());

        getContext().write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), fileName));

        return null;
      } catch (Exception e) {
        LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
        if (e instanceof ProcessFailedException) {
          throw (ProcessFailedException) e;
        } else {
          throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
        }
      }
    }

  }

  protected static String genTableDataWork(Connection conn) throws ProcessFailedException {
    
    // Generates a changelog of table data only (the Data.class argument) for the connection's
    // default catalog and schema, filtered by the object and filter parameters.
    StandardObjectChangeFilter.FilterType type = null;
    StandardObjectChangeFilter filter = null;
    boolean isSqlCl = getBoolenParameter("isSqlCl");
    Liquibase liquibase;

    try {

      liquibase = getLiquibase(new JdbcConnection(conn), null, null);
      Database database = liquibase.getDatabase();
      CatalogAndSchema catalogAndSchema = new CatalogAndSchema(database.getDefaultCatalogName(),
          database.getDefaultSchemaName());

      // The three false flags leave catalog, schema and tablespace names out of the generated
      // changes.
      DiffOutputControl diffOutputControl = new DiffOutputControl(false, false, false, null);

      // There are three cases. If object is set, it becomes the pattern, excluded when filter is
      // exclude in any letter case and included for any other filter. If neither is set, the three
      // Liquibase tracking tables are excluded. A filter without an object is an error. For
      // example, object emp,dept with filter exclude excludes EMP,DEPT.
      if (getLbParameter("object") != null) {

        if (getLbParameter("filter") != null
            && getLbParameter("filter").equalsIgnoreCase("exclude")) {
          type = StandardObjectChangeFilter.FilterType.EXCLUDE;
        } else {
          type = StandardObjectChangeFilter.FilterType.INCLUDE;
        }
        String tableNamesPattern = getLbParameter("object").toUpperCase();
        filter = new StandardObjectChangeFilter(type, tableNamesPattern);

        diffOutputControl.setObjectChangeFilter(filter);

      } else if (getLbParameter("filter") == null && getLbParameter("object") == null) {

        type = StandardObjectChangeFilter.FilterType.EXCLUDE;
        String tableNamesPattern = "DATABASECHANGELOG_ACTIONS,DATABASECHANGELOGLOCK,DATABASECHANGELOG";

        filter = new StandardObjectChangeFilter(type, tableNamesPattern);
        diffOutputControl.setObjectChangeFilter(filter);

      } else {
        // This error passes the fixed text Invalid Parameters where the other wrappers pass a
        // method name.
        throw new ProcessFailedException(new InvalidParameterException("ERROR: -filter needs -object"),"Invalid Parameters");        
      }

      DiffToChangeLog diffToChangeLog = new DiffToChangeLog(diffOutputControl);

      // The PrintStream flushes automatically and encodes in UTF-8, and it is closed before the
      // bytes are decoded with the same charset.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(out, true, "UTF-8");

      // Perform the work of generating table data
      liquibase.generateChangeLog(catalogAndSchema, diffToChangeLog, printStream, Data.class);
      printStream.close();

      if (isSqlCl) {
        // The name that writeFile returns is the one reported to the user.
        String name = LbFileUtils.writeFile(getContext(), "data.xml", out.toString("UTF-8"));
        getContext().write(MessageFormat.format(Messages.getString("LB_FILE_CREATED"), name));
        return null;
      } else {
        return out.toString("UTF-8");
      }
      
    }catch (Exception e) {  
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String lbChangeLogSyncWork(Connection conn) throws ProcessFailedException {
    
    try {
      // Marks the changelog's changesets as applied through changeLogSync, with label filtering
      // and empty contexts. Outside the script runner, the success message is returned after a
      // newline and " -- ".
      boolean isSqlCl = getBoolenParameter("isSqlCl");

      Liquibase liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"),
          getContext().prependCD(""));

      liquibase.changeLogSync(new Contexts(), new LabelExpression(getLbParameter("label")));

      if (isSqlCl) {
        getContext().write(Messages.getString("LB_OPERATION_SUCCESS"));
        return null;
      } else {
        return "\n -- " + Messages.getString("LB_OPERATION_SUCCESS");
      }
    } catch (Exception e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String lbClearCheckSumsWork(Connection conn) throws ProcessFailedException {
    
    try {
      // Clears the stored checksums through Liquibase and reports LB_CHECK_SUCCESS with the
      // changelog parameter filled in.
      boolean isSqlCl = getBoolenParameter("isSqlCl");

      Liquibase liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"),
          getContext().prependCD(""));

      liquibase.clearCheckSums();

      if (isSqlCl) {
        getContext()
            .write(MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"), getLbParameter("changelog")));
        return null;
      } else {
        return MessageFormat.format(Messages.getString("LB_CHECK_SUCCESS"), getLbParameter("changelog"));
      }
    }catch (Exception e) {      
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String lbListLocksWork(Connection conn) throws ProcessFailedException {
    
    try {
      boolean isSqlCl = getBoolenParameter("isSqlCl");
      Liquibase liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"),
          getContext().prependCD(""));
      DatabaseChangeLogLock[] locks = liquibase.listLocks();

      StringBuffer sb = new StringBuffer();
      // Locks are listed one per line, id and holder separated by two tabs under a header. An
      // empty array gives the LB_NO_LOCKS message instead.
      if (locks.length > 0) {
        sb.append("\nID\t\tUSER\n");
        for (DatabaseChangeLogLock lock : locks) {
          sb.append(lock.getId() + "\t\t" + lock.getLockedBy() + "\n");
        }
      } else {
        sb.append(Messages.getString("LB_NO_LOCKS"));
      }

      if (isSqlCl) {
        getContext().write(sb.toString());
        return null;
      } else {
        return sb.toString();
      }
    } catch (Exception e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String lbReleaseLocksWork(Connection conn) throws ProcessFailedException {

    boolean isSqlCl = getBoolenParameter("isSqlCl");

    try {
      Liquibase liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"), getContext().prependCD(""));
      // forceReleaseLocks frees the change-log lock whoever holds it, and the success message
      // names the changelog parameter.
      liquibase.forceReleaseLocks();

      if (isSqlCl) {
        getContext()
            .write(MessageFormat.format(Messages.getString("LB_LOCK_SUCCESS"), getLbParameter("changelog")));
        return null;
      } else {
        return MessageFormat.format(Messages.getString("LB_LOCK_SUCCESS"), getLbParameter("changelog"));
      }
    } catch (Exception e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String lbStatusWork(Connection conn) throws ProcessFailedException {

    try {
      boolean isSqlCl = getBoolenParameter("isSqlCl");

      Liquibase liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"),
          getContext().prependCD(""));

      StringWriter sw = new StringWriter();

      // reportStatus runs in verbose mode with the context parameter and writes into the
      // StringWriter, whose text becomes the output.
      liquibase.reportStatus(true, getLbParameter("context"), sw);

      if (isSqlCl) {
        getContext().write(sw.toString());
        return null;
      } else {
        return sw.toString();
      }
    } catch (Exception e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  protected static String lbValidateWork(Connection conn) throws ProcessFailedException {

    try {
      boolean isSqlCl = getBoolenParameter("isSqlCl");

      Liquibase liquibase = getLiquibase(new JdbcConnection(conn), getLbParameter("changelog"),
          getContext().prependCD(""));

      // validate throws when the changelog fails Liquibase's checks, which lands in the catch, so
      // reaching the next line means the changelog passed.
      liquibase.validate();

      if (isSqlCl) {
        getContext()
            .write(MessageFormat.format(Messages.getString("LB_FILE_VALID"), getLbParameter("changelog")));
        return null;
      } else {
        return MessageFormat.format(Messages.getString("LB_FILE_VALID"), getLbParameter("changelog"));
      }
    } catch (Exception e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      if (e instanceof ProcessFailedException) {
        throw (ProcessFailedException) e;
      } else {
        throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
      }
    }
  }

  // -----------------------------------------
  // Internal Support Methods
  // ------------------------

  private static ChangeLogIterator getStandardChangelogIterator(Contexts contexts, LabelExpression labelExpression,
      DatabaseChangeLog changeLog, Database database) throws DatabaseException {
    // A changeset reaches the visitor only if all five filters accept it: it should run against
    // this database's history, and it must match the contexts, the labels and the database type,
    // and not be marked to ignore.
    return new ChangeLogIterator(changeLog,
        new ChangeSetFilter[] { new ShouldRunChangeSetFilter(database, true),
            new ContextChangeSetFilter(contexts), new LabelChangeSetFilter(labelExpression),
            new DbmsChangeSetFilter(database), new IgnoreChangeSetFilter() });
  }
  
  private static void validate_action_table(Connection conn) {
               
    // Counts the current user's tables named DATABASECHANGELOG_ACTIONS. A count of 0 sets the
    // create-table flag, a null result leaves it alone, and nothing here ever clears the flag. A
    // non-numeric result makes parseInt throw.
    DBUtil dbUtil = DBUtil.getInstance(conn);
    String tab_exists = dbUtil.executeReturnOneCol("select count(*) from user_tables where table_name='DATABASECHANGELOG_ACTIONS'");
     
    if(tab_exists!=null && Integer.parseInt(tab_exists)==0) {
      getConfig().setCreateActionTable(true);
    }
    
  }

  // -----------------------------------------
  // Publicly exposed actions: set the parameters, then run the matching ...Work method
  // -----------------------------------------

  public String doRollback(Connection conn, String changelog, int count) throws ProcessFailedException {
    // Count-based rollback: date is set to null, so doRollbackWork's date parse fails and count is
    // the only selector. A count of 0 is then rejected as missing, and a negative count as not
    // understood.
    try {
      setLbParameter("isSqlCl", "false");
      setLbParameter("changelog", changelog);
      setLbParameter("count", String.valueOf(count));
      setLbParameter("date", null);
    } catch (PropertyNotFoundException e) {
      // A PropertyNotFoundException from setLbParameter is reported and wrapped in the same way as
      // Work failures; the other wrappers repeat this.
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return doRollbackWork(conn, null);
  }

  /**
   * Date-based rollback: count is set to null, which Integer.valueOf rejects, so count becomes 0
   * and the date string must parse as MM/dd/yyyy.
   */
  public String doRollback(Connection conn, String changelog, String date) throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
      setLbParameter("changelog", changelog);
      setLbParameter("date", date);
      setLbParameter("count", null);
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return doRollbackWork(conn, null);
  }

  /**
   * Same as the count-based rollback, but the writer is passed on, so its text is returned with
   * the output.
   */
  public String doRollbackSql(Connection conn, String changelog, int count, StringWriter writer)
      throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
      setLbParameter("changelog", changelog);
      setLbParameter("count", String.valueOf(count));
      setLbParameter("date", null);
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return doRollbackWork(conn, writer);
  }

  /**
   * Same as the date-based rollback, but the writer is passed on, so its text is returned with the
   * output.
   */
  public String doRollbackSql(Connection conn, String changelog, String date, StringWriter writer)
      throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
      setLbParameter("changelog", changelog);
      setLbParameter("date", date);
      setLbParameter("count", null);
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return doRollbackWork(conn, writer);
  }

  /**
   * label and log are not set here, so doUpdateWork reads whatever the configuration returns for
   * them.
   */
  public String doUpdate(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
      setLbParameter("changelog", changelog);
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return doUpdateWork(conn, null);
  }

  /**
   * Same as doUpdate, but the writer is passed on, so its text leads the returned output.
   */
  public String doUpdateSql(Connection conn, String changelog, StringWriter writer) throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
      setLbParameter("changelog", changelog);
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return doUpdateWork(conn, writer);
  }

  /**
   * Only isSqlCl is set, so the APEX generator works from the rest of the parameter map as it
   * stands.
   */
  public HashMap<String, String> genApexObjectChangelogs(Connection conn) throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genApexObjectChangelogsWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then returns the generated master changelog text.
   */
  public String genControlFile(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genControlFileWork(conn);
  }

  /**
   * dir is resolved in genDbDocWork, so values starting with "." are taken relative to the current
   * directory.
   */
  public String genDbDoc(Connection conn, String changelog, String dir) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("dir", dir);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genDbDocWork(conn);
  }

  /**
   * name and type are stored as given. Case handling of the name happens only on
   * genDbObjectChangelogWork's script-runner path.
   */
  public String genDbObjectChangelog(Connection conn, String name, String type) throws ProcessFailedException {
    try {
      setLbParameter("name", name);
      setLbParameter("type", type);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genDbObjectChangelogWork(conn);
  }

  /**
   * Only isSqlCl is set before the schema export runs.
   */
  public HashMap<String, String> genDbSchema(Connection conn) throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genDbSchemaWork(conn);
  }

  /**
   * Any style other than changelog selects the text report. A null style makes equals throw
   * outside the catch, so it is not wrapped. log is forced to false, so no error file is written.
   */
  public HashMap<String, String> genDiff(Connection conn, String user, String pass, String url, String style)
      throws ProcessFailedException {
    try {
      setLbParameter("user", user);
      setLbParameter("password", pass);
      setLbParameter("url", url);
      setLbParameter("log", "false");
      if (style.equals("changelog")) {
        setLbParameter("report", "false");
      } else {
        setLbParameter("report", "true");
      }
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genDiffWork(conn);
  }

  /**
   * Unlike the other wrappers, setLbParameter failures are not caught here and reach the caller as
   * PropertyNotFoundException, as the signature declares.
   */
  public String genOrdsObjectChangelog(Connection conn, String name, String type)
      throws ProcessFailedException, PropertyNotFoundException {
    setLbParameter("name", name);
    setLbParameter("type", type);
    setLbParameter("isSqlCl", "false");
    return genOrdsObjectChangelogWork(conn);
  }

  /**
   * Only isSqlCl is set. object and filter come from the configuration as they stand, and with
   * both absent the tracking tables are excluded.
   */
  public String genTableData(Connection conn) throws ProcessFailedException {
    try {
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return genTableDataWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then records the changelog's changesets as applied.
   */
  public String lbChangeLogSync(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return lbChangeLogSyncWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then clears checksums and returns the success message.
   */
  public String lbClearCheckSums(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return lbClearCheckSumsWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then returns the lock table or the no-locks message.
   */
  public String lbListLocks(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return lbListLocksWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then force-releases the lock and returns the success message.
   */
  public String lbReleaseLocks(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return lbReleaseLocksWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then returns the verbose status report text.
   */
  public String lbStatus(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return lbStatusWork(conn);
  }

  /**
   * Stores changelog and isSqlCl, then returns the valid-file message if validation passes.
   */
  public String lbValidate(Connection conn, String changelog) throws ProcessFailedException {
    try {
      setLbParameter("changelog", changelog);
      setLbParameter("isSqlCl", "false");
    } catch (PropertyNotFoundException e) {
      LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), false);
      throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
    }
    return lbValidateWork(conn);
  }
}
