package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveFile;
import com.ralrizo.archive.InputSubStream;
import com.ralrizo.archive.ItemFilter;
import com.ralrizo.archive.KeyStorePasswordListener;
import com.ralrizo.archive.LineTranslate;
import com.ralrizo.archive.LineTranslateInputStream;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.PKStatus;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.ProgressListener;
import com.ralrizo.archive.SplitArchiveListener;
import com.ralrizo.dcl.ExplodeInputStream;
import com.ralrizo.deflate.InflateInputStream;
import com.ralrizo.lzma.LZMAInputStream;
import com.ralrizo.ppmd.PPMDInputStream;
import com.ralrizo.util.BufferUtil;
import com.ralrizo.util.DateUtil;
import com.ralrizo.util.FileNameUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Represents the ZIP archive format.
 * <p/>
 * This component supports several compression methods, signatures and strong encryption.
 */
public class ZipFile extends ArchiveFile implements ZipArchiveOutput
{
	protected static final int BUFFER_SIZE = 16384; // buffer size for copying files

	protected File archiveFile; // the archive file to access
	protected String archiveName; // canonical archive path name
	protected SplitArchiveListener splitListener; // callback for split archive input/output
	protected SplitArchiveInputStream archiveStream; // stream to archive file
	protected HashMap<String, ZipArchiveEntry> items = new HashMap<String, ZipArchiveEntry>(); // the current set of entries
	protected ZipArchiveEntry[] itemsArray = null; // the current set of entries as an array

	protected PasswordListener passwordListener; // callback for reading password-encrypted files
	
	protected X509Certificate[] certStore; // local certificates used for validation (includes certificates used to sign this archive)
	protected DataListener centralAuthMethod; // signature data of the central directory, if present

	protected List<ZipCertificate> certList; // certificates matched to signatures

	protected EndOfCentralDirectory centralEnd = new EndOfCentralDirectory();

	protected byte centralSignStatus = ZipSignature.STATUS_UNKNOWN; // signature status info for the central directory
	protected byte[] password; // generic password to set for encrypted output
	protected Date evaluationDate = new Date(); // date to use for certificate checking

	protected EncryptionAlgorithms provider = new EncryptionAlgorithms(); // strong encryption algorithm provider (can be shared with multiple headers)
	protected List<StrongEncryptionHeader> cryptMaster = new ArrayList<StrongEncryptionHeader>(); // the current set of unlocked headers

	protected int compressLevel = 9;	// compression level (used by global default value)
	protected int compressMethod = ArchiveEntry.COMPRESS_METHOD_DEFLATE; // compression method (used by global default value)
	protected int contentType = 0;    // content type (used by global default value)
	protected int cryptAlg = 0;       // encryption algorithm (used by global default value)
	protected int cryptFlags = 16640; // encryption flags (used by global default value)
	protected int cryptLen = 0;       // encryption key size (used by global default value)

	protected KeyStore keyStore; // the current strong encryption keystore
	protected KeyStorePasswordListener keyStorePasswordListener; // callback to prompt for keystore passwords

	protected X509Certificate signCert; // signature certificate to use (used by global default value)
	protected Key signCertKey; // signature certificate private key (used by global default value)
	protected X509Certificate[] signCertList; // KeyList (if present) of available signing certificates (used by global default value)

	protected short signHashAlg = ArchiveEntry.HASH_SHA1; // signature hash algorithm id (used by global default value)
	protected List<X509Certificate> recipients = new ArrayList<X509Certificate>(); // public key certificates for strong encryption (used by global default value)

	/**
	 * Flag for {@link #modifyItem}: no change
	 */
	public static final int MODIFY_NONE = 0;

	/**
	 * Flag for {@link #modifyItem}: change the encryption
	 */
	public static final int MODIFY_ENCRYPTION = 0x01;

	/**
	 * Flag for {@link #modifyItem}: change the compression
	 */
	public static final int MODIFY_COMPRESSION = 0x02;

	/**
	 * Flag for {@link #modifyItem}: change the signature
	 */
	public static final int MODIFY_SIGNATURE = 0x04;

	/**
	 * Flag for {@link #modifyItem}: preserve an existing signature
	 */
	public static final int MODIFY_PRESERVE_SIGNATURE = 0x08;

	/**
	 * Construct a ZIP archive.
	 * <p/>
	 * The licensing parameters of the session limit the current object to a subset of the ZipFile
	 * features.
	 *
	 * @param session the session with licensing parameters
	 * @throws NullPointerException if the session is null
	 */
	public ZipFile(PKSession session)
	{
		if (session == null)
			throw new NullPointerException("Session is null");
		this.session = session;

		// the default relative path is the current directory
		try
			{
			setRelativePath(new File(".").getCanonicalPath());
			}
		catch (Exception e)
		{
			setRelativePath(null);
		}
	}

	/**
	 * Find certificates to use based on the issuer/serial information
	 *
	 * @param issuerSerial the information with certificate issuer/serial
	 * @param evalDate     the date for certificate checking
	 * @return the certificate verification info or null if not found
	 */
	ZipCertificate findCertificate(IssuerSerial issuerSerial, Date evalDate)
	{
		ZipCertificate zipCert;
		X509Certificate x509Cert;

		// check imported certificates for the signing certificate
		if (certList != null)
			{
			for (int i = 0; i < certList.size(); i++)
			{
				zipCert = certList.get(i);
				x509Cert = zipCert.getCertificate();
				if (issuerSerial.matches(x509Cert))
					return zipCert;
			}
		}

		// not found yet, check known certificates for a match
		if (certStore != null)
		{
			for (int i = 0; i < certStore.length; i++)
			{
				x509Cert = certStore[i];
				if (issuerSerial.matches(x509Cert))
				{
					zipCert = ZipCertificate.getInstance(x509Cert, evalDate, certStore, session.getTrustedKeyStore());
					if (certList == null)
						certList = new ArrayList<ZipCertificate>();
					certList.add(zipCert);
					return zipCert;
				}
			}
		}
		return null;
	}

	/**
	 * Extract a single archive entry to a stream.
	 *
	 * @param src       the entry to extract
	 * @param entryName the name to use (to avoid getName() synchronization problems)
	 * @param extract   0 for normal extract, 1 for raw extract, 2 for decrypted (still compressed) extract
	 * @return a stream for reading the data or null if not supported
	 * @throws IOException if an I/O error occurs
	 */
	InputStream openEntryStream(ArchiveEntry src, String entryName, int extract) throws IOException
	{
		InputStream stream;
		ExtractInputStream extractStream;
		PendingZipEntry pendingEntry;
		ZipArchiveEntry oldEntry;

		if (src == null)
			throw new NullPointerException("Entry is null");

		// directories have null stream
		stream = null;
		extractStream = null;
		if (!src.isDirectory())
			{
			if (src instanceof PendingZipEntry)
			{
				// read the data of the pending entry
				pendingEntry = (PendingZipEntry)src;
				stream = pendingEntry.openStream();
				stream = getProgressInputStream(stream, src, ProgressListener.PROGRESS_EXTRACT, entryName, pendingEntry.size, true);
				extractStream = new ExtractInputStream(stream, entryName);
			}
			else
				if (src instanceof ZipArchiveEntry)
			{
				// an actual archived entry, process it from the archive stream
				oldEntry = (ZipArchiveEntry)src;

				if (archiveStream == null)
					throw new ArchiveException("Archive is closed");
				archiveStream.seekSegment(oldEntry.segment, oldEntry.offset);

				// skip the local header
				new ZipArchiveEntry().readLocalHeader(archiveStream);

				// get the raw compressed stream
				InputSubStream subStream = new InputSubStream(archiveStream, src.getCompressSize());

				// check for raw extract
				if (extract == 1)
				{
					stream = getProgressInputStream(subStream, src, ProgressListener.PROGRESS_COPY, entryName, oldEntry.compressSize, false);
					extractStream = new ExtractInputStream(stream, entryName);
					return extractStream;
				}

				// check the version needed to extract
				if (oldEntry.versionToExtract > 64)
				{
					reportProgressResult(src, ProgressListener.PROGRESS_VERSION_CHECK, entryName, oldEntry.versionToExtract);
					return null;
				}

				// decrypt if required
				InputStream decryptStream = decryptEntryStream(subStream, oldEntry);
				if (decryptStream == null)
					return null;

				// check for decrypted extract only
				if (extract == 2)
				{
					stream = getProgressInputStream(decryptStream, src, ProgressListener.PROGRESS_COPY, entryName, oldEntry.compressSize, false);
					extractStream = new ExtractInputStream(stream, entryName);
					return extractStream;
				}

				// decompress the stream
				stream = getDecompressStream(decryptStream, oldEntry.getCompressMethod(), oldEntry.size);
				if (stream == null)
					return null;
				stream = getProgressInputStream(stream, src, ProgressListener.PROGRESS_EXTRACT, entryName, src.getSize(), false);

				// return the extract stream (WinZip AES data has no CRC check)
				boolean checkCrc = (oldEntry.compressMethod != ZipArchiveEntry.COMPRESS_METHOD_WINZIP_AES);
				CrcInputStream crcStream = new CrcInputStream(session, stream, checkCrc);

				// is signature checking allowed?
				if (allowSignature(false))
				{
					// add any signatures as detected in the headers
					int count = oldEntry.getExtraFieldCount();
					for (int i = 0; i < count; i++)
					{
						ZipExtraField field = oldEntry.getExtraField(i);
						if (field.getID() == ZipArchiveEntry.ZIP_EXTRA_CAV_SIGN)
						{
							// load the signing data
							DataListener signData = new DataListener(session);
							signData.read(field.getData(), 0, 0);

							// find the signing certificate
							ZipCertificate zipCert = findCertificate(signData.issuerSerial, evaluationDate);
							if (zipCert != null)
							{
								signData.initVerify(zipCert.getCertificate());
								crcStream.addListener(signData);
							}
						}
					}
				}

				// translate the stream
				if (lineTranslate == LineTranslate.NONE)
					extractStream = new ExtractInputStream(crcStream, entryName);
				else
					{
					int sysId = oldEntry.version >> 8;
					InputStream txlStream;
					if ((oldEntry.internalAttrib & ZipArchiveEntry.ZIP_ATTRIB_VAR_REC_LEN) > 0 && (sysId == ZipArchiveEntry.OS_MVS || sysId == ZipArchiveEntry.OS_400))
						txlStream = new VariableRecordInputStream(crcStream, lineTranslate);
					else
						txlStream = new LineTranslateInputStream(crcStream, lineTranslate);
					extractStream = new ExtractInputStream(txlStream, entryName);
				}

				// save information for later status reporting
				if (oldEntry.compressMethod == ZipArchiveEntry.COMPRESS_METHOD_WINZIP_AES)
					extractStream.decrypter = (WinZipAesInputStream)decryptStream;
				extractStream.checksumStream = crcStream;
			}
		}
		return extractStream;
	}

	/**
	 * Decrypt the contents of a stream
	 *
	 * @param inputStream the encrypted stream
	 * @param archiveEntry    the entry to decrypt
	 * @return a decrypted input stream or null if not valid
	 * @throws IOException if an I/O error occurs
	 */
	InputStream decryptEntryStream(InputStream inputStream, ZipArchiveEntry archiveEntry) throws IOException
	{
		int flags = archiveEntry.getGeneralFlags();

		if (archiveEntry.isStrongEncrypted())
		{
			try
			{
				return decryptStrongStream(new BufferedInputStream(inputStream), archiveEntry);
			}
			catch (GeneralSecurityException e)
			{
				throw new ArchiveException(e.getMessage());
			}
		}

		// check for WinZip AES
		if (archiveEntry.compressMethod == ZipArchiveEntry.COMPRESS_METHOD_WINZIP_AES)
		{
			if (passwordListener == null)
				throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD, "Need password");
			WinZipAesInputStream aesStream = new WinZipAesInputStream(session, inputStream, archiveEntry);

			// ask for passwords until one matches
			InputStream decryptedStream = null;
			for (int attempt = 0; decryptedStream == null; attempt++)
			{
				// get the next password
				byte[] checkPassword = passwordListener.getPassword(this, archiveEntry, PasswordListener.PWD_ACTION_READ, attempt);
				if (checkPassword == null)
					throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD, "Need password");

				// check if password matches
				if (aesStream.verifyPassword(checkPassword))
				{
					decryptedStream = aesStream;
				}
			}
			return decryptedStream;
		}

		// check for RALRIZO decryption
		if ((flags & ZipArchiveEntry.GEN_FLAG_ENCRYPT) == 0)
		{
			return inputStream;
		}
		else
			{
			if (passwordListener == null)
				throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD, "Need password");
			DecryptingInputStream pkStream = new DecryptingInputStream(inputStream, archiveEntry);

			// ask for passwords until one matches
			InputStream decryptedStream = null;
			for (int attempt = 0; decryptedStream == null; attempt++)
			{
				// get the next password
				byte[] checkPassword = passwordListener.getPassword(this, archiveEntry, PasswordListener.PWD_ACTION_READ, attempt);
				if (checkPassword == null)
					throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD, "Need password");

				// check if password matches
				if (pkStream.checkPassword(checkPassword))
					decryptedStream = pkStream;
			}
			return decryptedStream;
		}
	}

	/**
	 * Process the extra data field entries for central directory header.
	 *
	 * @param dstEntry the entry to process
	 */
	void processCentralExtra(ZipArchiveEntry dstEntry)
	{
		ZipExtraField dataField;
		Collection<? extends Certificate> certs;

		if (dstEntry.extra != null)
		{
			for (Iterator<ZipExtraField> iter = dstEntry.extra.iterator(); iter.hasNext(); )
			{
				dataField = iter.next();

				switch (dataField.getID())
				{
					case ZipArchiveEntry.ZIP_EXTRA_CAV_STORE:
						// certificate list: decode the list of X.509 certificates
						if (BufferUtil.load16(dataField.data, 0) == 1)
						{
							ByteArrayInputStream certStream = new ByteArrayInputStream(dataField.data, 2, dataField.data.length - 2);
							try
							{
								CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
								certs = certFactory.generateCertificates(certStream);
								certStore = certs.toArray(new X509Certificate[certs.size()]);
							}
							catch (Exception cex)
							{
								centralSignStatus = ZipSignature.STATUS_INVALID;
							}
						}
						iter.remove();
						break;
					case ZipArchiveEntry.ZIP_EXTRA_CAV_CENTRAL_SIGN:
						// authentication data for the central directory itself
						try
						{
							centralAuthMethod = new DataListener(session);
							centralAuthMethod.read(dataField.data, 0, 0);
						}
						catch (ArchiveException aex)
						{
							centralSignStatus = ZipSignature.STATUS_INVALID;
						}
						iter.remove();
						break;
				}
			}
		}
	}

	/**
	 * Add a new pending archive entry.
	 *
	 * @param src    the source for the archive
	 * @param stream the stream to read the data
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void addEntry(ArchiveEntry src, InputStream stream) throws IOException
	{
		ZipArchiveEntry zipArchiveEntry;

		if (src instanceof ZipArchiveEntry)
			zipArchiveEntry = (ZipArchiveEntry)src;
		else
			zipArchiveEntry = null;

		PendingZipEntry dstEntry = new PendingZipEntry(src.getName(), stream);
		dstEntry.attributes = src.getAttributes();
		dstEntry.comment = src.getComment();
		if (zipArchiveEntry != null)
			dstEntry.extra = zipArchiveEntry.extra;

		ZipArchiveEntry prevEntry = items.get(src.getName());
		if (prevEntry != null)
		{
			// an entry with the same name already exists, keep the source of the replaced entry
			if (prevEntry instanceof PendingZipEntry)
				dstEntry.source = ((PendingZipEntry)prevEntry).source;
			else
				dstEntry.source = prevEntry;
			items.remove(src.getName());
		}

		items.put(dstEntry.getName(), dstEntry);
		itemsArray = null;
	}

	/**
	 * Add a new pending archive entry.
	 *
	 * @param src          the source file disk file
	 * @param entryRelPath the relative path for the entry or an empty string
	 * @return the entry that was added or null if an entry was not added
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public ZipArchiveEntry addFile(File src, String entryRelPath) throws IOException
	{
		String checkName = src.getCanonicalPath();
		if (archiveName != null && archiveName.equals(checkName))
			return null;
		PendingZipEntry dstEntry = (PendingZipEntry)createArchiveEntry(src, entryRelPath);

		// check if the entry filter is defined
		if (entryFilterListener != null)
		{
			int filterSelect = entryFilterListener.onFilterEntry(this, dstEntry, 1);
			if (filterSelect == 1)
				return null;
			if (filterSelect == 2)
				throw new ArchiveException();
		}

		ZipArchiveEntry prevEntry = items.get(dstEntry.name);

		while (prevEntry != null)
		{
			// if processMode is set to freshen or update then check the modification times
			if (processMode == PROCESS_MODE_FRESHEN || processMode == PROCESS_MODE_UPDATE)
			{
				if (DateUtil.dosToJavaTime(DateUtil.javaToDosTime(src.lastModified())) <= prevEntry.modifyTime)
					return null;
				break;
			}

			// check if the replacement filter is defined
			if (entryFilterListener != null)
			{
				int filterSelect = entryFilterListener.onReplaceEntry(this, prevEntry, dstEntry, 1);
				if (filterSelect == 1)
				{
					return null;
				}
				if (filterSelect == 2)
				{
					throw new ArchiveException();
				}
				if (filterSelect == 3)
				{
					String newName = FileNameUtil.incrementName(dstEntry.getName());
					while (items.containsKey(newName))
						newName = FileNameUtil.incrementName(newName);
					dstEntry.setName(newName);
					items.put(newName, dstEntry);
					itemsArray = null;
					return dstEntry;
				}
				if (!prevEntry.equals(dstEntry))
				{
					prevEntry = items.get(dstEntry.name);
					continue;
				}
			}

			// new entry is replacing an existing entry
			if (prevEntry instanceof PendingZipEntry)
				dstEntry.source = ((PendingZipEntry)prevEntry).source;
			else
				dstEntry.source = prevEntry;
			items.remove(dstEntry.name);
			items.put(dstEntry.name, dstEntry);
			itemsArray = null;
			return dstEntry;
		}

		// process mode 1 adds no entry here unless it freshens an existing one
		if (processMode == PROCESS_MODE_FRESHEN && prevEntry == null)
		{
			return null;
		}

		// add the entry
		items.put(dstEntry.name, dstEntry);
		itemsArray = null;
		return dstEntry;
	}

	/**
	 * Add a new pending archive entry.
	 *
	 * @param srcPath      the source disk file
	 * @param entryRelPath the relative path for the entry or an empty string
	 * @return the entry that was added or null if an entry was not added
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public ZipArchiveEntry addFile(String srcPath, String entryRelPath) throws IOException
	{
		return addFile(new File(srcPath), entryRelPath);
	}

	@Override
	public void addRecipient(X509Certificate recipient)
	{
		recipients.add(recipient);
	}

	/**
	 * Decrypt a stream that is using strong encryption.
	 *
	 * @param src      the encrypted stream
	 * @param centInfo the central directory entry (null for the central directory itself)
	 * @return a decrypted stream or null if not valid
	 * @throws GeneralSecurityException if a decryption error occurs
	 * @throws IOException              if an I/O error occurs
	 */
	InputStream decryptStrongStream(InputStream src, ZipArchiveEntry centInfo) throws GeneralSecurityException, IOException
	{
		InputStream wrapStream = null;
		StrongEncryptionHeader mainHeader;
		byte[] iv;

		// a positive IV size means the IV is stored in the stream, otherwise it is built from the CRC and size of the entry
		byte[] dataBuf = new byte[4];
		if (src.read(dataBuf, 0, 2) != 2)
			throw new IOException("Unable to read IV size");
		short ivSize = BufferUtil.load16(dataBuf, 0);
		if (ivSize > 0)
		{
			iv = new byte[ivSize];
			src.read(iv, 0, ivSize);
		}
		else
			{
			iv = new byte[12];
			BufferUtil.save32(iv, 0, centInfo.crc32);
			BufferUtil.save64(iv, 4, centInfo.size);
		}

		// get the header length (with verification data)
		if (src.read(dataBuf, 0, 4) != 4)
			throw new IOException("Unable to read method size");
		int headerSize = BufferUtil.load32(dataBuf, 0);
		if (headerSize < 0)
			throw new IOException("Invalid method size");
		long dataSize = (centInfo != null) ? centInfo.compressSize : centralEnd.centralCompressedSize;
		if (dataSize >= 0 && headerSize > dataSize)
			throw new IOException("Invalid method size");
		src.mark(headerSize);

		// read the method (possibly master) header and verification data
		byte[] headerData = new byte[headerSize];
		src.read(headerData, 0, headerSize);

		// initialize the method header algorithm
		if (provider == null)
			provider = new EncryptionAlgorithms();
		mainHeader = new StrongEncryptionHeader(session, provider);
		mainHeader.readHeader(headerData, 0, 3);

		// check if the method is supported
		if (!allowEncrypt(false, mainHeader.params.getId()))
		{
			throw new ArchiveException("Encryption method not licensed");
		}

		// check if any cached headers match
		for (Iterator<StrongEncryptionHeader> iter = cryptMaster.iterator(); iter.hasNext(); )
		{
			StrongEncryptionHeader checkHeader = iter.next();

			// derive a secondary key from the master
			checkHeader = checkHeader.deriveChild(iv);
			if (checkHeader == null)
				continue;

			// read the stream for the archive entry
			src.reset();
			src.skip(headerSize - mainHeader.verificationDataSize);
			wrapStream = checkHeader.createDecryptStream(src, iv);

			// return the decrypt stream if successful;
			if (wrapStream != null)
				return wrapStream;
		}

		// determine the possible access methods (2 = certificate, 1 = password)
		int flags = mainHeader.getAccessFlags() & 3;

		// validate the flags with the current session
		if (!allowEncryptCertificate(false))
			flags &= ~2;
		if (!allowEncryptPassword(false))
			flags &= ~1;

		// check if any valid flags were specified
		if (flags == 0)
			throw new ArchiveException("Encryption method not licensed");

		// repeat until the header can be unlocked
		wrapStream = null;
		int attempt = 0;
		while (wrapStream == null)
		{
			// attempt certificate decryption
			if ((flags & 2) > 0 && keyStore != null)
			{
				// unlock with available certificate keys
				mainHeader.setKeyStore(keyStore, keyStorePasswordListener);

				// unlock the header from the KeyStore with no password
				flags = mainHeader.unlock(null);
			}

			// attempt password decryption
			if ((flags & 1) > 0)
			{
				if (passwordListener == null)
					throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD, "Need password");

				// get the next password
				byte[] checkPassword = passwordListener.getPassword(this, centInfo, PasswordListener.PWD_ACTION_READ, attempt);
				if (checkPassword == null)
					throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD, "Need password");

				// unlock the header with the password
				mainHeader.unlock(checkPassword);
				attempt++;
			}

			// derive a secondary key from the master
			StrongEncryptionHeader secondaryHeader = mainHeader.deriveChild(iv);

			// if the secondary key is still null then nothing can access the encrypted data with the current settings and session
			if (secondaryHeader == null)
			{
				// only throw an error if the certificate could have worked (otherwise an invalid password was simply entered)
				if ((flags & 2) > 0)
					throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_RECIPIENT, "Recipient not found");
				continue;
			}

			// read the stream for the archive entry
			src.reset();
			src.skip(headerSize - mainHeader.verificationDataSize);
			wrapStream = secondaryHeader.createDecryptStream(src, iv);
		}

		// cache the header for future entries
		if (wrapStream != null)
			cryptMaster.add(mainHeader);

		// return the decrypt stream
		return wrapStream;
	}

	/**
	 * Delete all recipients
	 */
	@Override
	public void clearRecipients()
	{
		recipients.clear();
	}

	@Override
	public void close()
	{
		try
		{
			if (archiveStream != null)
				archiveStream.closeSegment();
			archiveStream = null;
		}
		catch (Exception e)
		{
			// the actual exceptions are not important
			archiveStream = null;
		}
		archiveName = null;
		items.clear();
		itemsArray = null;
		centralEnd = new EndOfCentralDirectory(); // reset the central end data
		certStore = null;
		centralAuthMethod = null;
		centralSignStatus = ZipSignature.STATUS_UNKNOWN;
		certList = null;
	}

	@Override
	public ZipArchiveEntry createArchiveEntry(File srcFile, String entryRelPath) throws IOException
	{
		String dstName;

		if (entryRelPath == null)
		{
			// the relative path is null so construct one based on all available information
			if (srcFile == null)
				throw new IllegalArgumentException("file and entry name are both null");
			if (pathStore == PATH_STORE_NONE || pathStore == PATH_STORE_SEARCH_RELATIVE)
				dstName = srcFile.getName();
			else
				if (pathStore == PATH_STORE_RELATIVE)
				{
					String srcName = srcFile.getCanonicalPath();
					if (relativePath != null && srcName.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1))
						dstName = srcName.substring(relativePathLen + 1);
					else
						dstName = srcName;
				}
				else
					dstName = srcFile.getCanonicalPath();
		}
		else
			dstName = entryRelPath;

		PendingZipEntry dstEntry = new PendingZipEntry(dstName, srcFile);
		if (srcFile.isDirectory())
			dstEntry.setCompressMethodAndLevel(0, 0);
		else
			dstEntry.setCompressMethodAndLevel(compressMethod, compressLevel);
		return dstEntry;
	}

	/*
	 * Delete an item in the archive (but don't actually remove it until the save method is invoked.)
	 *
	 * @param entryToDelete the entry to delete
	 */
	@Override
	public boolean deleteEntry(ArchiveEntry entryToDelete)
	{
		if (entryToDelete == null)
			throw new NullPointerException("Entry is null");

		if (!items.containsKey(entryToDelete.getName()))
		{
			return false;
		}
		items.remove(entryToDelete.getName());
		itemsArray = null;
		return true;
	}

	@Override
	public Enumeration<? extends ZipArchiveEntry> entries()
	{
		return Collections.enumeration(items.values());
	}

	@Override
	public int extractFilePattern(String extractPath, String extractPattern, ItemFilter filter, int options) throws IOException
	{
		return performExtractFilePattern(items.values().iterator(), items.size(), extractPath, extractPattern, filter, options);
	}

	/**
	 * Dispose the object on garbage collection
	 *
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			close();
		}
		finally
		{
			super.finalize();
		}
	}

	/**
	 * Get the comment associated with the archive.
	 *
	 * @return the current archive comment (may be null)
	 */
	@Override
	public String getComment()
	{
		return centralEnd.comment;
	}

	@Override
	public int getCompressLevel()
	{
		return compressLevel;
	}

	/**
	 * Get the current compress method.
	 * <p/>
	 * This method determines the compress method to use when adding new entries to an archive.
	 *
	 * @return the default compress method
	 */
	@Override
	public int getCompressMethod()
	{
		return compressMethod;
	}

	@Override
	public int getContentType()
	{
		return contentType;
	}

	/**
	 * Get the current encryption algorithm.
	 * <p/>
	 * This method determines the encryption algorithm to use when adding new entries to an archive.
	 *
	 * @return the default encryption algorithm
	 */
	@Override
	public int getCryptAlgorithm()
	{
		return cryptAlg;
	}

	/**
	 * Get the current encryption flags.
	 * <p/>
	 * This method determines the encryption flags to use when adding new entries to an archive.
	 *
	 * @return the default encryption flags
	 */
	@Override
	public int getCryptFlags()
	{
		return cryptFlags;
	}

	@Override
	public int getCryptLength()
	{
		return cryptLen;
	}

	protected InputStream getDecompressStream(InputStream stream, int method, long size) throws IOException
	{
		// check if the method is supported
		if (!allowCompress(false, method))
			throw new ArchiveException("Compression method not licensed");
		
		// find a decompression method
		InputStream result = stream;
		switch (method)
		{
			case ArchiveEntry.COMPRESS_METHOD_STORE: // stored
				break;
			case ArchiveEntry.COMPRESS_METHOD_IBM_ZOS_CMPSC:
				result = new CmpscInputStream(stream);
				break;
			case ArchiveEntry.COMPRESS_METHOD_DEFLATE: // deflated
				result = new InflateInputStream(stream, true);
				break;
			case ArchiveEntry.COMPRESS_METHOD_DEFLATE64: // deflate64
				result = new InflateInputStream(stream, false);
				break;
			case ArchiveEntry.COMPRESS_METHOD_DCL_IMPLODE:
				result = new ExplodeInputStream(stream);
				break;
			case ArchiveEntry.COMPRESS_METHOD_LZMA: // LZMA
			{
				// read the ZIP specific LZMA header
				byte[] header = new byte[4];
				if (stream.read(header) != header.length)
					throw new ArchiveException("Unable to read LZMA version");
				if (header[2] != 5 || header[3] != 0)
					throw new ArchiveException("Invalid LZMA version");

				result = new LZMAInputStream(stream, size);
				break;
			}
			case ArchiveEntry.COMPRESS_METHOD_BZIP2: // BZIP2
				result = new BZip2CompressorInputStream(stream);
				break;
			case ArchiveEntry.COMPRESS_METHOD_PPMD: // PPMd
			{
				byte[] header = new byte[2];
				if (stream.read(header) != header.length)
					throw new ArchiveException("Unable to read PPMD header");
				int params = BufferUtil.load16_int(header, 0);
				int maxOrder = ((params & 0xFF0) >>> 0x04) + 1;
				int memoryAlloc = (params & 0xF);
				result = new PPMDInputStream(stream, maxOrder, memoryAlloc + 1);
				break;
			}
			default:
				throw new ArchiveException(PKStatus.STATUS_ERROR_COMPRESS_METHOD, "Compression method " + method + " not supported");
		}
		return result;
	}

	@Override
	public ZipArchiveEntry getEntry(int index)
	{
		if (itemsArray == null)
			itemsArray = items.values().toArray(new ZipArchiveEntry[0]);
		return itemsArray[index];
	}

	@Override
	public ZipArchiveEntry getEntry(String name)
	{
		name = name.replace('\\', '/');
		return items.get(name);
	}

	@Override
	public File getFile()
	{
		return archiveFile;
	}

	@Override
	public InputStream getInputStream(ArchiveEntry src, String entryName) throws IOException
	{
		return openEntryStream(src, entryName, 0);
	}

	/**
	 * Get the current keystore used to decrypt entries encrypted to a certificate.
	 *
	 * @return the current keystore or null if none
	 * @see #setKeyStore(java.security.KeyStore, com.ralrizo.archive.KeyStorePasswordListener)
	 */
	public KeyStore getKeyStore()
	{
		return keyStore;
	}


	public KeyStorePasswordListener getKeyStorePasswordListener()
	{
		return keyStorePasswordListener;
	}

	/**
	 * Get the current callback for obtaining archive password.
	 *
	 * @return the current callback (may be null)
	 * @see #setPasswordListener
	 */
	public PasswordListener getPasswordListener()
	{
		return passwordListener;
	}

	@Override
	public X509Certificate getRecipient(int index)
	{
		return recipients.get(index);
	}

	@Override
	public int getRecipientCount()
	{
		return recipients.size();
	}

	/**
	 * Get the current signature hash algorithm ID.
	 * <p/>
	 * This method determines the hash algorithm to use when adding new entries to an archive.
	 *
	 * @return the current algorithm ID
	 */
	@Override
	public int getSignatureHashAlgorithm()
	{
		return signHashAlg;
	}

	/**
	 * Get the signatures of an entry or of the central directory.
	 *
	 * @param src the entry, or null for the central directory
	 * @return the signatures or null if there are none
	 * @throws ArchiveException if the signature data cannot be read
	 */
	public ZipSignature[] getSignatures(ZipArchiveEntry src) throws ArchiveException
	{
		ZipCertificate zipCert;

		ArrayList results = new ArrayList();
		if (src == null)
		{
			// verify the central directory
			if (centralAuthMethod != null)
			{
				// find the signing certificate chain used for the verification
				zipCert = findCertificate(centralAuthMethod.issuerSerial, evaluationDate);

				// add the result
				results.add(new ZipSignature(zipCert, centralAuthMethod.getAlgorithm(), centralSignStatus));
			}
		}
		else
		{
			// perform individual signature verification
			int count = src.getExtraFieldCount();
			for (int i = 0; i < count; i++)
			{
				// check if the field holds signature data
				ZipExtraField field = src.getExtraField(i);
				if (field.getID() == ZipArchiveEntry.ZIP_EXTRA_CAV_SIGN)
				{
					// validate this signature
					DataListener signData = new DataListener(session);
					signData.read(field.getData(), 0, 0);

					// read the signature status
					byte sigStatus = field.getData()[1];

					// find the signing certificate chain used for the verification
					zipCert = findCertificate(signData.issuerSerial, evaluationDate);

					// add the result
					results.add(new ZipSignature(zipCert, signData.getAlgorithm(), sigStatus));
				}
			}
		}

		// return the collected signatures
		if (results.isEmpty())
			return null;
		else
			return (ZipSignature[])results.toArray(new ZipSignature[results.size()]);
	}

	/**
	 * Get the current callback for reading split archives.
	 *
	 * @return the current callback (may be null)
	 * @see #setSplitListener
	 */
	public SplitArchiveListener getSplitListener()
	{
		return splitListener;
	}

	@Override
	public int getType()
	{
		return TYPE_ZIP;
	}

	/**
	 * Check if the file names are encrypted in this package.
	 * <p/>
	 * This method allows the user to determine if the file names for this archive are readable or protected.
	 *
	 * @return true if file names are encrypted
	 */
	public boolean isFileNameEncrypted()
	{
		return (centralEnd.centralCryptAlgorithm != 0);
	}

	@Override
	public boolean isOpen()
	{
		return (archiveName != null);
	}

	/**
	 * Determine if this archive is spanned/split.
	 *
	 * @return true if this is a spanned (split) archive
	 */
	public boolean isSplit()
	{
		return (centralEnd.diskNumber > 0);
	}

	/*
	 * Modify an archive entry to target a different compression, encryption or signature.
	 *
	 * @param dstEntry the entry to modify
	 * @param flags    the MODIFY_ flags that determine which fields to change
	 * @return true if the entry was found
	 */
	public boolean modifyItem(ArchiveEntry dstEntry, int flags)
	{
		if (dstEntry == null)
			throw new NullPointerException("Entry is null");

		PendingZipEntry newEntry;
		ZipArchiveEntry prevEntry = items.get(dstEntry.getName());
		if (prevEntry == null)
			return false;
		if (prevEntry instanceof PendingZipEntry)
		{
			newEntry = (PendingZipEntry)prevEntry;
			newEntry.copyFlags = flags;
		}
		else
			{
			// an existing entry that is being modified --> add the new entry
			newEntry = new PendingZipEntry(prevEntry, flags);
			items.remove(dstEntry.getName());
			items.put(dstEntry.getName(), newEntry);
			itemsArray = null;
		}
		return true;
	}

	/**
	 * Open an archive.
	 *
	 * @param file the source ZIP archive
	 * @return true if successful, false if the file is too short to be a ZIP archive
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public boolean open(File file) throws IOException
	{
		// close any open file (reset data structures)
		close();
		this.archiveFile = file;

		// get the length of the file
		long fileLength = archiveFile.length();
		if (fileLength < EndOfCentralDirectory.SIZE_END_OF_CENTRAL_DIRECTORY)
			return false;
		String filePath = archiveFile.getCanonicalPath();
		RandomAccessFile randomStream;

		// try to read the end of central directory on the file itself
		boolean eofcdFound = false;
		randomStream = new RandomAccessFile(archiveFile, "r");
		try
		{
			eofcdFound = centralEnd.readFrom(randomStream, fileLength);

			// check if a self-extracting archive is being opened
			if (!eofcdFound)
			{
				int dotPos = filePath.indexOf('.');
				if (dotPos != -1)
					if (filePath.substring(dotPos).equalsIgnoreCase(".exe"))
					{
						// the extension is .EXE, check the actual ZIP file
						filePath = filePath.substring(0, dotPos) + ".zip";
						File altFile = new File(filePath);
						if (altFile.isFile())
						{
							fileLength = altFile.length();
							randomStream.close();
							randomStream = new RandomAccessFile(altFile, "r");
							eofcdFound = centralEnd.readFrom(randomStream, fileLength);
							if (eofcdFound)
								this.archiveFile = altFile;
						}
					}
			}

			// throw an error if the end of central directory was not found
			if (!eofcdFound)
				throw new ArchiveException(PKStatus.STATUS_ERROR_CENTRAL_SIGNATURE, "Unable to locate ZIP central signature");

			// throw an error if the version is higher than we support
			if (centralEnd.versionNeeded > 64)
			{
				String verStr = (centralEnd.versionNeeded / 10) + "." + (centralEnd.versionNeeded % 10);
				throw new ArchiveException(PKStatus.STATUS_ERROR_VERSION_TO_EXTRACT, "This archive requires a product compliant with ZIP APPNOTE version " + verStr);
			}
		}
		finally
			{
			randomStream.close();
		}

		// allocate the initial entry list (estimated from inital end of central directory)
		items = new HashMap<String, ZipArchiveEntry>((int)(centralEnd.totalEntries / 0.75 + 1));
		// initialize the streamer
		archiveStream = new SplitArchiveInputStream(archiveFile, splitListener, centralEnd.diskNumber);

		// read the archive directory and mark the position after the directory
		InputStream centralInput;
		boolean centralEncoded;
		archiveStream.seekSegment(centralEnd.centralDirectoryDisk, centralEnd.centralDirectoryOffset);

		// the central directory is compressed or encrypted
		if (centralEnd.centralCompressMethod != 0 || centralEnd.centralCryptAlgorithm != 0)
		{
			// read directory
			InputStream subStream = new BufferedInputStream(new InputSubStream(archiveStream, centralEnd.centralCompressedSize));
			if (centralEnd.centralCryptAlgorithm == 0)
			{
				// wrap the input stream with a decompressor
				centralInput = getDecompressStream(subStream, centralEnd.centralCompressMethod, -1);
				centralEncoded = true;
			}
			else
				{
				// wrap the input stream with a decryptor
				try
				{
					centralInput = decryptStrongStream(subStream, null);
				}
				catch (GeneralSecurityException gex)
				{
					throw new ArchiveException(PKStatus.STATUS_ERROR_DECRYPT_CENTRAL_DIRECTORY, gex.getMessage());
				}
				catch (ArchiveException aex)
				{
					if (aex.getCode() == PKStatus.STATUS_ERROR_NEED_PASSWORD || aex.getCode() == PKStatus.STATUS_ERROR_NEED_RECIPIENT)
						aex.setCode(PKStatus.STATUS_ERROR_DECRYPT_CENTRAL_DIRECTORY);
					throw aex;
				}
				if (centralInput == null)
					throw new ArchiveException(PKStatus.STATUS_ERROR_DECRYPT_CENTRAL_DIRECTORY, "Unable to decrypt central directory");
				centralInput = getDecompressStream(centralInput, centralEnd.centralCompressMethod, -1);
				centralEncoded = true;
			}
		}
		else
			{
			// use standard input
			centralInput = archiveStream;
			centralEncoded = false;
		}

		// read the directory
		InputStream baseInput = new BufferedInputStream(centralInput);
		CrcInputStream input = new CrcInputStream(session, baseInput, false);
		input.mark(32768);
		int sigValue;
		byte[] bufSig = new byte[4];
		int itemCount = 0;

		// read headers until incomplete or signature
		while (input.read(bufSig, 0, 4) == 4)
		{
			// skip over the archive extra data record
			sigValue = BufferUtil.load32(bufSig, 0);
			if (sigValue == 0x08064b50 && itemCount == 0 && centralEncoded)
			{
				// read the size of the extra data
				if (input.read(bufSig, 0, 4) != 4)
					throw new ArchiveException("Invalid central header");
				int extraLen = BufferUtil.load32(bufSig, 0);

				// read the extra data
				if (extraLen > 0)
				{
					ZipExtraFieldList extraList = new ZipExtraFieldList();
					extraList.readFrom(input, extraLen);

					// read the certificate chain
					ZipExtraField dataField;
					int count = extraList.getCount();
					Collection<? extends Certificate> certs;
					for (int i = 0; i < count; i++)
					{
						// process each field as either a certificate chain or signature
						dataField = extraList.getField(i);
						switch (dataField.getID())
						{
							case ZipArchiveEntry.ZIP_EXTRA_CAV_STORE:
								// certificate list: decode the list of X.509 certificates
								if (BufferUtil.load16(dataField.data, 0) == 1)
								{
									ByteArrayInputStream certStream = new ByteArrayInputStream(dataField.data, 2, dataField.data.length - 2);
									try
									{
										CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
										certs = certFactory.generateCertificates(certStream);
										certStore = certs.toArray(new X509Certificate[certs.size()]);
									}
									catch (Exception cex)
									{
										centralSignStatus = ZipSignature.STATUS_INVALID;
									}
								}
								break;
							case ZipArchiveEntry.ZIP_EXTRA_CAV_CENTRAL_SIGN:
								// authentication data for the central directory itself
								try
								{
									centralAuthMethod = new DataListener(session);
									centralAuthMethod.read(dataField.data, 0, 0);
								}
								catch (ArchiveException aex)
								{
									centralSignStatus = ZipSignature.STATUS_INVALID;
								}
								break;
						}
					}
					if (centralAuthMethod != null)
					{
						// add the signature
						ZipCertificate zipCert = findCertificate(centralAuthMethod.issuerSerial, evaluationDate);
						if (zipCert != null)
						{
							centralAuthMethod.initVerify(zipCert.getCertificate());
							input.addListener(centralAuthMethod);
						}

						// shift to just before the signature header
						input.reset();

						// skip the extra data
						input.skip(extraLen + 8);
					}
				}

				// read the signature header ID for the next entry
				if (input.read(bufSig, 0, 4) != 4)
					break;
				sigValue = BufferUtil.load32(bufSig, 0);
			}

			// check for another central file header signature
			if (sigValue != 0x02014b50)
				break;
			ZipArchiveEntry dstEntry = new ZipArchiveEntry();
			int adjustLen = dstEntry.readCentralHeader(input, 1);

			// process the extra fields in the central header (certs and signature)
			processCentralExtra(dstEntry);

			// if the central header does not have an extra field, but an external signature is present then start signature calculation
			if (itemCount == 0 && !centralEncoded && centralAuthMethod != null)
			{
				// add the signature
				ZipCertificate zipCert = findCertificate(centralAuthMethod.issuerSerial, evaluationDate);
				if (zipCert != null)
				{
					centralAuthMethod.initVerify(zipCert.getCertificate());
					input.addListener(centralAuthMethod);
				}

				// shift to begin at the signature (include 32 bit ZIP signature for BER format)
				input.reset();
				adjustLen += 4;
				input.skip(adjustLen);
			}

			// relocate duplicate file names (this is not allowed)
			String relocateName = dstEntry.name;
			if (items.containsKey(relocateName))
			{
				dstEntry.name = FileNameUtil.incrementName(relocateName);
				while (items.containsKey(dstEntry.name))
					dstEntry.name = FileNameUtil.incrementName(dstEntry.name);
				reportProgressResult(dstEntry, ProgressListener.PROGRESS_INVALID_ITEM_NAME, relocateName, 0);
			}

			// add the file (with potentially modified name)
			items.put(dstEntry.name, dstEntry);
			itemCount++;

			// check if the expected number of entries has been read
			if (centralAuthMethod != null && itemCount == centralEnd.totalEntries)
				break;
		}

		// check if the entire file was signed
		if (centralAuthMethod != null)
		{
			if (allowSignature(false))
			{
				// assume the signature is invalid until it is verified
				centralSignStatus = ZipSignature.STATUS_INVALID;
				if (centralEncoded)
					baseInput = new BufferedInputStream(archiveStream);

				// read the data for the signature
				DataListener signData;
				int trustStatus;
				byte[] sigBuf = new byte[6];
				if (baseInput.read(sigBuf) == 6)
				{
					short signLen = BufferUtil.load16(sigBuf, 4);
					if (BufferUtil.load32(sigBuf, 0) == 0x05054b50 && signLen > 0)
					{
						// process the signature itself
						byte[] dataBuf = new byte[signLen];
						if (baseInput.read(dataBuf) == signLen)
						{
							signData = new DataListener(session);
							signData.read(dataBuf, 0, 0);

							// the status is valid if the signature was read and can be verified
							centralAuthMethod.signature = signData.signature;
							if (centralAuthMethod.certificate != null && centralAuthMethod.verify())
								centralSignStatus = ZipSignature.STATUS_VALID;

							// find the signing certificate chain used for the verification
							ZipCertificate zipCert = findCertificate(centralAuthMethod.issuerSerial, evaluationDate);
							if (zipCert != null)
								trustStatus = zipCert.getTrust();
							else
								trustStatus = 0;
						}
						else
							trustStatus = 0;
					}
					else
						trustStatus = 0;
				}
				else
					trustStatus = 0;

				// report signature status
				reportProgressBegin(null, ProgressListener.PROGRESS_CERT_AUTH_CHECK, centralAuthMethod.certificate, 0);
				reportProgressResult(null, ProgressListener.PROGRESS_CERT_AUTH_SIGNATURE, centralAuthMethod.certificate, (centralSignStatus == ZipSignature.STATUS_VALID) ? 0 : 1);
				reportProgressResult(null, ProgressListener.PROGRESS_CERT_CHECK, centralAuthMethod.certificate, trustStatus);
				reportProgressEnd(null, ProgressListener.PROGRESS_CERT_AUTH_CHECK, centralAuthMethod.certificate, 0);
			}
		}

		// archive is successfully opened
		archiveName = archiveFile.getCanonicalPath();
		itemsArray = null;
		return true;
	}

	protected void performMoveFiles(int itemQuantity) throws IOException
	{
		// report progress
		reportProgressBegin(null, ProgressListener.PROGRESS_MOVE_FILE, null, itemQuantity);

		// delete existing files
		int resultStatus = 0;
		int itemIndex = 0;
		ZipArchiveEntry zipArchiveEntry;
		for (Iterator<ZipArchiveEntry> iter = items.values().iterator(); iter.hasNext(); )
		{
			zipArchiveEntry = iter.next();
			if (zipArchiveEntry instanceof PendingZipEntry)
			{
				// remove the original disk file if needed
				PendingZipEntry entry = (PendingZipEntry)zipArchiveEntry;
				if (entry.file != null)
				{
					try
					{
						if (!entry.file.delete())
							resultStatus = 1;
					}
					catch (SecurityException e)
					{
						resultStatus = 1;
					}

					// report progress
					String entryName = entry.file.getPath();
					itemIndex++;
					reportProgress(zipArchiveEntry, ProgressListener.PROGRESS_MOVE_FILE, entryName, itemIndex, itemQuantity);
				}
			}
		}
		reportProgressEnd(null, ProgressListener.PROGRESS_MOVE_FILE, null, resultStatus);
	}

	@Override
	public void renameItem(ArchiveEntry entryToRename, String newName)
	{
		if (entryToRename == null)
			throw new NullPointerException("Entry is null");
		if (newName == null)
			throw new NullPointerException("Name is null");

		// modify the entry for the new file name
		String srcName = entryToRename.getName();
		int srcLen = srcName.length();
		ZipArchiveEntry dstEntry = items.get(srcName);
		if (dstEntry != entryToRename || items.containsKey(newName))
			return;

		// replace the name in the storage
		items.remove(srcName);
		dstEntry.name = newName;
		items.put(dstEntry.name, dstEntry);
		itemsArray = null;

		// if the entry is a directory then also change each entry with the matching name
		if (dstEntry.isDirectory())
		{
			ZipArchiveEntry relocateEntry;
			// iterate over a copy of the names since the map is changed in the loop
			for (Iterator<String> iter = new ArrayList<String>(items.keySet()).iterator(); iter.hasNext(); )
			{
				String itemName = iter.next();
				if (itemName.equals(newName) || !itemName.startsWith(srcName))
					continue;
				relocateEntry = items.get(itemName);
				if (relocateEntry != null)
				{
					items.remove(itemName);
					relocateEntry.name = newName + relocateEntry.name.substring(srcLen);
					items.put(relocateEntry.name, relocateEntry);
				}
			}
		}
	}

	@Override
	public void save(OutputStream stream, int flags) throws IOException
	{
		ZipArchiveOutputStream output = new ZipArchiveOutputStream(session, stream, flags);
		output.setComment(centralEnd.comment);
		output.setCompressMethod(compressMethod, compressLevel);
		output.setContentType(contentType);
		output.setLineTranslate(lineTranslate);
		output.setCryptAlgorithm(cryptAlg, cryptLen);
		output.setCryptFlags(cryptFlags);
		output.setPassword(password);
		int count = recipients.size();
		for (int i = 0; i < count; i++)
		{
			output.addRecipient(recipients.get(i));
		}
		output.setProgressListener(progressListener);
		output.setSignatureHashAlgorithm(signHashAlg);
		output.setSignatureCert(signCert, signCertKey, null);
		if (signCertList != null)
		{
			output.addSignCertificates(signCertList);
		}
		if (certStore != null)
		{
			output.addSignCertificates(certStore);
		}

		// write all of the entries into the new storage
		int movedFiles = 0;
		ZipArchiveEntry zipArchiveEntry;
		for (Iterator<ZipArchiveEntry> iter = items.values().iterator(); iter.hasNext(); )
		{
			zipArchiveEntry = iter.next();

			// check if a progress listener is defined
			if (progressListener != null)
				progressListener.onProgressBegin(output, zipArchiveEntry, ProgressListener.PROGRESS_SAVE_ITEM, null, 0);

			// copy the entry from the source using the listener to filter entries
			if (zipArchiveEntry instanceof PendingZipEntry)
			{
				PendingZipEntry dstPendEntry = (PendingZipEntry)zipArchiveEntry;
				if (dstPendEntry.file != null)
					movedFiles++;
				dstPendEntry.writeTo(this, output);
			}
			else
				output.copyEntry(this, zipArchiveEntry, 0);

			// check if a progress listener is defined
			if (progressListener != null)
				progressListener.onProgressEnd(output, zipArchiveEntry, ProgressListener.PROGRESS_SAVE_ITEM, null, 0);
		}

		// finish writing the archive
		output.finish();

		// delete any deleted files if required
		if (moveFiles && (movedFiles > 0))
			performMoveFiles(movedFiles);
	}

	@Override
	public void save(String newFileName, int flags) throws IOException
	{
		save(newFileName, 0, flags);
	}

	public void save(String newFileName, long splitSize, int flags) throws IOException
	{
		File saveFile;
		String filePath, saveFilePath;

		if (newFileName == null && archiveName == null)
			throw new IllegalArgumentException("Missing archive name");
		if (newFileName != null && archiveName != null)
		{
			saveFile = new File(newFileName);
			saveFilePath = saveFile.getCanonicalPath();
			if (archiveName.equals(saveFilePath))
				filePath = null;
			else
				filePath = newFileName;
		}
		else
			filePath = newFileName;

		// create a temporary file if the current file is being overwritten and the file is not split
		saveFile = null;
		if (filePath == null)
		{
			if (centralEnd.diskNumber > 0)
				throw new ArchiveException("Unable to update split archive");
			saveFile = session.createTempFile();
			filePath = saveFile.getCanonicalPath();
		}
		else
			{
			// update references to the file name reference
			archiveFile = new File(filePath);
			archiveName = archiveFile.getCanonicalPath();
		}

		// create a new archive file
		ZipArchiveOutputFile output = new ZipArchiveOutputFile(session, filePath, splitListener, splitSize, flags);
		output.setComment(centralEnd.comment);
		output.setCompressMethod(compressMethod, compressLevel);
		output.setContentType(contentType);
		output.setLineTranslate(lineTranslate);
		output.setCryptAlgorithm(cryptAlg, cryptLen);
		output.setCryptFlags(cryptFlags);
		output.setPassword(password);
		int count = recipients.size();
		for (int i = 0; i < count; i++)
		{
			output.addRecipient(recipients.get(i));
		}
		output.setProgressListener(progressListener);
		output.setSignatureHashAlgorithm(signHashAlg);
		output.output.setSignatureCert(signCert, signCertKey, null);
		if (signCertList != null)
			output.output.addSignCertificates(signCertList);
		if (certStore != null)
		{
			output.output.addSignCertificates(certStore);
		}

		// write the entries to the new file
		int movedFiles = 0;
		ZipArchiveEntry zipArchiveEntry;
		for (Iterator<ZipArchiveEntry> iter = items.values().iterator(); iter.hasNext(); )
		{
			zipArchiveEntry = iter.next();

			// check if a progress listener is defined
			if (progressListener != null)
				progressListener.onProgressBegin(output, zipArchiveEntry, ProgressListener.PROGRESS_SAVE_ITEM, null, 0);

			// copy the entry from the source using the listener to filter entries
			int resultStatus = 0;
			try
			{
				if (zipArchiveEntry instanceof PendingZipEntry)
				{
					// copy the pending entry
					PendingZipEntry dstPendEntry = (PendingZipEntry)zipArchiveEntry;
					if (dstPendEntry.file != null)
						movedFiles++;
					dstPendEntry.writeTo(this, output.output);
				}
				else
					{
					// copy the existing entry from this archive
					output.output.copyEntry(this, zipArchiveEntry, 0);
				}
			}
			catch (ArchiveException aex)
			{
				// without a listener to report to, the save stops and the original stays
				if (progressListener == null)
					throw aex;
				resultStatus = aex.getCode();
				if (resultStatus == 0)
					resultStatus = 1;
			}
			catch (IOException ioex)
			{
				if (progressListener == null)
					throw ioex;
				resultStatus = 1;
			}
			if (progressListener != null)
			{
				progressListener.onProgressEnd(output, zipArchiveEntry, ProgressListener.PROGRESS_SAVE_ITEM, null, resultStatus);
			}
		}

		// finalize the archive
		output.finish();

		// close the original stream
		if (archiveStream != null)
			archiveStream.closeSegment();

		// delete the original file, if required, and rename the temp file
		if (archiveFile != null && saveFile != null)
		{
			if (!archiveFile.delete())
			{
				saveFile.delete();
				throw new ArchiveException("Unable to delete original archive");
			}
			if (!saveFile.renameTo(archiveFile))
			{
				// attempt to rename failed --> copy file
				InputStream input = new FileInputStream(saveFile);
				OutputStream s = new FileOutputStream(archiveFile);
				byte[] buffer = new byte[BUFFER_SIZE];
				int readLen = input.read(buffer);
				while (readLen > 0)
				{
					s.write(buffer, 0, readLen);
					readLen = input.read(buffer);
				}
				input.close();
				s.close();
				saveFile.delete();
			}
		}
		// delete any deleted files if required
		if (moveFiles && (movedFiles > 0))
		{
			performMoveFiles(movedFiles);
		}

		// update the array of items
		items = new HashMap<String, ZipArchiveEntry>((int)(output.output.items.size() / 0.75 + 1));
		for (Iterator<ZipArchiveEntry> iter = output.output.items.iterator(); iter.hasNext(); )
		{
			zipArchiveEntry = iter.next();
			items.put(zipArchiveEntry.name, zipArchiveEntry);
		}
		itemsArray = null;

		// update the central directory data and the signature information
		centralEnd = output.output.centralEnd;
		centralAuthMethod = output.output.centralAuthMethod;
		if (output.output.signCertList == null)
			certStore = null;
		else
			certStore = output.output.signCertList.toArray(new X509Certificate[output.output.signCertList.size()]);

		// reset the stream
		archiveStream = new SplitArchiveInputStream(archiveFile, splitListener, centralEnd.diskNumber);
	}

	@Override
	public void setComment(String comment)
	{
		centralEnd.comment = comment;
	}

	@Override
	public void setCompressMethod(int method)
	{
		setCompressMethod(method, 0);
	}

	@Override
	public void setCompressMethod(int method, int level)
	{
		compressMethod = method;
		compressLevel = level;
	}

	@Override
	public void setContentType(int type)
	{
		this.contentType = type;
	}

	@Override
	public void setCryptAlgorithm(int algorithm)
	{
		setCryptAlgorithm(algorithm, 0);
	}

	@Override
	public void setCryptAlgorithm(int algorithm, int keySize)
	{
		cryptAlg = algorithm;
		cryptLen = keySize;
	}

	@Override
	public void setCryptFlags(int flags)
	{
		this.cryptFlags = flags;
	}

	/**
	 * Set an optional KeyStore and callback to prompt for keystore passwords.
	 * <p/>
	 * This keystore is used to decrypt entries encrypted to a certificate.
	 *
	 * @param keyStore the keystore with the decryption keys
	 * @param listener the callback for keystore passwords
	 */
	public void setKeyStore(KeyStore keyStore, KeyStorePasswordListener listener)
	{
		this.keyStore = keyStore;
		this.keyStorePasswordListener = listener;
	}

	@Override
	public void setPassword(byte[] password)
	{
		this.password = password;
	}

	/**
	 * Set an optional callback to prompt for an encryption password
	 *
	 * @param listener the password callback
	 * @see #getPasswordListener
	 * @see com.ralrizo.archive.PasswordListener
	 */
	public void setPasswordListener(PasswordListener listener)
	{
		this.passwordListener = listener;
	}

	@Override
	public void setSignatureCert(X509Certificate cert, Key key, X509Certificate[] certList)
	{
		if (!allowSignature(true))
			return;
		this.signCert = cert;
		this.signCertKey = key;
		this.signCertList = certList;
	}

	@Override
	public void setSignatureCert(KeyStore keyStore, String certAlias, char[] certPassword)
			throws CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		if (!allowSignature(true))
			return;
		this.signCert = (X509Certificate)keyStore.getCertificate(certAlias);
		this.signCertKey = keyStore.getKey(certAlias, certPassword);

		// attempt to use a certificate list if possible
		this.signCertList = null;
		Certificate[] chain = keyStore.getCertificateChain(certAlias);
		if (chain != null)
		{
			this.signCertList = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++)
			{
				this.signCertList[i] = (X509Certificate)chain[i];
			}
		}

		// if no specific certificate was specified then use the first in the chain
		if (signCert == null && signCertList != null)
			signCert = signCertList[0];
	}

	@Override
	public void setSignatureHashAlgorithm(int hashAlgID)
	{
		signHashAlg = (short)(0xFFFF & hashAlgID);
	}

	/**
	 * Set an optional callback for the parts of split archives
	 *
	 * @param listener the new callback for split archives
	 * @see #getSplitListener
	 * @see com.ralrizo.archive.SplitArchiveListener
	 */
	public void setSplitListener(SplitArchiveListener listener)
	{
		this.splitListener = listener;
	}

	@Override
	public long size()
	{
		return items.size();
	}

	@Override
	public boolean verifyExtraction(InputStream stream, ArchiveEntry archiveEntry) throws ArchiveException
	{
		// return false if the stream is not a valid extract stream
		ExtractInputStream extractStream = (ExtractInputStream)stream;
		if (extractStream == null)
			return false;
		CrcInputStream checksumStream = extractStream.checksumStream;
		if (checksumStream == null)
			return false;

		// determine the verify result status
		boolean isVerified;
		if (extractStream.decrypter != null)
		{
			// the decrypting stream verifies the data
			isVerified = extractStream.decrypter.isAuthenticated();
		}
		else
			if (checksumStream.getCrc() != archiveEntry.getCheckSum())
		{
			isVerified = false;
		}
		else
		{
			// data stream verification complete
			isVerified = true;
		}

		// report extract verify status
		reportProgressResult(archiveEntry, ProgressListener.PROGRESS_CHECK_SUM_CHECK, extractStream.entryName, (isVerified) ? 0 : 1);

		// verify the signatures
		if (checksumStream.listeners == null)
			return isVerified;
		for (int i = 0; i < checksumStream.listeners.length; i++)
		{
			DataListener signData = checksumStream.listeners[i];
			ZipCertificate zipCert = findCertificate(signData.issuerSerial, evaluationDate);
			// a signature without a known certificate fails the verification
			if (zipCert == null)
				return false;
			X509Certificate signCert = zipCert.getCertificate();
			reportProgressBegin(archiveEntry, ProgressListener.PROGRESS_CERT_AUTH_CHECK, signCert, 0);
			boolean valid = signData.verify();
			if (!valid)
				isVerified = false;
			reportProgressResult(archiveEntry, ProgressListener.PROGRESS_CERT_AUTH_SIGNATURE, signCert, (valid) ? 0 : 1);
			reportProgressResult(archiveEntry, ProgressListener.PROGRESS_CERT_CHECK, signCert, zipCert.getTrust());
			reportProgressEnd(archiveEntry, ProgressListener.PROGRESS_CERT_AUTH_CHECK, signCert, 0);
		}

		// return the results
		return isVerified;
	}

	protected class ExtractInputStream extends FilterInputStream
	{
		WinZipAesInputStream decrypter;
		CrcInputStream checksumStream;

		String entryName;

		ExtractInputStream(InputStream stream, String name)
		{
			super(stream);
			this.entryName = name;
		}
	}

}
