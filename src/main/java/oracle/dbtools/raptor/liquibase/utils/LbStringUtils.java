package oracle.dbtools.raptor.liquibase.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import liquibase.diff.DiffResult;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.diff.output.report.DiffToReport;
import liquibase.exception.DatabaseException;

/**
 * String helpers shared by the actions, the generators and the action log.
 */
public class LbStringUtils {

	public static String trim(String value) {
		return value == null ? null : value.trim();
	}

	/**
	 * Removes leading white space only, so trailing terminators such as "/\n" stay.
	 */
	public static String ltrim(String value) {
		return value == null ? null : value.replaceAll("^\\s+", "");
	}

	/**
	 * Replaces every occurrence of the placeholder; a null value removes it.
	 */
	public static String replaceVal(String placeholder, String value, String text) {
		// String.replace matches the placeholder literally, not as a regex.
		return text.replace(placeholder, value == null ? "" : value);
	}

	public static String clobToString(Clob clob) throws SQLException {
		// JDBC Clob positions start at 1, not 0.
		return clob == null ? null : clob.getSubString(1, (int) clob.length());
	}

	/**
	 * Cuts the text into pieces of at most size characters, in order.
	 */
	public static List<String> splitString(String text, int size) {
		List<String> pieces = new ArrayList<String>();
		// Example: ten characters with size 4 give pieces of 4, 4 and 2; empty text gives an empty
		// list.
		for (int start = 0; start < text.length(); start += size) {
			pieces.add(text.substring(start, Math.min(text.length(), start + size)));
		}
		return pieces;
	}

	/**
	 * Index of the nth occurrence (counting from 1) of c in text, or -1 when there are fewer.
	 */
	public static int nthOccurrence(String text, char c, int n) {
		// An n of 0 or less returns -1. Example: in "a.b.c", '.' with n 2 gives 3.
		int index = -1;
		for (int i = 0; i < n; i++) {
			// Searching from one past the last hit keeps a match from being counted twice.
			index = text.indexOf(c, index + 1);
			if (index < 0) {
				return -1;
			}
		}
		return index;
	}

	public static String diffToString(DiffResult diff) throws DatabaseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(out, true, StandardCharsets.UTF_8);
		new DiffToReport(diff, printStream).print();
		// Closing flushes the stream before the bytes are read out.
		printStream.close();
		return out.toString(StandardCharsets.UTF_8);
	}

	public static String diffToChangeLog(DiffResult diff)
			throws ParserConfigurationException, IOException, DatabaseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printStream = new PrintStream(out, true, StandardCharsets.UTF_8);
		new DiffToChangeLog(diff, new DiffOutputControl()).print(printStream);
		// Closing flushes the stream before the bytes are read out.
		printStream.close();
		return out.toString(StandardCharsets.UTF_8);
	}
}
