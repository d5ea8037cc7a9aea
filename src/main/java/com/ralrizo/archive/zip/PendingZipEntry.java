/*
 * Describes an entry waiting to be written to a zip archive, backed by an entry from an existing
 * archive, a file on disk or a supplied stream. writeTo chooses the output path from whichever is
 * set, checking the file first, then the stream, then the copied entry. getStatus reports 2 for a
 * copied entry and 1 for the others.
 */
package com.ralrizo.archive.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class PendingZipEntry extends ZipArchiveEntry {
	protected ZipArchiveEntry source;
	protected int copyFlags;
	protected File file;
	protected InputStream stream;

	/**
	 * Copies the source entry's metadata field by field, so offset, sizes and CRC carry over;
	 * flags is kept for copyEntry when the entry is written.
	 */
	public PendingZipEntry( ZipArchiveEntry source, int flags ) {
		super( source.name );

		// Copy the elements of the source entry
		this.source = source;
		copyFlags = flags;
		attributes = source.attributes;
		comment = source.comment;
		compressMethod = source.compressMethod;
		compressSize = source.compressSize;
		crc32 = source.crc32;
		generalFlags = source.generalFlags;
		internalAttrib = source.internalAttrib;
		modifyTime = source.modifyTime;
		offset = source.offset;
		segment = source.segment;
		size = source.size;
		version = source.version;
		versionToExtract = source.versionToExtract;
	}

	PendingZipEntry( String name, File file ) {
		super( name, file );
		this.file = file;
	}

	public PendingZipEntry( String name, InputStream stream ) {
		super( name );
		this.stream = stream;
		// Stream entries are stamped with the current time as their modify time.
		modifyTime = System.currentTimeMillis();
	}

	void writeTo( ZipFile zipFile, ZipArchiveOutputStream zipOutput )
			throws IOException {
		if ( file != null )
			zipOutput.addFile( file, name );
		else if ( stream != null ) {
			zipOutput.addEntry( this, stream );
		}
		else
			zipOutput.copyEntry( zipFile, source, copyFlags );
	}

	/**
	 * Returns null for a copied entry; a file gives a new FileInputStream on each call, which the
	 * caller must close, while the stored stream is handed back itself rather than reopened.
	 */
	InputStream openStream() throws IOException {
		InputStream in = null;
		if ( file != null ) {
			in = new FileInputStream( file );
		}
		else if ( stream != null )
			in = stream;
		return in;
	}

	public int getStatus() {
		return source == null ? 1 : 2;
	}
}
