/*
 * Passes written bytes to a wrapped stream while counting them, updating an optional CRC32,
 * feeding every registered DataListener and running content type detection on them. The wrapped
 * stream may be null, in which case data is only measured and inspected. The count, CRC and
 * detected type are read afterwards through getCount, getCrc and getContentType.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.CRC32;
import com.ralrizo.archive.ContentType;
import com.ralrizo.archive.PKSession;

import java.io.IOException;
import java.io.OutputStream;

class ContentOutputStream extends OutputStream {
	protected OutputStream out;
	protected DataListener[] listeners;
	protected CRC32 crc;
	protected ContentType contentType;
	protected PKSession session;
	protected long count;

	public ContentOutputStream( PKSession session, OutputStream out ) {
		this( session, out, true );
	}
	
	/**
	 * With computeCrc false the crc field stays null, so writes only update the count, listeners
	 * and type detection.
	 */
	public ContentOutputStream( PKSession session, OutputStream out,
			boolean computeCrc ) {

		// Store the parameters
		this.out = out;
		this.session = session;

		// Initialize
		if ( computeCrc ) crc = new CRC32();
		contentType = new ContentType();
		count = 0;
	}

	public int getContentType() { return contentType.getType(); }

	/**
	 * Each add builds a new array one longer and copies the old entries across, so listeners are
	 * called in the order added; adding the same listener twice makes it run twice per write.
	 */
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

	public long getCrc() { return crc.getValue(); }
	public long getCount() { return count; }
	
	public void close() throws IOException {
		if ( out != null ) out.close();
	}

	public void flush() throws IOException {
		if ( out != null ) out.flush();
	}
	
	/**
	 * Listeners and type detection get the value cast to byte, keeping only its low eight bits.
	 */
	public void write( int b ) throws IOException {
		count++;
		if ( out != null ) out.write( b );
		if ( crc != null )
			crc.update( b );
		if ( listeners != null )
			for ( int i = 0; i < listeners.length; i++ )
				listeners[ i ].update( (byte)b );
		contentType.detect( (byte)b );
	}

	public void write( byte[] b, int offset, int length )
			throws IOException {
		// The count is raised before the write, so it already includes bytes whose write then
		// throws.
		count+=length;
		if ( out != null ) out.write( b, offset, length );
		if ( crc != null )
			crc.update( b, offset, length );
		if ( listeners != null )
			for ( int i = 0; i < listeners.length; i++ )
				listeners[ i ].update( b, offset, length );
		contentType.detect( b, offset, length );
	}
}
