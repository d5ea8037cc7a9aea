/*
 * Wraps an input stream and runs every byte read through an optional CRC32 and each registered
 * DataListener, so an entry's checksum is known once its data has been read through. An
 * EOFException from the source is treated as a normal end of stream. mark, reset, available and
 * markSupported go straight to the source, so bytes read again after a reset are fed to the CRC
 * and listeners a second time.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.CRC32;
import com.ralrizo.archive.PKSession;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class CrcInputStream extends InputStream {
	protected InputStream input;
	protected DataListener[] listeners;
	protected CRC32 crc;
	protected PKSession session;

	public CrcInputStream( PKSession session, InputStream input,
			boolean checkCrc ) {
		this.input = input;
		this.session = session;
		if ( checkCrc ) crc = new CRC32();
	}

	/**
	 * Returns 0 when built with checkCrc false, so a 0 result can mean either no CRC was kept or
	 * the data's CRC really is 0.
	 */
	public long getCrc() {
		return crc == null ? 0 : crc.getValue();
	}

	public void addListener( DataListener listener ) {
		if ( listeners == null ) {
			listeners = new DataListener[1];
			listeners[ 0 ] = listener;
		}
		else {
			DataListener[] newListeners = new DataListener[
					listeners.length + 1 ];
			System.arraycopy( listeners, 0, newListeners, 0,
					listeners.length );
			newListeners[ listeners.length ] = listener;
			listeners = newListeners;
		}
	}
	
	public int available() throws IOException {
		return input.available();
	}

	public synchronized void mark( int readlimit ) {
		input.mark( readlimit );
	}

	public boolean markSupported() {
		return input.markSupported();
	}

	public int read() throws IOException {
		int b = -1;
		try {
			b = input.read();
		}
		catch ( EOFException e ) {
			// We'll catch this just like a normal end of file
		}
		// Only a real byte updates the CRC and listeners; end of stream, whether signalled by -1
		// or an EOFException, returns -1 untouched.
		if ( b != -1 ) {
			if ( crc != null )
				crc.update( b );
			if ( listeners != null )
				for ( int i = 0; i < listeners.length; i++ )
					listeners[ i ].update( (byte)b );
		}
		return b;
	}

	public int read( byte[] b, int off, int len ) throws IOException {
		// With len 0 the loop never runs and 0 is returned; otherwise a read that gets no bytes at
		// all returns -1.
		int size = 0;
		// Keeps reading until len bytes arrive or input ends, so a short count means end of
		// stream.
		while ( size < len ) {
			try {
				int bytesRead = input.read( b, off + size, len - size );
				// A source that returns 0 for a nonzero request is taken as end of input, which
				// keeps this loop from spinning.
				if ( bytesRead <= 0 ) break; 
				size+=bytesRead;
			}
			catch ( EOFException e ) {
				break;
			}
		}

		// If we didn't read any bytes then return
		if ( size <= 0 ) 
			return len > 0 ? -1 : 0;

		// Update the CRC calculation
		if ( crc != null )
			crc.update( b, off, size );
		// Listeners see only the size bytes actually filled, after the CRC has been updated with
		// them.
		if ( listeners != null )
			for ( int i = 0; i < listeners.length; i++ )
				listeners[ i ].update( b, off, size );

		return size;
	}

	public synchronized void reset() throws IOException {
		input.reset();
	}
}
