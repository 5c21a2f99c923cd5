package oracle.dbtools.raptor.liquibase.utils;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public class NullOutputStream extends OutputStream {

	@Override
	public void write(int b) {
		// discarded
	}

	/**
	 * Overridden so bulk writes skip OutputStream's per-byte loop.
	 */
	@Override
	public void write(byte[] b, int off, int len) {
		// discarded
	}
}
