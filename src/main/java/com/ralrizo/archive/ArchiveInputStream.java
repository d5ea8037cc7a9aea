package com.ralrizo.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for reading an archive as a stream. Callers move entry by entry with getNextEntry and read
 * each entry's bytes through the read methods.
 */
abstract public class ArchiveInputStream extends InputStream implements Archive {
	protected PKSession session;

	/**
	 * Progress listener (null if no notification required).
	 */
	protected ProgressListener progressListener;
	/**
	 * Line translation option.
	 */
	protected int lineTranslate = 0;
	
	protected boolean allowDecompress(int bits) {
		// Stream reading always checks the local feature set (central false).
		return session.license.supportsMethod(false, bits);
	}
	
	/**
	 * Determine if decryption is permitted.
	 * 
	 * @param bits bit flags indicating required decryption formats
	 * @return true if decryption is permitted
	 */
	protected boolean allowDecrypt(int bits) {
		// Same local check as allowDecompress, but for the decryption formats in bits.
		return session.license.supportsAlgorithm(false, bits);
	}

	/**
	 * Determine if password decryption is permitted.
	 * 
	 * @return true if password decryption is permitted
	 */
	protected boolean allowDecryptPassword() {
		return session.license.hasFeatureBit14(false);
	}
	
	/**
	 * Determine if certificate decryption is permitted.
	 * 
	 * @return true if certificate decryption is permitted
	 */
	protected boolean allowDecryptCertificate() {
		return session.license.hasFeatureBit15(false);
	}

	/**
	 * Close any open entry within the archive.
	 * 
	 * @exception IOException if there is an I/O error
	 */
	public abstract void closeEntry() throws IOException;

	public int getLineTranslate() {
		return lineTranslate;
	}

	/**
	 * Retrieve information on the next archive entry within the archive file.
	 * 
	 * @return Information on the next entry or null if the end of the entries reached
	 * @exception IOException if there is an I/O error
	 */
	public abstract ArchiveEntry getNextEntry() throws IOException;

	@Override
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * Read a byte from the current entry in the archive.
	 * @return The byte read or -1 if the end of entry has been reached
	 * @exception IOException if there is an I/O error
	 */
	@Override
	public int read() throws IOException {
		// A fresh one-byte buffer is used per call, so single-byte reads are slow and should be
		// avoided in loops.
		byte[] buffer = new byte[1];
		if (read(buffer, 0, buffer.length) < 0)
			return -1;
		// Mask to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
		return (buffer[0] & 0xff);
    }
	
	/**
	 * Read bytes from the current entry into an array.
	 * 
	 * @param buffer Buffer used to store the read bytes.
	 * @return The actual number of bytes read or -1 if the end of entry has been reached
	 * @exception IOException if there is an I/O error
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Read bytes from the current entry into a segment of an array.
	 * 
	 * @param buffer Buffer used to store the read bytes.
	 * @param offset The start offset of the buffer for store data.
	 * @param len The maximum number of bytes to read.
	 * @return The actual number of bytes read or -1 if the end of entry has been reached
	 * @exception IOException if there is an I/O error
	 */
	@Override
	public abstract int read(byte[] buffer, int offset, int len) throws IOException;

	protected void reportProgress(ArchiveEntry entry, int subTask, Object object,
			long bytesDone, long bytesTotal) throws ArchiveException {
		if (progressListener != null) {
			// A listener return of 2 cancels by throwing ArchiveException(2) out of the read in
			// progress.
			int rc = progressListener.onProgress(this, entry, subTask, object, bytesDone, bytesTotal);
			// 2 means cancel
			if (rc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}

	protected void reportProgressBegin(ArchiveEntry entry, int subTask, Object object, long bytesTotal)
			throws ArchiveException {
		if (progressListener != null) {
			int rc = progressListener.onProgressBegin(this, entry, subTask, object, bytesTotal);
			if (rc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}
	
	protected void reportProgressEnd(ArchiveEntry entry, int subTask, Object object, int rc) throws ArchiveException {
		if (progressListener != null) {
			int pc = progressListener.onProgressEnd(this, entry, subTask, object, rc);
			if (pc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}

	protected void reportProgressResult(ArchiveEntry entry, int subTask, Object object, int rc) throws ArchiveException {
		if (progressListener != null) {
			// Sends a begin with total 0 and then the end. A cancel on begin skips the end.
			int pc = progressListener.onProgressBegin(this, entry, subTask, object, 0L);
			if (pc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
			pc = progressListener.onProgressEnd(this, entry, subTask, object, rc);
			if (pc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}

	public void setLineTranslate(int value) {
		lineTranslate = value;
	}

	@Override
	public void setProgressListener(ProgressListener value) {
		progressListener = value;
	}
}
