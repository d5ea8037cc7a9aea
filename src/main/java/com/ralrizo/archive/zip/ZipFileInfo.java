package com.ralrizo.archive.zip;

import com.ralrizo.archive.PKSession;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class will retrieve end-of-central directory info from a SecureZip file
 *
 * 
 */
public class ZipFileInfo {

	protected EndOfCentralDirectory centralEnd;
	
	/**
	 * Constructor
	 * 
	 * @param session 
	 * 			  <code>PKSession</code> - the session for the current process
	 */
	public ZipFileInfo(PKSession session)
	{
		// make sure we have a valid reference
		if (session == null) {
			throw(new NullPointerException("Session is null"));
		}
		
		// setup the central directory class
		centralEnd = new EndOfCentralDirectory();
	}

	/**
	 * Returns the cryptographic algorithm used to encrypt the item headers
	 * 
	 * @return <code>int</code> - the algorithm
	 */
	public int getCryptAlgorithm() {
		return(centralEnd.centralCryptAlgorithm);
	}
	
	/**
	 * Returns the cryptographic flags for the item headers
	 * 
	 * @return <code>int</code> - the flags
	 */
	public int getCryptFlags() {
		return(centralEnd.centralCryptFlags);
	}
	
	/**
	 * Returns the length of the cryptographic bits used to encrypt the item headers
	 * 
	 * @return <code>int</code> - the length
	 */
	public int getCryptLength() {
		return(centralEnd.centralCryptLength);
	}
	
	/**
	 * Returns the number of items in the archive
	 * 
	 * @return <code>long</code> - the number of items
	 */
	public long getItemCount() {
		return(centralEnd.totalEntries);
	}
	
	/**
	 * Returns the number of segments in the archive
	 * 
	 * @return <code>long</code> - the number of segments
	 */
	public long getSegmentCount() {
		return(centralEnd.diskNumber + 1);
	}
	
	/**
	 * Returns true if the item filenames in the archive are encrypted
	 * 
	 * @return <code>boolean</code> - true if the filenames are encrypted
	 */
	public boolean isFileNameEncrypted() {
		return(centralEnd.centralCryptAlgorithm != 0);
	}
	
	/**
	 * Loads an archive file
	 * 
	 * @param path
	 *            <code>File</code> - the archive file to load
	 *            
	 * @throws IOException if we're unable to read from the archive file
	 */
	public boolean load(File path) throws IOException {
		RandomAccessFile fileReader;
		
		fileReader = new RandomAccessFile(path,"r");
		try {
			return(centralEnd.readFrom(fileReader,path.length()));
		}
		finally {
			fileReader.close();
		}
	}
}
