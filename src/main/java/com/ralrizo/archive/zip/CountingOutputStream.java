/*
 * Forwards writes to a wrapped stream and tallies the bytes passed on; with closeOnClose false,
 * close flushes but leaves the wrapped stream open.
 */
package com.ralrizo.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends OutputStream {
	protected OutputStream out;
	protected long count;
	protected boolean closeOnClose = true;

	public CountingOutputStream( OutputStream out, boolean closeOnClose ) {
		this.out = out;
		this.closeOnClose = closeOnClose;
		this.count = 0;
	}

	public long getCount() {
		return count;
	}
	
	public void close() throws IOException {
		try {
			flush();
		} catch ( IOException e ) {
			// A failed flush does not stop the close
		}
		if ( out != null && closeOnClose ) out.close();
	}

	public void flush() throws IOException {
		if ( out != null ) out.flush();
	}

	/**
	 * The count rises only after the write returns, so bytes from a write that throws are not
	 * counted.
	 */
	public void write( int b ) throws IOException {
		if ( out != null ) out.write( b );
		count++;
	}

	public void write( byte[] b, int offset, int length )
			throws IOException {
		if ( out != null ) out.write( b, offset, length );
		count+=length;
	}
}
