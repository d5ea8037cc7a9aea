package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveOutputStream;
import com.ralrizo.archive.LineTranslateOutputStream;
import com.ralrizo.archive.PKSession;
import com.ralrizo.dcl.ImplodeOutputStream;
import com.ralrizo.deflate.DeflateOutputStream;
import com.ralrizo.lzma.LZMAOutputStream;
import com.ralrizo.ppmd.PPMDOutputStream;
import com.ralrizo.util.BufferUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * This class implements an ZIP archive output stream filter class for writing
 * files in ZIP file format. Includes support for both compression and
 * encryption, as well as utilities for writing entries using File objects or
 * InputStream objects.
 *
 * This class is not thread safe.
 */
public class ZipArchiveOutputStream extends ArchiveOutputStream implements ZipArchiveOutput {

	/**
	 * The size of a "copy buffer" to allocate.
	 */
	protected static final int BUFFER_SIZE = 16384;

	/**
	 * The current entry is being copied to the temp file before it is added to
	 * the output file.
	 */
	protected static final int CREATE_TYPE_TEMP_STREAM = 2;

	/**
	 * The current entry is written directly to a random access file; its local
	 * header is rewritten when the entry is closed.
	 */
	protected static final int CREATE_TYPE_FILE = 0;

	/**
	 * The current entry is being added to the archive as an output stream,
	 * followed by a data descriptor.
	 */
	protected static final int CREATE_TYPE_STREAM = 1;

	/**
	 * The default length of encryption initialization vector.
	 */
	protected static final int ENCRYPT_DEFAULT_IV_SIZE = 16;

	/**
	 * The maximum LZMA dictionary size, in this case the maximum size of 16MB.
	 */
	protected static final int MAX_LZMA_DICTIONARY_SIZE = 16777216;

	/**
	 * The signer of the central directory.
	 */
	protected DataListener centralAuthMethod;

	/**
	 * The strong encryption header for all entries in the archive.
	 */
	protected StrongEncryptionHeader cryptMaster;

	/**
	 * The counting output stream for the current entry.
	 */
	protected CountingOutputStream currentCountStream;

	/**
	 * The ZipEntry object that is currently being copied.
	 */
	protected ZipArchiveEntry currentEntry;

	/**
	 * The ZipEntry output stream we are currently writing to.
	 */
	protected OutputStream currentEntryStream;

	/**
	 * The hashing stream for the content of the current entry.
	 */
	protected ContentOutputStream currentHashStream;

	/**
	 * The expected size of the current entry, or 0 if it is not known.
	 */
	protected long currentMaxSize;

	/**
	 * The current temp file being written to.
	 */
	protected File currentTempFile;

	/**
	 * The current password to use when encrypting. Used as part of the key
	 * generation.
	 */
	protected byte[] password;

	/**
	 * The certificate holding the public key used for signing.
	 */
	protected X509Certificate signCert;

	/**
	 * The private key used for signing.
	 */
	protected PrivateKey signCertKey;

	/**
	 * The list of certificate to associated with the sign certificate.
	 */
	protected List<X509Certificate> signCertList;

	/**
	 * The type of creation currently being performed. Determines how entries
	 * are written to the archive.
	 */
	protected int createType = CREATE_TYPE_STREAM;

	/**
	 * The flags to use while creating the archive.
	 */
	protected int zipFlags = 0;

	/**
	 * The compression method used to compress entries. The valid values are
	 * <ul>
	 * <li>0 - stored</li>
	 * <li>8 - deflated</li>
	 * <li>9 - enhanced deflated</li>
	 * <li>10 - DCL imploded</li>
	 * <li>12 - BZip2</li>
	 * <li>14 - LZMA</li>
	 * <li>98 - PPMd</li>
	 * </ul>
	 *
	 * The default is 8 (deflated).
	 */
	protected int compressMethod = 8;

	/**
	 * The level of compression used when compressing an entry. The values that
	 * can be set depend on the compression method used.
	 *
	 * @see #setCompressMethod(int, int)
	 */
	protected int compressLevel = 9;

	/**
	 * The type of content inside of the file. Used when determining the
	 * internal attribute of the file. A value of 1 indicates text content, a
	 * 2 indicates binary content, 0 auto determined content
	 */
	protected int contentType = 0;

	/**
	 * The line translation mode used when writing entries. 0 means no
	 * translation.
	 */
	protected int lineTranslate = 0;

	/**
	 * The encryption method to use when encrypting entries. The valid values
	 * are
	 * <ul>
	 * <li>0 - no encryption</li>
	 * <li>1 - RALRIZO traditional</li>
	 * <li>26115 - 3DES 168-bit</li>
	 * <li>26126 - AES 128-bit</li>
	 * <li>26127 - AES 192-bit</li>
	 * <li>26128 - AES 256-bit</li>
	 * </ul>
	 *
	 * The default value is 0.
	 */
	protected int cryptAlg = 0;

	/**
	 * The length of the encryption key to use. The default value is 0.
	 */
	protected int cryptLen = 0;

	/**
	 * The flags to use when encrypting entries. Bit 1 marks password
	 * encryption, bit 2 certificate encryption.
	 *
	 * The default value is 0x4100.
	 */
	protected int cryptFlags = 0x4100;

	/**
	 * The list of certificates to encrypt the entries with.
	 */
	protected List<X509Certificate> recipients = new ArrayList<X509Certificate>();

	/**
	 * The session encryption provider.
	 */
	protected EncryptionAlgorithms provider = new EncryptionAlgorithms();

	/**
	 * The hashing algorithm for signed certificates, SHA-1 by default.
	 */
	protected short signHashAlg = -32764;

	/**
	 * The list of ZipEntry objects in this archive.
	 */
	protected List<ZipArchiveEntry> items = new ArrayList<ZipArchiveEntry>();

	/**
	 * The end of central directory block. This contains information about the
	 * archive, such as the number of entries, the size of the central
	 * directory, and the position of the same.
	 */
	protected EndOfCentralDirectory centralEnd = new EndOfCentralDirectory();

	/**
	 * Stores the signing status of the central directory.
	 */
	protected byte centralSignStatus = 0;

	/**
	 * Indicates whether of not we have finished the archive. This indicates if
	 * the archive is closed.
	 */
	protected boolean finished = false;

	/**
	 * The flags of the local file header.
	 */
	protected int headerFlags = 0;

	/**
	 * The output stream to the archive file.
	 */
	protected SegmentOutputStream output;

	/**
	 * The file of the archive (if it is a file).
	 */
	protected RandomAccessFile file;

	/**
	 * Initializes the ZipArchiveOutputStream class.
	 *
	 * @param session
	 *            the session object
	 * @param out
	 *            a SegmentOutputStream object for the output stream to the
	 *            archive file
	 * @param flags
	 *            the flags to use when creating the archive
	 */
	ZipArchiveOutputStream(PKSession session, SegmentOutputStream out, int flags) {

		// check for null instances
		if (session == null) {
			throw new NullPointerException("Session is null");
		}

		if (out == null) {
			throw new NullPointerException("Output stream is null");
		}

		this.session = session;
		output = out;
		zipFlags = flags;

		// write entries through temporary files
		if ((flags & ZIP_FLAG_STREAM_TEMP) > 0) {
			createType = CREATE_TYPE_TEMP_STREAM;
			if ((flags & ZIP_FLAG_ZIP64) > 0) {
				// In temp mode, bit 8 of the flags sets header flag 1. In stream mode it is always
				// set.
				headerFlags |= 0x0001;
			}
		} else {
			createType = CREATE_TYPE_STREAM;
			headerFlags |= 0x0001;
		}
	}

	/**
	 * Initializes the ZipArchiveOutputStream class.
	 *
	 * @param session
	 *            the session object
	 * @param out
	 *            an OutputStream object for the output stream to the archive
	 *            file
	 */
	public ZipArchiveOutputStream(PKSession session, OutputStream out) {
		this(session, new SegmentOutputStream(out), 0);
	}

	/**
	 * Initializes the ZipArchiveOutputStream class.
	 *
	 * @param session
	 *            the session object
	 * @param out
	 *            an OutputStream object for the output stream to the archive
	 *            file
	 * @param flags
	 *            the flags to use when creating the archive
	 */
	public ZipArchiveOutputStream(PKSession session, OutputStream out, int flags) {
		this(session, new SegmentOutputStream(out), flags);
	}

	/**
	 * Initializes the ZipArchiveOutputStream class.
	 *
	 * @param session
	 *            the session object
	 * @param inFile
	 *            an RandomAccessFile object for the archive file
	 * @param flags
	 *            the flags to use when creating the archive
	 *
	 * @throws IOException
	 *             general I/O error
	 */
	ZipArchiveOutputStream(PKSession session, RandomAccessFile inFile, int flags) throws IOException {

		// check for null instances
		if (session == null) {
			throw new NullPointerException("Session is null");
		}

		if (inFile == null) {
			throw new NullPointerException("File is null");
		}

		// The output stream shares the RandomAccessFile's descriptor, so file.seek moves where
		// output writes. closeEntry and abortEntry depend on this.
		output = new SegmentOutputStream(new FileOutputStream(inFile.getFD()));
		this.session = session;
		zipFlags = flags;
		createType = CREATE_TYPE_FILE;
		file = inFile;

		if ((flags & ZIP_FLAG_ZIP64) > 0) {
			headerFlags |= 0x0001;
		}
	}

	/**
	 * Opens a new entry in the archive to create
	 *
	 * @param entry
	 *            the ArchiverEntry object describing the entry.
	 * @param name
	 *            the name of the entry or null if you wish the path name to be
	 *            used
	 * @param useCurrentSize
	 *            true to use the entry size as the current size of the file
	 * @throws java.io.IOException
	 *             general I/O error
	 */
	private void startEntry(ArchiveEntry entry, String name, boolean useCurrentSize) throws IOException {

		// Make sure the archive is open
		if (finished) {
			throw new ArchiveException("ZIP archive finished");
		}

		// make sure we have the right entry type
		if (!(entry instanceof ZipArchiveEntry)) {
			throw new IllegalArgumentException("Entry must be a ZipArchiveEntry object");
		}
		ZipArchiveEntry curZipEntry = (ZipArchiveEntry) entry;

		// close any previous current entries
		if (currentEntry != null) {
			closeEntry();
		}

		// set some defaults
		currentMaxSize = 0;
		if (useCurrentSize) {
			currentMaxSize = curZipEntry.size;
		}

		curZipEntry.compressSize = 0;
		curZipEntry.crc32 = 0;

		// set the default compression method and encryption settings
		boolean compressFlag = true;
		// Only a size that is known (useCurrentSize) and zero forces the stored method.
		// putNextEntry passes false, so streamed entries always use the configured method.
		if (useCurrentSize && currentMaxSize == 0) {
			curZipEntry.setCompressMethodAndLevel(0, 0);
			compressFlag = false;
		} else {
			curZipEntry.setCompressMethodAndLevel(compressMethod, compressLevel);
		}

		// record the offset of the ZipEntry and set the initial file number
		curZipEntry.offset = output.getBytesWritten();
		curZipEntry.segment = output.getSegment();

		// set the version needed to extract
		curZipEntry.computeVersionToExtract(0);

		// get the encryption provider and check it
		boolean encryptFlag = validateEncryption();
		// Bit 0x2000 in the general flags marks entries of an archive whose central directory is
		// encrypted.
		if (encryptFlag && (zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) > 0) {
			curZipEntry.generalFlags |= ZipArchiveEntry.GEN_FLAG_ENCRYPT_CENTRAL;
		}

		// check if we need to encrypt contents
		if ((cryptFlags & 3) == 0 || entry.isDirectory() || (useCurrentSize && currentMaxSize == 0)) {
			// Directories, entries known to be empty, and settings with neither password nor
			// recipients are written without encryption. Both the encrypted bit and the
			// strong-encryption bit are cleared.
			encryptFlag = false;
			curZipEntry.generalFlags &= ~ZipArchiveEntry.GEN_FLAG_ENCRYPT_STRONG;
		}

		// RALRIZO traditional encryption sets only the encrypted bit and needs
		// a data descriptor
		else if (cryptAlg == 1) {
			curZipEntry.generalFlags |= ZipArchiveEntry.GEN_FLAG_ENCRYPT;
			// createType is a field and is never restored here. After one traditionally encrypted
			// entry, every later entry in this archive is also written with a data descriptor.
			createType = CREATE_TYPE_STREAM;
		} else {
			curZipEntry.generalFlags |= ZipArchiveEntry.GEN_FLAG_ENCRYPT_STRONG;
		}

		if ((zipFlags & ZIP_FLAG_UTF8_NAME) > 0) {
			// use UTF file names, so set the language encoding flag
			curZipEntry.generalFlags |= ZipArchiveEntry.GEN_FLAG_UTF8_NAME;
		}

		// notify the status listener that we are currently beginning
		if (progressListener != null) {
			progressListener.onProgressBegin(this, entry, 10, null, 0);
		}

		// add the entry to the items array
		items.add(curZipEntry);

		// write and add the local header
		int localHeadSize = curZipEntry.prepareLocalHeader(items.size(), headerFlags);
		// prepareLocalHeader has already taken the size it needs. The size is restarted here
		// because write() adds to it, and closeEntry replaces it with the hash stream's count.
		curZipEntry.size = 0;

		// write the local header according to the current create type
		if (entry.isDirectory()) {
			// A directory gets only its local header. currentEntry stays null, so write() rejects
			// data and a later closeEntry does nothing for it.
			output.setKeepTogether(true);
			curZipEntry.writeLocalHeader(output, headerFlags);
			output.setKeepTogether(false);

			// call progress listeners
			if (progressListener != null) {
				progressListener.onProgressEnd(this, entry, 10, null, 0);
			}
		} else {

			// switch on the current file creation type to write local header
			switch (createType) {
			case CREATE_TYPE_FILE:
				// create or retrieve a "copy-buffer" to use
				byte[] copyBuffer = new byte[localHeadSize];

				//
				// create the previous entry output stream and write the header.
				// This will be garbage at
				// this time, but will get written to when the entry is closed.
				//

				// write the garbage local header
				output.setKeepTogether(true);
				// This reserves exactly localHeadSize bytes. closeEntry later writes the real
				// header over them, once the sizes and CRC are known.
				output.write(copyBuffer, 0, copyBuffer.length);
				output.setKeepTogether(false);

				// create the counting output stream
				currentCountStream = new CountingOutputStream(output, false);
				break;

			case CREATE_TYPE_STREAM:

				//
				// set the data descriptor flag and write the local header
				//

				// the the data description flag
				curZipEntry.generalFlags |= ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR;

				// write the local header
				output.setKeepTogether(true);
				curZipEntry.writeLocalHeader(output, headerFlags);
				output.setKeepTogether(false);

				// create the counting output stream to monitor total bytes
				// written
				currentCountStream = new CountingOutputStream(output, false);
				break;

			// write the entry to a temporary file for later copy to archive
			case CREATE_TYPE_TEMP_STREAM:

				// create the stream to the temp archive to output this new
				// entry to. Since ZipEntry is created, we do not need
				// input.
				currentTempFile = session.createTempFile();
				// Entry data goes to a temp file. The local header is written in closeEntry, when
				// the sizes are final, and the temp file is then copied in after it.
				currentCountStream = new CountingOutputStream(new FileOutputStream(currentTempFile.getAbsolutePath()), true);
				break;

			default:
				throw new ArchiveException("Invalid create type: " + createType);
			}

			// get the encryption stream if needed, otherwise create object to
			// count bytes written
			OutputStream lastStream;
			if (encryptFlag) {
				// The encryption stream sits directly on the counting stream. getCryptStream
				// writes the IV and the encryption header into it, so compressSize includes those
				// bytes.
				lastStream = getCryptStream(curZipEntry, currentCountStream);
			} else {
				lastStream = currentCountStream;
			}

			// get the compression stream if we are to compress before
			// encrypting
			if (compressFlag) {
				// Compression wraps encryption, so data is compressed first and then encrypted.
				lastStream = getCompressStream(lastStream, compressMethod, compressLevel);
			}

			// wrap the stream to report progress
			lastStream = getProgressOutputStream(lastStream, curZipEntry, 1, name, currentMaxSize);

			// create the stream to hash contents and for callback listeners
			currentHashStream = new ContentOutputStream(session, lastStream);

			// and add the signCert
			if (signCert != null && signCertKey != null) {
				DataListener sign = new DataListener(session);
				sign.setAlgorithm(signHashAlg);
				sign.setCertificate(signCert);
				sign.initSign(signCertKey);
				currentHashStream.addListener(sign);
			}

			// translate line endings if requested
			if (lineTranslate == 0) {
				currentEntryStream = currentHashStream;
			} else {
				// Line translation sits above the hash stream. The CRC and the size therefore
				// describe the translated bytes, not the caller's bytes.
				currentEntryStream = new LineTranslateOutputStream(currentHashStream, lineTranslate);
			}

			// currentEntry is set last. Until this point, write() and closeEntry treat the archive
			// as having no open entry.
			currentEntry = curZipEntry;
		}
	}

	/**
	 * Copies a ZipEntry with optional signing from one archive to the another
	 *
	 * @param inArchive
	 *            the ZipArchive class of the source archive containing the
	 *            entry
	 * @param inEntry
	 *            the ZipEntry object to copy into the current archive
	 * @param flags
	 *            the flags indicating how to copy the entry
	 *
	 * @throws IOException
	 *             general I/O error
	 * @return the ZipArchiveEntry object of the copied entry.
	 */
	ZipArchiveEntry copyEntry(ZipFile inArchive, ZipArchiveEntry inEntry, int flags) throws IOException {

		// Make sure the archive is open
		if (finished) {
			throw new ArchiveException("ZIP archive finished");
		}

		// close the current entry if it isn't
		if (currentEntry != null) {
			closeEntry();
		}

		// copy the structure from the source entry
		ZipArchiveEntry copyEntry = new ZipArchiveEntry(inEntry);

		// drop the old file signature when the entry is to be signed again
		if ((flags & 4) > 0 && (flags & 8) == 0) {
			// Flag 4 means re-sign and flag 8 means keep. The old signature field 21 is dropped
			// only when re-signing without keep.
			copyEntry.delExtraField(ZipArchiveEntry.ZIP_EXTRA_CAV_SIGN);
		}

		// an empty entry is always copied as it is
		if (inEntry.size == 0) {
			// An entry with size 0 never takes the recompress path, because flags 1 and 2 are
			// cleared.
			flags &= ~3;
		}

		// record the offset of the ZipEntry and set the initial file number
		copyEntry.offset = output.getBytesWritten();
		copyEntry.segment = output.getSegment();

		if ((zipFlags & ZIP_FLAG_UTF8_NAME) > 0) {
			// use UTF file names, so set the language encoding flag
			copyEntry.generalFlags |= ZipArchiveEntry.GEN_FLAG_UTF8_NAME;
		}

		// if we need to test or check, else we can just re-write the header and
		// copy the compressed data
		if ((flags & 3) > 0) {

			// the entry is signed while it is written, so it need not be
			// signed again afterwards
			flags &= ~4;

			// remove the old strong encryption header
			copyEntry.delExtraField(ZipArchiveEntry.ZIP_EXTRA_STRONG_ENCRYPT);

			// start the entry
			startEntry(copyEntry, null, true);

			// get the input stream to the entry
			InputStream inStream = inArchive.getInputStream(inEntry, null);

			// if there was an input stream, really create entry, otherwise skip
			// as the entry was ignored
			if (inStream != null) {

				// copy the entry and add to the contents count
				copyStream(inStream, this);
			}

			// startEntry attaches a signer whenever a signing certificate is set. For that reason
			// flag 4 was cleared on this path, and the signing block below never runs after a
			// recompress.
			closeEntry();
		}

		// just add the entry to the list and write the header to the
		// archive. The entry size and other information had already been
		// set
		else {
			// On the raw path the source entry's method, sizes and CRC are kept. No entry stays
			// open, and this.write is not used.
			items.add(copyEntry);

			output.setKeepTogether(true);
			copyEntry.prepareLocalHeader(items.size(), headerFlags);
			copyEntry.writeLocalHeader(output, headerFlags);
			output.setKeepTogether(false);

			// Stream mode 1 delivers the stored bytes, which go straight to output without being
			// recompressed or counted into the entry size.
			InputStream inStream = inArchive.openEntryStream(inEntry, null, 1);
			if (inStream != null) {
				copyStream(inStream, output);
			}
		}

		// if we are signing the new entry, we need to figure the hash of the
		// item
		if ((flags & 4) > 0 && signCert != null && signCertKey != null) {
			// Stream mode 3 is read only to hash the content. The local header was already written
			// above, so the signature field added below reaches only the central directory header.
			InputStream inStream = inArchive.openEntryStream(inEntry, null, 3);

			// set the algorithm and the certificate
			DataListener sign = new DataListener(session);
			sign.setAlgorithm(signHashAlg);
			sign.setCertificate(signCert);
			sign.initSign(signCertKey);

			// create the hashing stream with the listeners
			ContentOutputStream hashStream = new ContentOutputStream(session, null, false);
			hashStream.addListener(sign);

			this.copyStream(inStream, hashStream);

			// sign the data and get space
			sign.sign();
			byte[] extValues = new byte[sign.getSize(1)];

			// store the data to memory and add the extra field
			sign.write(extValues, 0, 1);
			copyEntry.addExtraField(ZipArchiveEntry.ZIP_EXTRA_CAV_SIGN, extValues);
		}

		return copyEntry;
	}

	/**
	 * Aborts the adding of a entry, removing any entries that may have been
	 * starting
	 *
	 * @throws IOException
	 *             general I/O error
	 */
	void abortEntry() throws IOException {

		// Make sure the archive is open
		if (finished) {
			throw new ArchiveException("ZIP archive finished");
		}

		//
		// Delete the current entry from the list of items so it doesn't get
		// written in the central directory.
		//
		if (currentEntry != null) {
			currentEntryStream.close();
			items.remove(currentEntry);

			// clean up files according to current create type
			switch (createType) {
			// delete and clean up file
			case CREATE_TYPE_FILE:

				// reset output stream back to the beginning and truncate the
				// file
				output.segment = currentEntry.segment;
				// The counters and the file are rewound to the entry's local header, so the next
				// entry overwrites the aborted one.
				output.bytesWritten = currentEntry.offset;
				file.seek(currentEntry.offset);
				file.setLength(currentEntry.offset);
				break;

			// Stream mode cannot take back bytes already written. The entry's data stays in the
			// archive, but it is not listed in the central directory because it was removed from
			// items above.
			case CREATE_TYPE_STREAM:

				// the local header is already written, so finish the entry's
				// data in the archive
				closeEntry();
				break;

			// delete temp file
			case CREATE_TYPE_TEMP_STREAM:

				// delete temp file and reset values
				currentTempFile.delete();
				currentTempFile = null;
				break;

			// should never occur
			default:
				throw new ArchiveException("Invalid create type: " + createType);
			}

			// reset important variables to defaults
			currentEntry = null;
			currentEntryStream = null;
			currentHashStream = null;
			currentCountStream = null;
		}
	}

	/**
	 * Adds signature certificates to the archive. The certificates are simply
	 * the chain of the signature certificates.
	 *
	 * @param certList
	 *            the array of certificates to add to the archive
	 */
	void addSignCertificates(Certificate[] certList) {

		// make sure we have an object
		if (signCertList == null) {
			signCertList = new ArrayList<X509Certificate>();
		}

		// add the all of the certificates, but make sure we do not add
		// duplicates
		for (int i = 0; i < certList.length; i++) {
			// Every element must be an X509Certificate, or a ClassCastException is thrown.
			// Duplicates are detected with equals.
			X509Certificate curCert = (X509Certificate) certList[i];

			// make sure it has not already been added
			if (!signCertList.contains(curCert)) {
				signCertList.add(curCert);
			}
		}
	}

	/*
	 * +++ The following methods overrides methods from
	 * ArchiveOutputStream
	 * ------------------------------
	 * ---------------------------------
	 */

	/**
	 * Adds a new entry to the current archive and copies data from an
	 * InputStream to the archive. The size of the entry will be calculated
	 * based on how much data is copied from the InputStream.
	 *
	 * @param entry
	 *            the ArchiveEntry describing the entry
	 * @param inStream
	 *            the InputStream containing the data to add to the entry
	 *
	 * @throws IOException
	 *             general I/O error
	 */
	@Override
	public void addEntry(ArchiveEntry entry, InputStream inStream) throws IOException {

		// call to create the entry
		putNextEntry(entry, null);

		// now copy the data from the InputStream to the ZipArchive
		try {
			copyStream(inStream, this);
		} catch (IOException exce) {

			// abort the entry addition and throw the same exception back
			abortEntry();
			// Only an IOException aborts the entry. Other exceptions leave it open for the next
			// closeEntry or finish.
			throw exce;
		}

		// call close to finished with entry
		closeEntry();
	}

	/**
	 * Add a file to the archive at the root of the archive
	 *
	 * @param inFile
	 *            the File object of the file or directory to add
	 * @param entryName
	 *            the full path name of the entry to be created
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 *
	 * @return the ArchiveEntry object of the added entry, or null if the file
	 *         was skipped.
	 */
	@Override
	public ZipArchiveEntry addFile(File inFile, String entryName) throws IOException {

		// make sure there is a entry name
		if (entryName == null) {

			// if we are storing the full path, get the absolute path
			if (pathStore == 0 || pathStore == 2) {
				entryName = inFile.getName();
			} else if (pathStore == 1) {
				String absPath = inFile.getAbsolutePath();

				if (relativePath != null && absPath.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1)) {
					// The matched prefix and the separator after it are cut off. For example, a
					// relativePath of "/data" (length 5) and an absolute path of "/data/a/b.txt"
					// give "a/b.txt".
					entryName = absPath.substring(relativePathLen + 1);
				} else {
					entryName = absPath;
				}

			} else {
				entryName = inFile.getAbsolutePath();
			}
		}

		// create the ZipEntry object to use
		ZipArchiveEntry curEntry = new ZipArchiveEntry(entryName, inFile);
		// 0666 is an octal Unix mode: read and write for owner, group and others.
		curEntry.setUnixMode(0666);

		// get access to the file input stream if we are a file
		InputStream inStream;
		if (inFile.isFile()) {
			inStream = new FileInputStream(inFile.getPath());
			curEntry.setAttributes(128);
		} else if (inFile.isDirectory()) {
			inStream = null;
			curEntry.setAttributes(16);
		} else {
			throw new FileNotFoundException(inFile.getPath());
		}

		// let the filter listener decide whether to add the file
		if (entryFilterListener != null) {
			// A result of 1 skips the file and returns null, and 2 throws. Any other value adds
			// the file. The opened input stream is closed on both early exits.
			int filterResult = entryFilterListener.onFilterEntry(this, curEntry, 1);

			// don't add the file
			if (filterResult == 1) {
				if (inStream != null) {
					inStream.close();
				}
				return null;
			}

			// reject the file with an error
			if (filterResult == 2) {
				if (inStream != null) {
					inStream.close();
				}
				throw new ArchiveException();
			}
		}

		// start the new entry in the archive
		startEntry(curEntry, inFile.getAbsolutePath(), true);

		// only add stream if there is one to add
		if (inStream != null) {
			try {
				copyStream(inStream, this);
			} catch (IOException e) {
				// The entry is removed from the archive before the copy error is passed on.
				abortEntry();
				throw e;
			}
		}

		// close the entry to finish adding the entry
		closeEntry();

		// return the new entry
		return curEntry;
	}

	/**
	 * Add a file to the archive at the root of the archive
	 *
	 * @param inPathName
	 *            the string containing the full path of the file to add
	 * @param entryName
	 *            the full path name of the entry to be created
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 *
	 * @return the ArchiveEntry object of the added entry.
	 */
	@Override
	public ZipArchiveEntry addFile(String inPathName, String entryName) throws IOException {
		return addFile(new File(inPathName), entryName);
	}

	/**
	 * Adds a certificate as an recipient of the encrypted files. This means
	 * that when encrypting the files, the session must have a matching private
	 * key to the certificate to unencrypt the archive entity.
	 *
	 * @param recipientCert
	 *            the certificate that is recipient of the encryption key
	 */
	@Override
	public void addRecipient(X509Certificate recipientCert) {

		// make sure we have an object
		if (recipientCert == null) {
			throw new NullPointerException("Recipient certificate is null");
		}

		// add the certificate to the list, unless strong central directory
		// encryption has already started
		if ((zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) <= 0 || cryptMaster == null) {
			// If the central directory is already encrypted under a master key, the change is
			// silently ignored. Otherwise the master is dropped, so the next encrypted entry
			// builds a new one from the updated list.
			recipients.add(recipientCert);
			cryptMaster = null;
		}
	}

	/**
	 * Removes all recipient certificates, unless strong central directory
	 * encryption has already started.
	 */
	@Override
	public void clearRecipients() {

		// we need to clear out the master certificate list, so all files will
		// start over, with a blank recipients
		if ((zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) <= 0 || cryptMaster == null) {
			recipients.clear();
			cryptMaster = null;
		}
	}

	/**
	 * Closes the ZIP archive. This archive can no longer be used after this
	 * method has been called.
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 */
	@Override
	public void close() throws IOException {

		// make sure central directory is written, only if the archive is open
		// otherwise just mark the archive as closed
		finish();

		// delete the current temp file if needed
		if (currentTempFile != null) {
			// finish has already closed any open entry. What remains here is a temp file left by
			// an aborted or failed entry.
			currentTempFile.delete();
			currentTempFile = null;
		}

		// close all of the streams
		if (output != null) {
			output.close();
			output = null;
		}

		// close the file if we are using a file
		if (file != null) {
			file.close();
			file = null;
		}
	}

	/**
	 * Closes the current entry being added to the ZIP Archive and writes its
	 * sizes and checksum to the archive.
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 */
	@Override
	public void closeEntry() throws IOException {

		// Make sure the archive is open
		if (finished) {
			throw new ArchiveException("ZIP archive finished");
		}

		// make sure that there is a current entry, otherwise the close could be
		// entered twice
		if (currentEntry != null) {

			// flush and close the output stream
			currentEntryStream.close();

			// fill in values in the local file entry
			currentEntry.crc32 = (int) (currentHashStream.getCrc() & 0xFFFFFFFF);
			// The size comes from the hash stream's count, which replaces the running total kept
			// by write(). compressSize comes from the counting stream, so it includes any
			// encryption header bytes.
			currentEntry.size = currentHashStream.getCount();
			currentEntry.compressSize = currentCountStream.getCount();

			// write the internal attribute of the file by checking if we know
			// if
			// the file is binary or text, or if we should guess what type of
			// data it is
			switch (contentType) {

			// text file, so be explicit and set the text file bit
			case 1:
				currentEntry.internalAttrib |= ZipArchiveEntry.ZIP_ATTRIB_ASCII;
				break;

			// binary file, so clear the text file bit, make sure it is clear
			case 2:
				currentEntry.internalAttrib &= ~ZipArchiveEntry.ZIP_ATTRIB_ASCII;
				break;

			// auto content type, simply check what the hash stream determined
			default:
				// In auto mode the text bit is only ever set, never cleared.
				if (currentHashStream.getContentType() == 1) {
					currentEntry.internalAttrib |= ZipArchiveEntry.ZIP_ATTRIB_ASCII;
				}
				break;
			}

			// add the signature of each signer as an extra field
			if (currentHashStream.listeners != null) {
				// Signature fields are added before the header is written. In file and temp modes
				// they appear in the local header. In stream mode the local header is already out,
				// so they reach only the central directory.
				for (int i = 0; i < currentHashStream.listeners.length; i++) {
					DataListener curListener = currentHashStream.listeners[i];

					// sign data and get space
					curListener.sign();
					byte[] extValues = new byte[curListener.getSize(1)];

					// store data to memory and add extra field to entry
					curListener.write(extValues, 0, 1);
					currentEntry.addExtraField(ZipArchiveEntry.ZIP_EXTRA_CAV_SIGN, extValues);
				}
			}

			// system dependent actions
			switch (createType) {
			// write the updated local header values
			case CREATE_TYPE_FILE:
				// output writes through the same descriptor as file. Seeking file back to the
				// entry offset makes the header land on the placeholder. Seeking to endOffset
				// afterwards lets the next entry append after this entry's data.
				long endOffset = output.getBytesWritten();

				// write the entry local header
				file.seek(currentEntry.offset);
				output.setKeepTogether(true);
				int writeCount = currentEntry.writeLocalHeader(output, headerFlags);
				// The header was written over the reserved placeholder, not appended, so its bytes
				// are taken back off the counter. Without this, every later offset would be too
				// large by the header length. For example, a 46-byte header would shift the next
				// entry's recorded offset by 46.
				output.addBytesWritten(-writeCount);
				output.setKeepTogether(false);
				file.seek(endOffset);
				break;

			// write the data descriptor after the entry data
			case CREATE_TYPE_STREAM:

				// write the data descriptor
				output.setKeepTogether(true);
				// The data descriptor carries the CRC and sizes that the local header could not
				// hold when it was written.
				currentEntry.writeDataDescriptor(output, headerFlags);
				output.setKeepTogether(false);
				break;

			// write the header and copy the contents to the archive
			case CREATE_TYPE_TEMP_STREAM:

				// write the local header and copy from the temp file to the
				// archive
				output.setKeepTogether(true);
				currentEntry.writeLocalHeader(output, headerFlags);
				output.setKeepTogether(false);
				// copyStream closes the temp file's input stream, so the delete below can remove
				// it.
				copyStream(new FileInputStream(currentTempFile), output);

				// close and delete the temp file
				currentTempFile.delete();
				currentTempFile = null;
				break;

			// should never occur
			default:
				throw new ArchiveException("Invalid create type: " + createType);
			}

			// notify that we have finished with the entry
			if (progressListener != null) {
				progressListener.onProgressEnd(this, currentEntry, 10, null, 0);
			}

			// reset important variables to defaults
			currentEntry = null;
			currentEntryStream = null;
			currentHashStream = null;
			currentCountStream = null;
		}
	}

	/**
	 * Copies data from the input stream to the output stream
	 *
	 * @param inStream
	 *            the InputStream to copy from
	 * @param outStream
	 *            the OutputStream to copy to
	 *
	 * @return the long number of bytes copied
	 * @throws java.io.IOException
	 *             general I/O error
	 */
	protected long copyStream(InputStream inStream, OutputStream outStream) throws IOException {
		byte[] copyBuffer = new byte[BUFFER_SIZE];

		// copy all of the bytes to the output stream, counting how many
		// bytes we copy
		long copyCount = 0;
		try {
			int readCount = inStream.read(copyBuffer);

			// The loop ends when read returns -1 at end of stream. The input stream is closed
			// whether the copy finishes or fails.
			while (readCount > 0) {
				outStream.write(copyBuffer, 0, readCount);
				copyCount += readCount;

				// read the next block of data
				readCount = inStream.read(copyBuffer);
			}
		} finally {
			// close the input stream
			inStream.close();
		}

		return copyCount;
	}

	/**
	 * Creates an ZipEntry object describing the file being added to the
	 * ZipArchive.
	 *
	 * @param inFile
	 *            the File object of the file or directory to add
	 * @param entryName
	 *            the full path name of the entry to be created
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 * @throws IllegalArgumentException
	 *             file and archive entry are both null.
	 *
	 * @return the ArchiveEntry object of the added entry.
	 */
	@Override
	public ZipArchiveEntry createArchiveEntry(File inFile, String entryName) throws IOException {

		// make sure there is a entry name
		if (entryName == null) {

			// if an entry name is not passed, we might be able to derive it
			// from the file
			if (inFile == null) {
				throw new IllegalArgumentException("file and entry name are both null");
			}

			//
			// if we are storing the full path, get the absolute path
			//
			if (pathStore == 0 || pathStore == 2) {
				entryName = inFile.getName();
			} else if (pathStore == 1) {
				String absPath = inFile.getAbsolutePath();

				if (relativePath != null && absPath.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1)) {
					entryName = absPath.substring(relativePathLen + 1);
				} else {
					entryName = absPath;
				}

			} else {
				entryName = inFile.getAbsolutePath();
			}
		}

		// create the ZipEntry object to use
		ZipArchiveEntry curEntry = new ZipArchiveEntry(entryName, inFile);
		curEntry.setUnixMode(0666);

		// get access to the file information if we know about it
		if (inFile != null) {
			// When only a name is given with a null file, no attributes are set.
			if (inFile.isFile()) {
				curEntry.setAttributes(128);
			} else if (inFile.isDirectory()) {
				curEntry.setAttributes(16);
			} else {
				throw new FileNotFoundException(inFile.getPath());
			}
		}

		return curEntry;
	}

	/**
	 * Enumeration of the ZipEntry objects that are to be added to the archive.
	 *
	 * @return an Enumeration of ZipEntry objects of each entry to be added to
	 *         the ZipArchive.
	 */
	@Override
	public Enumeration<? extends ZipArchiveEntry> entries() {
		// The enumeration runs over the live list. Adding an entry while enumerating makes the
		// next step throw a ConcurrentModificationException.
		return Collections.enumeration(items);
	}

	/**
	 * Flush remaining bytes to the archive and close the archive.
	 *
	 * @throws Throwable
	 *             general error
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			// An unclosed stream gets its central directory written when it is finalized.
			close();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Complete the adding of entries to the archive by writing the central
	 * directory, without closing the archive file.
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 */
	@Override
	public void finish() throws IOException {
		// close the current entry if it is open
		if (currentEntry != null) {
			// This must run before finished is set, because closeEntry throws once the archive is
			// finished.
			closeEntry();
		}

		// ensure that the archive has not already been closed, and then write
		// the central branch of the zip file
		if (!finished) {
			// finished is set first, so a second finish or close writes nothing more.
			finished = true;

			// get the current offset and disk and remember it for the end
			// central header
			long offset = output.getBytesWritten();
			int startSegment = output.getSegment();
			boolean encrypt = false;

			// create the counting output stream to monitor total bytes
			// written
			CountingOutputStream countStream = new CountingOutputStream(output, false);
			ContentOutputStream hashStream;

			// the compression method of an encrypted central directory
			int compMethod = 0;

			if ((zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) > 0 && cryptMaster != null) {
				encrypt = true;
				int compLevel;

				//
				// Compress the central directory, we compress since it makes the
				// central directory smaller.
				// Since we counting bytes, we don't have to compress to file.
				//
				switch (compressMethod) {
				case 0:
				case 8:
				case 9:
					compMethod = compressMethod;
					compLevel = compressLevel;
					break;

				// use maximum deflated compression by default
				default:
					// An encrypted central directory is compressed only with stored, deflate or
					// enhanced deflate. Any other configured method falls back to deflate at level
					// 9.
					compMethod = 8;
					compLevel = 9;
					break;
				}

				// get the encryption stream
				output.setKeepTogether(false);
				// The central directory is encrypted with the master key directly. No entry is
				// passed, so no extra field is added anywhere.
				OutputStream encryptStream = getCryptStream(null, countStream);
				encryptStream = getCompressStream(encryptStream, compMethod, compLevel);
				hashStream = new ContentOutputStream(session, encryptStream, false);
			} else {
				output.setKeepTogether(true);
				hashStream = new ContentOutputStream(session, countStream, false);
			}

			// add the signCert
			centralAuthMethod = null;
			if (signCert != null && signCertKey != null) {
				centralAuthMethod = new DataListener(session);
				centralAuthMethod.setAlgorithm(signHashAlg);
				centralAuthMethod.setCertificate(signCert);
				centralAuthMethod.initSign(signCertKey);
				hashStream.addListener(centralAuthMethod);
			}

			//
			// Write the central directory, signing is done through the
			// listener if needed. The item representing the index of the
			// first
			// entry in the archive is marked as containing the signature cert
			//
			byte[] signBuffer = null;
			byte[] recipBuffer = null;

			// set flags indicating if we have certificates
			boolean signFlag, recipFlag;
			signFlag = signCertList != null && !signCertList.isEmpty();
			// The recipient list is written only when the central directory is encrypted.
			recipFlag = encrypt && recipients != null && !recipients.isEmpty();

			// make certificate list if needed
			if (signFlag || recipFlag) {

				try {
					CertificateFactory certFac = CertificateFactory.getInstance("X.509");

					if (signFlag) {
						signBuffer = certFac.generateCertPath(signCertList).getEncoded("PKCS7");
					}

					if (recipFlag) {
						recipBuffer = certFac.generateCertPath(recipients).getEncoded("PKCS7");
					}
				} catch (CertificateException exce) {
					throw new ArchiveException(exce.getMessage());
				}
			}

			// the number of bytes written to the central directory before
			// compression and encryption
			long uncompressedSize = 0;

			// write the certificate information for the central directory,
			// and the strong encryption extra field
			if (encrypt) {
				ZipExtraFieldList extraList = new ZipExtraFieldList();

				// add the authentication method extra field if available,
				// as this is always part of the central directory
				if (centralAuthMethod != null) {
					byte[] extField = new byte[centralAuthMethod.getSize(1)];
					centralAuthMethod.write(extField, 0, 1);
					extraList.addField(ZipArchiveEntry.ZIP_EXTRA_CAV_CENTRAL_SIGN, extField);
				}

				// create the signed content extra field with the signer
				// certificate specifications if available
				if (signBuffer != null) {
					byte[] extField = new byte[signBuffer.length + 2];
					BufferUtil.save16(extField, 0, 1);
					System.arraycopy(signBuffer, 0, extField, 2, signBuffer.length);
					extraList.addField(ZipArchiveEntry.ZIP_EXTRA_CAV_STORE, extField);
				}

				// create the recipient extra field
				if (recipBuffer != null) {
					byte[] extField = new byte[recipBuffer.length + 2];
					BufferUtil.save16(extField, 0, 1);
					System.arraycopy(recipBuffer, 0, extField, 2, recipBuffer.length);
					extraList.addField(ZipArchiveEntry.ZIP_EXTRA_RECIPIENT_STORE, extField);
				}

				// get and allocate the data to write
				int extTotalSize = extraList.getTotalSize();
				if (extTotalSize > 0) {
					// 8 header bytes are added: a 4-byte signature and a 4-byte length. For
					// example, 100 bytes of fields make a 108-byte record. It goes through
					// hashStream, so it is compressed, encrypted and counted in uncompressedSize.
					byte[] streamHeader = new byte[extTotalSize + 8];

					// archive extra data record signature
					BufferUtil.save32(streamHeader, 0, 0x08064b50);
					BufferUtil.save32(streamHeader, 4, extTotalSize);
					extraList.writeTo(streamHeader, 8, extTotalSize);

					// write to stream
					hashStream.write(streamHeader);
					uncompressedSize += streamHeader.length;
				}
			}

			// write each entry's central directory header
			int itemCount = items.size();

			for (int i = 0; i < itemCount; i++) {
				ZipArchiveEntry curEntry = items.get(i);

				// add the certificate signature extra field, if we are the
				// first entry in the archive
				if (i == 0 && !encrypt) {
					// Without central encryption, the signature and signer certificates ride on
					// the first entry's central header. With no entries, they are not written.
					if (centralAuthMethod != null) {
						byte[] extField = new byte[centralAuthMethod.getSize(1)];
						centralAuthMethod.write(extField, 0, 1);
						curEntry.addExtraField(ZipArchiveEntry.ZIP_EXTRA_CAV_CENTRAL_SIGN, extField);
					}

					// add the signed-content extra field
					if (signBuffer != null) {
						byte[] extField = new byte[signBuffer.length + 2];
						BufferUtil.save16(extField, 0, 1);
						System.arraycopy(signBuffer, 0, extField, 2, signBuffer.length);
						curEntry.addExtraField(ZipArchiveEntry.ZIP_EXTRA_CAV_STORE, extField);
					}
				}

				// write the central branch of the entry header
				uncompressedSize += curEntry.writeCentralHeader(hashStream, headerFlags);
			}

			// close the stream
			hashStream.close();

			// get size written
			long centralLength = countStream.getCount();
			// hashStream was closed above, so the compressor and cipher have flushed before
			// countStream is read. centralLength is therefore the size on disk.
			long centralSize;

			// if we are signing, close the signing algorithms
			if (centralAuthMethod != null) {

				// sign the data
				centralAuthMethod.sign();

				// get the size of the central sign data
				int signDataLen = centralAuthMethod.getSize(1);

				// allocate the buffer to hold the sign and write the data
				byte[] signExtField = new byte[signDataLen + 6];

				// digital signature header signature
				BufferUtil.save32(signExtField, 0, 0x05054b50);
				BufferUtil.save16(signExtField, 4, signDataLen);
				centralAuthMethod.write(signExtField, 6, 1);

				// add to the stream and increment the central length
				countStream.write(signExtField);
				// The digital signature record adds 6 header bytes (4 signature, 2 length) to its
				// data. For example, 256 bytes of signature data add 262 bytes to centralSize.
				centralSize = signExtField.length + centralLength;
			} else {
				centralSize = centralLength;
			}

			// fill in the data of the end central directory
			centralEnd.entriesOnDisk = items.size(); // entry count on the disk
			// The disk of the end record comes from the segment now. centralDirectoryDisk keeps the
			// segment where the central directory began.
			centralEnd.diskNumber = output.getSegment(); // the disk the end central goes
												// one
			centralEnd.totalEntries = items.size(); // total count of entries
			centralEnd.centralDirectorySize = centralSize; // the size of the central branch
			centralEnd.centralDirectoryOffset = offset; // the offset to the central branch
			centralEnd.centralDirectoryDisk = startSegment; // the starting disk number in multi-file

			// if we are encrypted, set the encryption information
			if (encrypt) {
				centralEnd.centralCompressMethod = (short) compMethod; // the compression method
				centralEnd.centralCryptAlgorithm = (short) cryptAlg; // the encryption algorithm
				centralEnd.centralCryptLength = (short) cryptLen; // the encryption key length
				centralEnd.centralCryptFlags = (short) cryptFlags; // flags indicating how the
													// data is encrypted

				// if we have a sign-data structure, include it
				if (centralAuthMethod != null) {
					// compressedSize excludes the signature record, which is written outside the
					// encrypted stream. uncompressedSize counts the bytes written before
					// compression.
					centralEnd.centralHashAlgorithm = centralAuthMethod.getAlgorithm();
				}

				// set the compressed and uncompressed length of the signed
				// data
				centralEnd.centralCompressedSize = centralLength; // compressed length of central
				// directory
				centralEnd.centralUncompressedSize = uncompressedSize; // uncompressed length of central
				// directory
			}

			// write the end central to the file
			output.setKeepTogether(true);
			// The end record is given the current archive position at which it is written.
			centralEnd.writeTo(countStream, output.getBytesWritten());
			output.setKeepTogether(false);
			countStream.flush();
		}
	}

	/**
	 * Retrieves the comment for the archive. This is a comment associated with
	 * the entire archive and is not the same as individual comments that can be
	 * placed on individual entries.
	 *
	 * @return a String object containing the comment of the archive.
	 */
	@Override
	public String getComment() {
		return centralEnd.comment;
	}

	/**
	 * Retrieves the compression level used with the current compression method
	 * for all subsequent entries added to the archive.
	 *
	 * @return an integer with the current compression level.
	 */
	@Override
	public int getCompressLevel() {
		return compressLevel;
	}

	/**
	 * Retrieves the compression method used for all subsequent entries added to
	 * the archive.
	 *
	 * @return an integer with the current compression method.
	 */
	@Override
	public int getCompressMethod() {
		return compressMethod;
	}

	/**
	 * Retrieves the compression output stream for the specified compression
	 * method used for all subsequent entries added to the archive.
	 *
	 * @param outStream
	 *            an OutputStream in which the compression stream is to be
	 *            created around
	 * @param compMethod
	 *            the compression method to use
	 * @param compLevel
	 *            the compression level to use to write
	 * @return returns the compression stream instance
	 *
	 * @throws IOException
	 *             general I/O error
	 */
	protected OutputStream getCompressStream(OutputStream outStream, int compMethod, int compLevel) throws IOException {
		OutputStream lastStream = outStream;

		// check if we can use this write
		if (!(allowCompress(compMethod))) {
			// The license check runs before any stream is created, so an unlicensed method writes
			// no bytes.
			throw new ArchiveException("Compression method not licensed");
		}

		// create the compression stream to the given file
		switch (compMethod) {
		// deflate compression
		case 8:
			lastStream = new DeflateOutputStream(lastStream, compLevel, true);
			break;

		// enhanced deflate compression
		case 9:
			// Enhanced deflate differs from method 8 only by the false flag passed to the deflate
			// stream.
			lastStream = new DeflateOutputStream(lastStream, compLevel, false);
			break;

		// DCL Imploded compression
		case 10:
			// the low bit of the level selects the mode, the rest is the
			// dictionary size
			int implodeMode = (compLevel & 1) == 1 ? 1 : 0;
			// Clearing the low bit leaves the dictionary size. For example, a level of 4097 gives
			// mode 1 with 4096, and 2048 gives mode 0 with 2048.
			lastStream = new ImplodeOutputStream(lastStream, implodeMode, compLevel & 0xFFFE);
			break;

		// BZip2 compression
		case 12:
			lastStream = new BZip2CompressorOutputStream(lastStream, compLevel);
			break;

		// LZMA compression
		case 14:
			int lzmaDictSize;

			// get the size of the dictionary to use, if the file max size is 0,
			// we don't know the size so we use a small dictionary, otherwise
			// the dictionary is the entry size rounded up to 512 bytes, up to
			// the maximum dictionary size
			if (currentMaxSize >= MAX_LZMA_DICTIONARY_SIZE) {
				lzmaDictSize = MAX_LZMA_DICTIONARY_SIZE;
			} else if (currentMaxSize <= 0) {
				lzmaDictSize = 0x1000;
			} else {
				// The known size is rounded up to a multiple of 512. For example, 1000 bytes gives
				// 1000 / 512 = 1, plus 1 for the remainder of 488, which is 2 * 512 = 1024.
				// Exactly 512 bytes stays 512. Sizes of 16 MB or more are capped at
				// MAX_LZMA_DICTIONARY_SIZE, and an unknown size of 0 uses 0x1000.
				lzmaDictSize = (int) (currentMaxSize / 512 + (currentMaxSize % 512 > 0 ? 1 : 0));
				lzmaDictSize *= 0x200;
			}

			// write the LZMA encoding version and algorithm used
			outStream.write(new byte[] { (byte) 4, (byte) 0x41, (byte) 5, (byte) 0 });

			// create the LZMA coder using the LZMA compressor
			LZMAOutputStream lzmaStream = new LZMAOutputStream(outStream);

			lzmaStream.SetDictionarySize(lzmaDictSize);
			lzmaStream.SetNumFastBytes(128);
			lzmaStream.SetMatchFinder(1);
			lzmaStream.SetEndMarkerMode(true);
			lzmaStream.SetLcLpPb(3, 0, 2);

			lastStream = lzmaStream;
			break;

		// PPM-D compression
		case 98:

			//
			// PPM-D writes a 16-bit properties value holding the memory size
			// and the model order
			//
			compLevel = Math.max(compLevel, 2);
			compLevel = Math.min(compLevel, 16);

			// The level is clamped to 2..16, so compLevel - 1 fits the low four bits. The memory
			// value is fixed at 16. For example, level 8 gives (15 << 4) | 7 = 0xF7: low byte
			// 0xF7, high byte 0. The low byte is written first.
			int ppmdProperties = ((16 - 1) << 4) | (compLevel - 1);
			outStream.write(ppmdProperties & 0x00FF); // PPMD properties low
														// byte
			outStream.write(ppmdProperties >>> 0x08);

			lastStream = new PPMDOutputStream(outStream, 16, compLevel);
			break;

		// no compression
		case 0:
			break;

		// should never occur
		default:
			throw new ArchiveException("Invalid compression method");
		}

		return lastStream;
	}

	/**
	 * Retrieves the content type used for entries added to the archive.
	 *
	 * @return 0 for automatic detection, 1 for text or 2 for binary content.
	 */
	@Override
	public int getContentType() {
		return contentType;
	}

	/**
	 * Retrieves the encryption algorithm for all files added to the archive.
	 *
	 * @return an integer with the current algorithm.
	 */
	@Override
	public int getCryptAlgorithm() {
		return cryptAlg;
	}

	/**
	 * Retrieve the flags describing encryption methods for the archive headers.
	 * These can determine if passwords or certificate keys, or both, are needed
	 * to read files from the archive. Bit 1 marks password encryption, bit 2
	 * certificate encryption.
	 *
	 * @return the flags that describe the encryption methods for this archive
	 */
	@Override
	public int getCryptFlags() {

		// return immediately
		return cryptFlags;
	}

	/**
	 * Retrieves the encryption length for all files added to the archive.
	 *
	 * @return an integer with the current key length.
	 */
	@Override
	public int getCryptLength() {
		return cryptLen;
	}

	/**
	 * Retrieves the encryption stream.
	 *
	 * @param item
	 *            the ZipEntry object of the entry to encrypt
	 * @param outStream
	 *            the OutputStream where the first byte of encrypted entry is
	 *            written
	 *
	 * @return the encryption stream to which the streams after it can write the
	 *         plain text bytes
	 * @throws java.io.IOException
	 *             genreal I/O error
	 */
	protected OutputStream getCryptStream(ZipArchiveEntry item, OutputStream outStream) throws IOException {
		OutputStream lastStream = outStream;

		// check if we encrypt the file
		if (cryptAlg != 0) {

			// make sure we can encrypt the data
			if (!(allowEncrypt(cryptAlg))) {
				throw new ArchiveException("Encryption method not licensed");
			}

			// handle RALRIZO encryption
			if (cryptAlg == 1) {
				// Traditional encryption needs the entry and uses the password directly. No strong
				// encryption header or master key is involved.
				lastStream = new EncryptingOutputStream(outStream, item, password);
			} else {

				// the size of the length of the AES data has is 4 bytes
				byte[] saveBuffer = new byte[4];
				byte[] randBuffer;
				int randSize;

				try {
					// create the random data used for the seed of the
					// encryption
					randBuffer = provider.randomBytes(ENCRYPT_DEFAULT_IV_SIZE);

					//
					// write the random data (initialization vector) to the
					// archive and the entry header
					//
					randSize = randBuffer.length;
					// A 2-byte IV length and the 16-byte IV are written unencrypted ahead of the
					// encryption header, 18 bytes in all.
					BufferUtil.save16(saveBuffer, 0, randSize);
					outStream.write(saveBuffer, 0, 2);
					outStream.write(randBuffer);

					//
					// if there isn't an AES encryption master, then create
					// one
					//
					if (cryptMaster == null) {
						// The master key is built once and reused by every later entry until the
						// password, recipients or algorithm change. Each entry then derives its
						// own child key from a fresh IV.
						int encryptFlags = cryptFlags;

						//
						// Now we can enforce password and certificate
						// encryption
						//
						if (!(allowEncryptPassword())) {
							encryptFlags &= ~ZipArchiveEntry.CRYPT_PASSWORD_KEY;
						}

						if (!(allowEncryptCertificate())) {
							encryptFlags &= ~ZipArchiveEntry.CRYPT_CERTIFICATE_KEY;
						}

						if ((encryptFlags & 3) == 0) {
							throw new ArchiveException("Encryption method not licensed");
						}

						if ((encryptFlags & ZipArchiveEntry.CRYPT_CERTIFICATE_KEY) != ZipArchiveEntry.CRYPT_CERTIFICATE_KEY) {
							// 0x4000 is kept only while certificate encryption (bit 2) is in use.
							encryptFlags &= ~0x4000;
						}

						// create the master key
						cryptMaster = new StrongEncryptionHeader(session, provider);
						cryptMaster.configure(encryptFlags, cryptAlg, cryptLen);

						// assign the recipents to the master key
						cryptMaster.certificates = recipients;

						// unlock the master key
						cryptMaster.unlock(password);
					}

					// derive a child cipher object
					StrongEncryptionHeader enHeader = cryptMaster.deriveChild(randBuffer);

					// create the encryption stream
					OutputStream aesStream = enHeader.createEncryptStream(outStream, randBuffer);

					//
					// write the strong encryption header without its
					// verification data; the verification data is written
					// through the encryption stream below.
					//
					byte[] headerData = new byte[enHeader.getSize(3)];
					enHeader.writeHeader(headerData, 0, 3);

					// write the header length and the header
					BufferUtil.save32(saveBuffer, 0, headerData.length);
					outStream.write(saveBuffer, 0, 4);
					// The length field counts the whole header, but the verification data is left
					// off here. For example, if getSize(3) were 40 and the verification data 16,
					// then 24 bytes go out plain and the length says 40.
					outStream.write(headerData, 0, headerData.length - enHeader.verificationData.length);

					// store the encryption information in the local header
					if (item != null) {

						// set the encryption header
						headerData = new byte[enHeader.getSize(2)];
						enHeader.writeHeader(headerData, 0, 2);
						item.addExtraField(ZipArchiveEntry.ZIP_EXTRA_STRONG_ENCRYPT, headerData);

						// now bump up the version needed to extract
						item.computeVersionToExtract(cryptMaster.getMinimumSize());
					}

					// write the verification data for the strong encryption
					// header
					aesStream.write(enHeader.verificationData);
					// The verification data becomes the first encrypted bytes. Entry data follows
					// it through the same stream.
					lastStream = aesStream;
				}

				// catch all java.security exceptions
				catch (GeneralSecurityException exce) {
					// Only the exception message is carried into the ArchiveException.
					throw new ArchiveException(exce.getMessage());
				}

			}
		}

		return lastStream;
	}

	/**
	 * Retrieves a ZipEntry object for a specific file in the archive.
	 *
	 * @param index
	 *            the index of the entry to get in the archive
	 *
	 * @return a ZipEntry object describing the entry at the given index
	 */
	@Override
	public ZipArchiveEntry getEntry(int index) {

		// retrieve the specified entry, and return
		return items.get(index);
	}

	/**
	 * Retrieves a ZipEntry object for a specific file in the archive. The entry
	 * name specified must match the entry path name or the method will return
	 * null.
	 *
	 * @param fileName
	 *            the name of the entry to get the archive
	 *
	 * @return a ZipEntry object describing the entry with the given name
	 */
	@Override
	public ZipArchiveEntry getEntry(String fileName) {
		// Backslashes are turned into slashes, and the comparison is case-sensitive. If names
		// repeat, the first entry added wins.
		ZipArchiveEntry curItem = null;

		// make sure we map Windows path separator
		fileName = fileName.replace('\\', '/');

		// for each entry, check if this is the entry we are looking for
		for (Iterator<ZipArchiveEntry> i = items.iterator(); i.hasNext();) {
			curItem = i.next();

			// if this is the entry name, return the entry info
			if (curItem.name.equals(fileName)) {
				return curItem;
			}
		}

		return null;
	}

	/**
	 * Returns the file for this output stream. Returns null, as the file is
	 * null and not part of this object.
	 *
	 * @return null
	 */
	@Override
	public File getFile() {
		// This returns null even when the stream was created on a RandomAccessFile.
		return null;
	}

	/**
	 * Get the value of the current line translate mode value.
	 *
	 * @return the current line translate mode value
	 */
	@Override
	public int getLineTranslate() {
		return lineTranslate;
	}

	/**
	 * Retrieves the specified recipient in the list.
	 *
	 * @param index
	 *            the index in the list to get the recipient
	 *
	 * @return the recipient certificate at the specified position in the list
	 */
	@Override
	public X509Certificate getRecipient(int index) {
		return recipients.get(index);
	}

	/**
	 * Returns the size of the list of recipients.
	 *
	 * @return the size of the list of recipients
	 */
	@Override
	public int getRecipientCount() {
		return recipients.size();
	}

	/**
	 * Get the hashing algorithm used on certificates stored in the archive.
	 *
	 * @return the hashing algorithm used on certificates.
	 */
	@Override
	public int getSignatureHashAlgorithm() {
		return signHashAlg;
	}

	/**
	 * Returns the archive type.
	 *
	 * @return 1, the ZIP archive type
	 */
	@Override
	public int getType() {
		return 1;
	}

	/**
	 * Begins writing a new entry to the archive. Later calls to write() will
	 * write bytes to this entry until closeEntry() is called.
	 *
	 * @param artEntry
	 *            the ArchiveEntry object describing the entry
	 * @param entryName
	 *            the name of the entry was used to create the entry, otherwise
	 *            null
	 *
	 * @throws java.io.IOException
	 *             general I/O error
	 */
	@Override
	public void putNextEntry(ArchiveEntry artEntry, String entryName) throws IOException {
		startEntry(artEntry, entryName, false);
	}

	/**
	 * Set the new comment of the archive. The previous comment is replaced with
	 * this new comment.
	 *
	 * @param newComment
	 *            the new comment for this archive
	 */
	@Override
	public void setComment(String newComment) {
		centralEnd.comment = newComment;
	}

	/**
	 * Sets the compression method used to store the entries, with the default
	 * level of that method.
	 *
	 * @param compressMethod
	 *            the compression method to use, one of
	 *            <ul>
	 *            <li>0 - stored</li>
	 *            <li>8 - deflated</li>
	 *            <li>9 - enhanced deflated</li>
	 *            <li>10 - DCL imploded</li>
	 *            <li>12 - BZip2</li>
	 *            <li>14 - LZMA</li>
	 *            <li>98 - PPMd</li>
	 *            </ul>
	 * @throws IllegalArgumentException
	 *             if the method is NOT one of the compression methods listed
	 *             above.
	 */
	@Override
	public void setCompressMethod(int compressMethod) {
		// A level of 0 picks each method's default: 9 for methods 8, 9 and 12; 8 for method 98;
		// 4096 for method 10.
		setCompressMethod(compressMethod, 0);
	}

	/**
	 * Set the compression method used by the archive for the next entries added
	 * to the archive.
	 *
	 * @param compressMethod
	 *            the new compression method
	 * @param compressLevel
	 *            the new compression level, 0 for the default of the method
	 *
	 * @throws IllegalArgumentException
	 *             if the method is not supported or if the compression level
	 *             is invalid
	 */
	@Override
	public void setCompressMethod(int compressMethod, int compressLevel) {
		// make sure this is a valid compression method integer
		switch (compressMethod) {
		case 0:
			break;

		case 8:
		case 9:

			// if the compression level is out of range
			if (compressLevel < 0 || compressLevel > 9) {
				throw new IllegalArgumentException("Invalid compression level " + compressLevel);
			}

			// if the compression level is 0, then use default
			if (compressLevel == 0) {
				compressLevel = 9;
			}
			break;

		case 12:

			// if the compression level is out of range
			if (compressLevel < 0 || compressLevel > 9) {
				throw new IllegalArgumentException("Invalid compression level " + compressLevel);
			}

			// if the compression level is 0, then use default
			if (compressLevel == 0) {
				compressLevel = 9;
			}
			break;

		// Levels for LZMA and stored are taken without any check. getCompressStream ignores the
		// level for both.
		case 14:
			break;

		case 98:

			if (compressLevel == 0) {
				compressLevel = 8;
			} else if (compressLevel < 2 || compressLevel > 16) {
				throw new IllegalArgumentException("Invalid compression level " + compressLevel);
			}
			break;

		case 10:

			// the dictionary size must be 1024, 2048 or 4096; the low bit
			// selects the implode mode
			if (compressLevel == 0) {
				compressLevel = 4096;
			} else {
				// The dictionary size is checked with the mode bit removed, so 1025, 2049 and 4097
				// are also accepted. A level of 0 becomes 4096, which is mode 0.
				int dictionarySize = compressLevel & 0x0000FFFE;

				if (dictionarySize != 1024 && dictionarySize != 2048 && dictionarySize != 4096) {
					throw new IllegalArgumentException("Invalid DCL Impode compression level " + compressLevel);
				}
			}
			break;

		default:
			throw new IllegalArgumentException("Compression method not supported " + compressMethod);
		}

		this.compressMethod = compressMethod;
		this.compressLevel = compressLevel;
	}

	/**
	 * Set the type of content to be the archive. Can specify files to be of
	 * text type, binary type, or have the type guessed from the data being
	 * added to the archive.
	 *
	 * @param newType
	 *            0 for automatic detection, 1 for text or 2 for binary
	 */
	@Override
	public void setContentType(int newType) {
		switch (newType) {
		case 0:
		case 1:
		case 2:
			contentType = newType;
			break;

		default:
			throw new IllegalArgumentException("Invalid content type " + newType);
		}
	}

	/**
	 * Set the encryption algorithm to use on the next entries added to the
	 * archive. Ignored once strong central directory encryption has started.
	 * The valid values are:
	 * <ul>
	 * <li>0 - no encryption</li>
	 * <li>1 - RALRIZO traditional</li>
	 * <li>26115 - 3DES 168-bit</li>
	 * <li>26126 - 128-bit AES</li>
	 * <li>26127 - 192-bit AES</li>
	 * <li>26128 - 256-bit AES</li>
	 * </ul>
	 *
	 * @param cryptAlg
	 *            an integer describing the new algorithm
	 */
	@Override
	public void setCryptAlgorithm(int cryptAlg) {
		setCryptAlgorithm(cryptAlg, 0);
	}

	/**
	 * Set the encryption algorithm to use on the next entries added to the
	 * archive. Ignored once strong central directory encryption has started.
	 * The key length is derived from the algorithm. The valid values are:
	 * <ul>
	 * <li>0 - no encryption</li>
	 * <li>1 - RALRIZO traditional</li>
	 * <li>26115 - 3DES 168-bit</li>
	 * <li>26126 - 128-bit AES</li>
	 * <li>26127 - 192-bit AES</li>
	 * <li>26128 - 256-bit AES</li>
	 * </ul>
	 *
	 * @param cryptAlg
	 *            an integer describing the new algorithm
	 * @param cryptLen
	 *            an integer describing the new key length
	 */
	@Override
	public void setCryptAlgorithm(int cryptAlg, int cryptLen) {
		int keyLength = 0;

		// if we have a strong encryption master, then all entries in
		// the archive must use the same algorithm and key link,
		if ((zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) > 0 && cryptMaster != null) {
			// Once the central directory is encrypted under a master key, all entries must share
			// the algorithm, so the call is silently ignored.
			return;
		} else {
			switch (cryptAlg) {
			case 0:
				break;

			case 1:
				keyLength = 96;
				break;

			case 26115:
				keyLength = 168;
				break;

			case 26126:
				keyLength = 128;
				break;

			case 26127:
				keyLength = 192;
				break;

			case 26128:
				keyLength = 256;
				break;

			default:
				throw new IllegalArgumentException("Encryption algorithm not supported: " + cryptAlg);
			}

			// store the parameters and return
			this.cryptAlg = cryptAlg;
			// The cryptLen argument is not used. The key length always comes from the algorithm,
			// for example 26127 gives 192.
			this.cryptLen = keyLength;
			cryptMaster = null;
		}
	}

	/**
	 * Set the flags describing encryption methods for the archive headers.
	 * These can determine if passwords or certificate keys, or both, are needed
	 * to read files from the archive. Bit 1 marks password encryption, bit 2
	 * certificate encryption.
	 *
	 * @param newFlags
	 *            the integer flags describing the encryption methods for the
	 *            encrypted header data blocks
	 */
	@Override
	public void setCryptFlags(int newFlags) {

		// save off the flags
		cryptFlags = newFlags;
	}

	/**
	 * Set the new value of the current line translate mode for this archive.
	 *
	 * @param newMode
	 *            the new translate mode value to use
	 */
	@Override
	public void setLineTranslate(int newMode) {
		lineTranslate = newMode;
	}

	/**
	 * Sets the password use when encrypting the archive. Ignored once strong
	 * central directory encryption has started.
	 *
	 * @param newPassword
	 *            a byte array containing the new password
	 */
	@Override
	public void setPassword(byte[] newPassword) {

		// save off the new password, assume that the other library is passing
		// the
		// bytes and we aren't going to modify it
		if ((zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) <= 0 || cryptMaster == null) {
			// The array reference is kept, so later changes to the caller's array affect keys
			// built afterwards.
			password = newPassword;
			cryptMaster = null;
		}
	}

	/**
	 * Set the signature certificate based on the certificate in the key store.
	 *
	 * @param inStore
	 *            the keystore containing the certificate
	 * @param certName
	 *            the alias of the certificate to set as the signature
	 * @param password
	 *            the password required to unlock the certificate from the store
	 *
	 * @throws KeyStoreException
	 *             Key store exception
	 * @throws NoSuchAlgorithmException
	 *             if the algorithm for recovering the key cannot be found
	 * @throws UnrecoverableKeyException
	 *             if the protection password was incorrect for the certificate
	 * @throws CertificateException
	 *             thrown on certificate errors
	 */
	@Override
	public void setSignatureCert(KeyStore inStore, String certName, char[] password) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		// make sure it is allowed
		if (!(allowSignature())) {
			return;
		}

		X509Certificate inCert = null;

		// get the certificate stored under the name
		inCert = (X509Certificate) inStore.getCertificate(certName);

		// get private key for specified cert from the key store
		Key key = inStore.getKey(certName, password);

		// use the first certificate of the chain if there is no certificate
		Certificate[] certArray = inStore.getCertificateChain(certName);
		// If the alias has no certificate of its own, the first certificate of its chain is used.
		// With neither, signCert becomes null and no signing happens.
		if (certArray != null && inCert == null) {
			inCert = (X509Certificate) certArray[0];
		}

		// set the signature cert
		setSignatureCert(inCert, key, null);

		// set the additional certificates
		if (certArray != null) {
			addSignCertificates(certArray);
		}
	}

	/**
	 * Set the signature certificate to use when signing the archive.
	 *
	 * @param inCert
	 *            the certificate to add the ZipArchive or null to clear cert
	 * @param signKey
	 *            the private key to use for signing
	 * @param certArray
	 *            an array of certificates to add to the archive
	 */
	@Override
	public void setSignatureCert(X509Certificate inCert, Key signKey, X509Certificate[] certArray) {

		// exit if we can't sign
		if (!(allowSignature())) {
			return;
		}

		// set the variables for signing
		signCert = inCert;
		// The key must be a PrivateKey, or a ClassCastException is thrown.
		signCertKey = (PrivateKey) signKey;

		// add the cert array to the archive if valid
		if (certArray != null && certArray.length > 0) {

			// insure we have a collection
			if (signCertList == null) {
				signCertList = new ArrayList<X509Certificate>();
			}

			// add the collection to the cert list
			for (int i = 0; i < certArray.length; i++) {

				// add only if there isn't this entry there yet
				if (!signCertList.contains(certArray[i])) {
					signCertList.add(certArray[i]);
				}
			}
		}
	}

	/**
	 * Sets the sign hash algorithm to use when signing the entries in the
	 * archive. Can be set to MD5, SHA-1, SHA-256, SHA-384 or SHA-512.
	 *
	 * @param newAlgorithm
	 *            an integer describing the new hash algorithm
	 */
	@Override
	public void setSignatureHashAlgorithm(int newAlgorithm) {
		switch (newAlgorithm) {
		case -32765: // MD5
		case -32764: // SHA-1
		case -32756: // SHA-256
		case -32755: // SHA-384
		case -32754: // SHA-512
			// Masking and casting return the same value. For example, -32764 & 0xFFFF is 0x8004,
			// which as a short is -32764 again. getSignatureHashAlgorithm therefore returns the
			// negative value that was passed in.
			signHashAlg = (short) (newAlgorithm & 0x0000FFFF);
			break;

		default:
			throw new IllegalArgumentException("Hash algorithm not supported: " + newAlgorithm);
		}
	}

	/**
	 * Get the number of entries in the archive.
	 *
	 * @return the number of entries.
	 */
	@Override
	public long size() {
		// The count includes directories and copied entries.
		return items.size();
	}

	/**
	 * Make sure that we are using a valid encryption provider
	 *
	 * @return true if we are encrypting, otherwise false
	 */
	protected boolean validateEncryption() {
		boolean encryptFlag = false;
		boolean certFlag = false;
		// Bits 1 and 2 are recomputed from the password and recipient list at every entry start.
		// Values in those bits set through setCryptFlags do not survive. A password with no
		// algorithm chosen defaults to 26128.
		cryptFlags &= ~3;

		//
		// Set password flag
		//
		if (password != null) {
			encryptFlag = true;
			cryptFlags |= ZipArchiveEntry.CRYPT_PASSWORD_KEY;
			if (cryptAlg == 0) {
				cryptAlg = 26128;
			}
		}

		//
		// Set certificate flag
		//
		if (!(recipients.isEmpty())) {
			encryptFlag = true;
			certFlag = true;
			cryptFlags |= ZipArchiveEntry.CRYPT_CERTIFICATE_KEY;
		}

		// if strong central directory encryption is requested but nothing is
		// encrypted, then disable it
		if ((zipFlags & ZIP_FLAG_FILE_NAME_ENCRYPT) > 0) {
			if (!encryptFlag) {
				// Once an entry starts with nothing to encrypt, central directory encryption is
				// turned off for the rest of the archive. Setting a password later does not turn
				// it back on.
				zipFlags &= ~ZIP_FLAG_FILE_NAME_ENCRYPT;
			} else {
				certFlag = true;
			}
		}

		//
		// If the cipher is invalid, then we need to make it AES
		//
		if (certFlag && (cryptAlg == 0 || cryptAlg == 1)) {
			// Certificates and central directory encryption need a strong algorithm. Algorithm 0
			// or traditional encryption (1) is replaced with 26128 here.
			cryptAlg = 26128;
		}

		return encryptFlag;
	}

	/**
	 * Write a byte to the ZIP entry and increment the size of the entry.
	 *
	 * @param writeValue
	 *            an int value to write to the ZipArchiveOutputStream
	 * @throws IOException
	 *             general I/O error
	 */
	@Override
	public void write(int writeValue) throws IOException {

		// Make sure the archive is open
		if (finished) {
			throw new ArchiveException("ZIP archive finished");
		}

		// make sure we have a current entry
		if (currentEntry == null) {
			throw new ArchiveException("Function sequence error, current entry is null");
		}

		// write the byte, increment entry size count
		currentEntryStream.write(writeValue);
		// This running size is provisional. closeEntry replaces it with the hash stream's count.
		currentEntry.size++;
	}

	/**
	 * Write bytes to the ZIP entry and increment the size of the entry.
	 *
	 * @param writeBuffer
	 *            a byte array containing the bytes to write
	 * @param bufferOffset
	 *            the offset in the buffer to write from
	 * @param writeCount
	 *            the number of bytes to write to the OutputStream
	 * @throws IOException
	 *             general I/O error
	 */
	@Override
	public void write(byte[] writeBuffer, int bufferOffset, int writeCount) throws IOException {

		// Make sure the archive is open
		if (finished) {
			throw new ArchiveException("ZIP archive finished");
		}

		// make sure we have a current entry
		if (currentEntry == null) {
			throw new ArchiveException("Function sequence error, current entry is null");
		}

		// increment the count of bytes actually added to the entry
		currentEntry.size += writeCount;

		// write the bytes to the entry
		currentEntryStream.write(writeBuffer, bufferOffset, writeCount);
	}
}
