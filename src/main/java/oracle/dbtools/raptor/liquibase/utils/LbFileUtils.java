package oracle.dbtools.raptor.liquibase.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class LbFileUtils {

	/**
	 * Writes data into the working directory without overwriting, and returns the file name
	 * actually used.
	 */
	public static String writeFile(ScriptRunnerContext ctx, String fileName, String data)
			throws ProcessFailedException {
		try {
			String cwd = FileUtils.getCWD(ctx);
			Path path = Paths.get(cwd + "/" + fileName);
			int i = 1;
			String newFile = null;
			while (Files.exists(path)) {
				// Every "." in the name receives the counter, so "a.b.sql" becomes "a1.b1.sql"; a
				// name without a dot gets it at the end.
				newFile = fileName.contains(".") ? fileName.replace(".", i + ".") : fileName + i;
				i++;
				path = Paths.get(cwd + "/" + newFile);
			}
			// FileWriter uses the platform default encoding.
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(path.toFile()))) {
				writer.write(data);
			}
			return path.getFileName().toString();
		} catch (Exception e) {
			LbExceptionHandler.handleError(e, e.getStackTrace()[1].getMethodName(), true);
			if (e instanceof ProcessFailedException) {
				throw (ProcessFailedException) e;
			}
			throw new ProcessFailedException(e, Thread.currentThread().getStackTrace()[1].getMethodName());
		}
	}
}
