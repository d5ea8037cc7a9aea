/*
 * Reads a ZIP archive front to back from a forward-only stream, finding each entry by scanning for
 * its local header rather than using a central directory. getNextEntry closes the current entry,
 * moves the shared DataDescriptorInputStream past the old data and parses the next local header
 * into currentEntry. read and available then build, on first use, a chain of streams for that
 * entry: progress counting, decryption, decompression, CRC and optional line translation.
 * closeEntry skips whatever data was left unread. Callers must call getNextEntry before reading.
 * read returns -1 when there is no current entry or its stream cannot be built.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveInputStream;
import com.ralrizo.archive.InputSubStream;
import com.ralrizo.archive.KeyStorePasswordListener;
import com.ralrizo.archive.LineTranslate;
import com.ralrizo.archive.LineTranslateInputStream;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.ProgressListener;
import com.ralrizo.archive.ProgressInputStream;
import com.ralrizo.dcl.ExplodeInputStream;
import com.ralrizo.deflate.InflateInputStream;
import com.ralrizo.lzma.LZMAInputStream;
import com.ralrizo.ppmd.PPMDInputStream;
import com.ralrizo.util.BufferUtil;
import com.ralrizo.util.FileNameUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Provides a stream reader for ZIP archive content.
 */
public class ZipArchiveInputStream extends ArchiveInputStream {
    /**
     * Algorithm provider handed to each StrongEncryptionHeader built in getStrongDecryptStream;
     * recreated there if it has been set to null.
     */
    protected EncryptionAlgorithms provider = new EncryptionAlgorithms();
    /**
     * Strong encryption headers that have already been unlocked. Later entries try these first, so
     * the password or certificate is only asked for once per key.
     */
    protected List<StrongEncryptionHeader> cryptMaster = new ArrayList<StrongEncryptionHeader>();
    /**
     * Entries seen so far, keyed by their name after any duplicate renaming. It grows only in
     * getNextEntry, so it never holds entries the stream has not reached yet.
     */
    protected HashMap<String, ZipArchiveEntry> items = new HashMap<String, ZipArchiveEntry>();
    /**
     * Cached array of items for getEntry(int). It is reset to null whenever items changes and
     * rebuilt on the next index lookup.
     */
    protected ZipArchiveEntry[] itemsArray = null;
    protected KeyStore keyStore;
    protected KeyStorePasswordListener keyStorePasswordListener;
    protected PasswordListener passwordListener;
    /**
     * Entry whose data read and available deliver; null before the first getNextEntry and after
     * closeEntry.
     */
    protected ZipArchiveEntry currentEntry;
    protected InputStream extractStream;
    /**
     * Count of decoded bytes returned by read for the current entry, compared with the entry size
     * in available.
     */
    protected long currentEntryPosition;
    /**
     * The single wrapped source shared by all entries. Header parsing, data skipping and data
     * reading all go through it, so their order matters.
     */
    protected DataDescriptorInputStream stream;
    protected ProgressInputStream progressStream;
    /**
     * CRC layer for the entry being extracted; checked against the stored checksum once read
     * reaches end of data.
     */
    protected CrcInputStream hashStream;
    /**
     * Set only for WinZip AES entries, whose integrity is checked by authentication instead of
     * CRC.
     */
    protected WinZipAesInputStream winzipDecryptStream;

    /**
     * Initializes a new {@code ZipArchiveInputStream} instance for the specified {@code PKSession} and {@code InputStream}.
     *
     * @param session The session.
     * @param stream  The input stream.
     * @throws NullPointerException Value specified for {@code session} or {@code stream} is {@code null}.
     */
    public ZipArchiveInputStream(PKSession session, InputStream stream) {
        if (session == null) {
            throw new NullPointerException("Session is null");
        }
        if (stream == null) {
            throw new NullPointerException("Input stream is null");
        }
        this.session = session;
        // Buffers the caller's stream and wraps it so entries that end in a data descriptor can be
        // bounded without knowing their size in advance.
        this.stream = new DataDescriptorInputStream(new BufferedInputStream(stream, 0x132a));
    }

    @Override
    public int available() throws IOException {
        int ret = 0;

        if (currentEntry != null) {
            // The extraction chain is built lazily. A non-null progressStream with a null
            // extractStream means this entry was already read to its end, so nothing is available.
            if (extractStream == null) {
                if (progressStream == null) {
                    currentEntryPosition = 0L;
                    extractStream = getInputStream(currentEntry);
                    if (extractStream == null) {
                        // No chain could be built, for example the required version is unsupported
                        // or no password was given, so 0 is reported.
                        return ret;
                    }
                } else {
                    return ret;
                }
            }

            // Returns only 0 or 1, never a real byte count: 1 while fewer decoded bytes than the
            // entry size have been returned.
            if (currentEntryPosition < currentEntry.size) {
                ret = 1;
            }
        }

        return ret;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void closeEntry() throws IOException {
        long bytesRemain;
        byte[] buffer;
        int length;
        int read;

        if (currentEntry != null) {
            // Without a data descriptor the compressed size is known, so the unread remainder can
            // be skipped by counting bytes.
            if ((currentEntry.getGeneralFlags() & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) == 0) {
                bytesRemain = currentEntry.getCompressSize();

                if (progressStream != null) {
                    // Bytes already pulled through the progress layer are subtracted. For example,
                    // with a compressed size of 10000 and 4096 consumed, 5904 bytes are skipped:
                    // one 4096-byte chunk, then 1808.
                    bytesRemain -= progressStream.getCurrentSize();
                }

                buffer = new byte[0x1000];

                while (bytesRemain > 0) {
                    length = buffer.length;

                    if (bytesRemain < length) {
                        length = (int) bytesRemain;
                    }

                    read = stream.read(buffer, 0, length);
                    if (read == -1) {
                        break;
                    }

                    bytesRemain -= read;
                }
            } else if (progressStream == null) {
                // An entry never read is started here, so finishEntry skips it to its descriptor.
                stream.startEntry(false);
            }
        }

        // Ending the progress layer here means the next entry starts with no stale extraction
        // state.
        if (progressStream != null) {
            progressStream.close();
        }

        progressStream = null;
        extractStream = null;
        currentEntry = null;
        currentEntryPosition = 0L;
    }

    @Override
    public Enumeration<? extends ZipArchiveEntry> entries() {
        // Lists only entries reached so far by getNextEntry, in HashMap order rather than archive
        // order.
        return Collections.enumeration(items.values());
    }

    protected InputStream getDecompressStream(InputStream in, int method, long size) throws IOException {
        // Licensing is checked before the method itself, so a known but unlicensed method fails
        // with its own message.
        if (!allowDecompress(method)) {
            throw new ArchiveException("Compression method not licensed");
        }

        switch (method) {
            case ArchiveEntry.COMPRESS_METHOD_STORE:
                break;

            case ArchiveEntry.COMPRESS_METHOD_IBM_ZOS_CMPSC:
                in = new CmpscInputStream(in);
                break;

            case ArchiveEntry.COMPRESS_METHOD_DEFLATE:
                in = new InflateInputStream(in, true);
                break;

            case ArchiveEntry.COMPRESS_METHOD_DEFLATE64:
                in = new InflateInputStream(in, false);
                break;

            case ArchiveEntry.COMPRESS_METHOD_BZIP2:
                in = new BZip2CompressorInputStream(in);
                break;

            case ArchiveEntry.COMPRESS_METHOD_LZMA:
                // The ZIP LZMA data begins with a four-byte prefix. Only its last two bytes are
                // checked, and they must be 5 and 0.
                byte[] version = new byte[4];

                if (in.read(version) != version.length) {
                    throw new ArchiveException("Unable to read LZMA version");
                }

                if (version[2] != 5 || version[3] != 0) {
                    throw new ArchiveException("Invalid LZMA version");
                }

                in = new LZMAInputStream(in, size);
                break;

            case ArchiveEntry.COMPRESS_METHOD_DCL_IMPLODE:
                in = new ExplodeInputStream(in);
                break;

            case ArchiveEntry.COMPRESS_METHOD_PPMD:
                byte[] param = new byte[2];

                if (in.read(param) != param.length) {
                    throw new ArchiveException("Unable to read PPMD header");
                }

                // The two header bytes pack both PPMd parameters. For example, 0x0075 gives order
                // ((0x070 >>> 4) + 1) = 8 and memory (0x5 + 1) = 6.
                int params = BufferUtil.load16_int(param, 0);
                int order = ((params & 0xFF0) >>> 4) + 1;
                int memory = (params & 0x000F) + 1;

                in = new PPMDInputStream(in, order, memory);
                break;

            default:
                // Any other method id, including ones this reader does not name, ends extraction
                // of the entry with an exception.
                throw new ArchiveException("Compression method " + method + " not supported");
        }

        return in;
    }

    protected InputStream getDecryptStream(InputStream in, ZipArchiveEntry entry) throws IOException {
        InputStream ret = null;
        int generalFlags = entry.getGeneralFlags();

        if (entry.isStrongEncrypted()) {
            try {
                // Wrapped in a BufferedInputStream because getStrongDecryptStream relies on mark
                // and reset to return to the verification data.
                ret = getStrongDecryptStream(new BufferedInputStream(in), entry);
            } catch (GeneralSecurityException e) {
                // Only the message is kept, so security failures reach callers as
                // ArchiveException.
                throw new ArchiveException(e.getMessage());
            }
        } else if (entry.compressMethod == ZipArchiveEntry.COMPRESS_METHOD_WINZIP_AES) {
            // With no password listener, ret stays null and the entry cannot be opened.
            if (passwordListener != null) {
                int tryCount = 0;
                WinZipAesInputStream stream = new WinZipAesInputStream(session, in, entry);
                byte[] password;

                // Asks again with a rising try count until a password verifies. A null password
                // ends the attempt and returns null.
                while (ret == null) {
                    password = passwordListener.getPassword(this, entry, PasswordListener.PWD_ACTION_READ, tryCount);

                    if (password == null) {
                        return null;
                    }

                    if (stream.verifyPassword(password)) {
                        ret = stream;
                    }

                    tryCount++;
                }
            }
        } else if ((generalFlags & ZipArchiveEntry.GEN_FLAG_ENCRYPT) > 0) {
            // Traditional encryption follows the same ask-and-retry loop as WinZip AES, using
            // checkPassword on the header.
            if (passwordListener != null) {
                int tryCount = 0;
                DecryptingInputStream stream = new DecryptingInputStream(in, entry);
                byte[] password;

                while (ret == null) {
                    password = passwordListener.getPassword(this, entry, PasswordListener.PWD_ACTION_READ, tryCount);

                    if (password == null) {
                        return null;
                    }

                    if (stream.checkPassword(password)) {
                        ret = stream;
                    }

                    tryCount++;
                }
            }
        } else // file is not encrypted
        {
            ret = in;
        }

        return ret;
    }

    @Override
    public ZipArchiveEntry getEntry(int index) {
        if (itemsArray == null) {
            // Rebuilt from the HashMap values, so an index refers to iteration order, not the
            // order entries were read.
            itemsArray = items.values().toArray(new ZipArchiveEntry[0]);
        }

        // An index outside the entries read so far throws ArrayIndexOutOfBoundsException.
        return itemsArray[index];
    }

    @Override
    public ZipArchiveEntry getEntry(String name) {
        // Backslashes are turned into forward slashes before lookup, so "dir\a.txt" finds the
        // entry stored as "dir/a.txt".
        name = name.replace('\\', '/');
        return items.get(name);
    }

    @Override
    public File getFile() {
        // Always returns null here.
        return null;
    }

    protected InputStream getInputStream(ZipArchiveEntry entry) throws IOException {
        InputStream ret = null;
        InputStream baseStream;

        // For data-descriptor entries the shared stream itself marks where the data ends, so it
        // becomes the base once startEntry has been called.
        if ((entry.getGeneralFlags() & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) > 0) {
            stream.startEntry(false);
            baseStream = stream;
        } else {
            // Otherwise any pending skip is completed first, and the data is bounded to exactly
            // the compressed size.
            stream.finishEntry();
            baseStream = new InputSubStream(stream, entry.compressSize);
        }

        // Entries needing a version above 64 are not opened. The check result is reported to the
        // progress listener and null is returned.
        if (entry.versionToExtract > 64) {
            reportProgressResult(entry, ProgressListener.PROGRESS_VERSION_CHECK, null, entry.versionToExtract);
        } else {
            // Counts compressed bytes as they are read. closeEntry uses this count to know how
            // much is left to skip.
            progressStream = new ProgressInputStream(baseStream, progressListener, this, entry, ProgressListener.PROGRESS_EXTRACT, null, entry.compressSize);

            InputStream in = getDecryptStream(progressStream, entry);

            // A null decrypt stream means no usable password was supplied, so the entry stays
            // unopened.
            if (in != null) {
                long size = entry.getSize();

                if ((entry.getGeneralFlags() & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) > 0) {
                    // The uncompressed size is not trusted for data-descriptor entries, so -1 is
                    // passed and the LZMA decoder gets no fixed size.
                    size = -1L;
                }

                InputStream decompressed = getDecompressStream(in, entry.getCompressMethod(), size);

                // WinZip AES entries turn off CRC checking in the hash layer, because read checks
                // their authentication result instead.
                boolean useCrc32 = entry.compressMethod != ZipArchiveEntry.COMPRESS_METHOD_WINZIP_AES;

                hashStream = new CrcInputStream(session, decompressed, useCrc32);

                if (entry.compressMethod == ZipArchiveEntry.COMPRESS_METHOD_WINZIP_AES) {
                    winzipDecryptStream = (WinZipAesInputStream) in;
                } else {
                    winzipDecryptStream = null;
                }

                if (lineTranslate == LineTranslate.NONE) {
                    ret = hashStream;
                } else {
                    // The high byte of the entry's version field selects the platform tested
                    // below.
                    int platform = entry.version >> 8;

                    // Variable-length records are only decoded for MVS and OS/400 entries that
                    // have the matching internal attribute. Other entries get plain line
                    // translation.
                    if ((entry.internalAttrib & ZipArchiveEntry.ZIP_ATTRIB_VAR_REC_LEN) > 0 && (platform == ZipArchiveEntry.OS_MVS || platform == ZipArchiveEntry.OS_400)) {
                        ret = new VariableRecordInputStream(hashStream, lineTranslate);
                    } else {
                        ret = new LineTranslateInputStream(hashStream, lineTranslate);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Gets the {@code KeyStore} used for certificate decryption.
     *
     * @return The key store.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Gets the {@code KeyStorePasswordListener} used with the key store.
     *
     * @return The key store password listener.
     */
    public KeyStorePasswordListener getKeyStorePasswordListener() {
        return keyStorePasswordListener;
    }

    @Override
    public ZipArchiveEntry getNextEntry() throws IOException {
        byte[] buffer = new byte[4];
        byte[] extra = new byte[4];
        int next;

        // The previous entry is closed and its remaining data skipped, so the scan below starts
        // after that data.
        closeEntry();
        stream.finishEntry();

        next = stream.read(buffer);
        if (next == buffer.length) {
            // Slides a four-byte window forward until it holds the local header signature, keeping
            // any tail that could be the start of a signature.
            while (buffer[0] != 0x50 || buffer[1] != 0x4b || buffer[2] != 0x3 || buffer[3] != 0x04) {
                // Window ends with three signature bytes, so shift by one and read one byte.
                // Running out of input means there are no more entries.
                if (buffer[1] == 0x50 && buffer[2] == 0x4b && buffer[3] == 0x03) {
                    if (stream.read(extra, 0, 1) == 1) {
                        buffer[0] = buffer[1];
                        buffer[1] = buffer[2];
                        buffer[2] = buffer[3];
                        buffer[3] = extra[0];
                    } else {
                        return null;
                    }
                } else if (buffer[2] == 0x50 && buffer[3] == 0x4b) {
                    if (stream.read(extra, 0, 2) == 2) {
                        buffer[0] = buffer[2];
                        buffer[1] = buffer[3];
                        buffer[2] = extra[0];
                        buffer[3] = extra[1];
                    } else {
                        return null;
                    }
                } else if (buffer[3] == 0x50) {
                    if (stream.read(extra, 0, 3) == 3) {
                        buffer[0] = buffer[3];
                        buffer[1] = extra[0];
                        buffer[2] = extra[1];
                        buffer[3] = extra[2];
                    } else {
                        return null;
                    }
                } else {
                    // No useful tail is left, so four fresh bytes are read. A short read ends the
                    // scan with null.
                    next = stream.read(buffer);
                    if (next != buffer.length) {
                        return null;
                    }
                }
            }

            // readLocalHeader reads the rest of the header from the shared stream, so the stream
            // is left at the start of the entry's data.
            currentEntry = new ZipArchiveEntry();
            currentEntry.readLocalHeader(stream, 1);

            // Entries whose names are encrypted in the central directory cannot be handled from a
            // stream and are refused.
            if ((currentEntry.generalFlags & ZipArchiveEntry.GEN_FLAG_ENCRYPT_CENTRAL) > 0) {
                throw new ArchiveException("Unable to extract file name encryption with stream");
            }

            // A repeated name is renamed with incrementName until it is unique, so a later entry
            // never replaces an earlier one in items.
            if (items.containsKey(currentEntry.name)) {
                String oldName = currentEntry.getName();

                currentEntry.name = FileNameUtil.incrementName(oldName);

                while (items.containsKey(currentEntry.name)) {
                    currentEntry.name = FileNameUtil.incrementName(currentEntry.name);
                }

                //report rename
                if (progressListener != null) {
                    progressListener.onProgressBegin(this, currentEntry, ProgressListener.PROGRESS_INVALID_ITEM_NAME, oldName, 0L);
                    progressListener.onProgressEnd(this, currentEntry, ProgressListener.PROGRESS_INVALID_ITEM_NAME, oldName, 0);
                }
            }

            // The possibly renamed name is the key, which is why getEntry(String) finds the entry
            // under its new name.
            items.put(currentEntry.name, currentEntry);
            // Resetting these makes the next getEntry(int) rebuild its array, and makes read build
            // a new chain for this entry.
            itemsArray = null;
            extractStream = null;
            currentEntryPosition = 0L;

            return currentEntry;
        }

        return null;
    }

    /**
     * Gets the {@code PasswordListener}.
     *
     * @return The password listener.
     */
    public PasswordListener getPasswordListener() {
        return passwordListener;
    }

    protected InputStream getStrongDecryptStream(InputStream in, ZipArchiveEntry entry) throws GeneralSecurityException, IOException {
        byte[] header = new byte[4];
        byte[] certificates;
        int size;
        short certSize;
        StrongEncryptionHeader headerData;
        InputStream ret = null;

        //////// encryption records ///////

        //read certificate size
        if (in.read(header, 0, 2) != 2) {
            throw new IOException();
        }

        // The first two bytes give the certificate data length. When it is 0, twelve bytes built
        // from the entry's CRC and size are used in its place.
        certSize = BufferUtil.load16(header, 0);

        if (certSize > 0) {
            certificates = new byte[certSize];
            in.read(certificates, 0, certSize);
        } else {
            certificates = new byte[12];
            BufferUtil.save32(certificates, 0, entry.crc32);
            BufferUtil.save64(certificates, 4, entry.size);
        }

        //read header size
        if (in.read(header, 0, 4) != 4) {
            throw new IOException();
        }

        // The encryption header size must be non-negative. When the compressed size is known, it
        // must also not exceed that size.
        size = BufferUtil.load32(header, 0);

        if (size < 0 || ((entry.getGeneralFlags() & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) == 0 && size > entry.getCompressSize())) {
            throw new ArchiveException("Invalid encryption header size");
        }

        // Marks the start of the header so the stream can return there and skip to the
        // verification data once a key is found.
        in.mark(size);

        byte[] headerBuffer = new byte[size];

        in.read(headerBuffer, 0, size);

        if (provider == null) {
            provider = new EncryptionAlgorithms();
        }

        // Only the header bytes are parsed. The data that follows stays in the buffered stream for
        // the decrypting stream.
        headerData = new StrongEncryptionHeader(session, provider);
        headerData.readHeader(headerBuffer, 0, 3);

        if (!allowDecrypt(headerData.params.getId())) {
            throw new ArchiveException("Encryption method not licensed");
        }

        //check cached master keys
        StrongEncryptionHeader child;

        // Cached unlocked headers are tried first. The first one whose derived child yields a
        // decrypt stream is used, with no prompting.
        for (StrongEncryptionHeader cryptParent : cryptMaster) {
            child = cryptParent.deriveChild(certificates);

            if (child != null) {
                in.reset();
                in.skip(size - headerData.verificationDataSize);

                ret = child.createDecryptStream(in, certificates);

                if (ret != null) {
                    return ret;
                }
            }
        }

        //get access flags (2 = certificate, 1 = password)
        int algFlags = headerData.getAccessFlags() & 3;

        // Each access path (2 for certificate, 1 for password) is dropped when it is not licensed.
        // If neither is left, decryption is refused.
        if (!allowDecryptCertificate()) {
            algFlags &= ~2;
        }

        if (!allowDecryptPassword()) {
            algFlags &= ~1;
        }

        if (algFlags == 0) {
            throw new ArchiveException("Encryption method not licensed");
        }

        //see if certificate encryption
        if ((algFlags & 2) > 0 && keyStore != null) {
            // Certificate unlocking uses the key store. Its result replaces algFlags, which
            // decides whether a password is still needed.
            headerData.setKeyStore(keyStore, keyStorePasswordListener);
            algFlags = headerData.unlock(null);
        }

        //see if encrypted with password, asking again while the key does not unwrap
        boolean byPassword = (algFlags & 1) > 0 && allowDecryptPassword();
        int attempt = 0;
        // Runs once without a password, or repeats for each new password until a decrypt stream is
        // produced or the listener returns null.
        do {
            if (byPassword) {
                if (passwordListener == null) {
                    return null;
                }

                byte[] password = passwordListener.getPassword(this, entry, PasswordListener.PWD_ACTION_READ, attempt++);
                if (password == null) {
                    return null;
                }

                headerData.unlock(password);
            }

            child = headerData.deriveChild(certificates);
            // In a do-while, continue jumps to the loop condition, so a failed key derivation
            // prompts again when unlocking by password.
            if (child == null) {
                continue;
            }

            // Returns to the mark and skips the header part before the verification data, leaving
            // the stream where decryption starts.
            in.reset();
            in.skip(size - headerData.verificationDataSize);
            ret = child.createDecryptStream(in, certificates);
        } while (ret == null && byPassword);

        // Only a header that produced a stream is cached, so later entries reuse it.
        if (ret != null) {
            cryptMaster.add(headerData);
        }

        return ret;
    }

    @Override
    public int getType() {
        return TYPE_ZIP;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int ret = -1;

        // With no current entry there is nothing to read, and -1 is returned as at end of data.
        if (currentEntry == null) {
            return ret;
        }

        if (extractStream == null) {
            // The chain is built on the first read. A progressStream left from earlier means this
            // entry already reached its end.
            if (progressStream == null) {
                currentEntryPosition = 0L;
                extractStream = getInputStream(currentEntry);
                if (extractStream == null) {
                    return ret;
                }
            } else {
                return ret;
            }
        }

        // currentEntryPosition counts these decoded bytes, not compressed ones.
        ret = extractStream.read(buffer, offset, length);

        if (ret == -1) {
            boolean valid = false;

            // Integrity is checked only when a progress listener exists to receive the result. The
            // per-entry streams are cleared either way.
            if (progressListener != null && hashStream != null) {
                if (winzipDecryptStream != null) {
                    valid = winzipDecryptStream.isAuthenticated();
                } else if ((currentEntry.getGeneralFlags() & ZipArchiveEntry.GEN_FLAG_DATA_DESCRIPTOR) > 0) {
                    byte[] dataDescriptor = new byte[8];
                    long sig;

                    // For data-descriptor entries the descriptor follows the data, so the shared
                    // stream is moved past the data before reading it.
                    stream.finishEntry();
                    if (stream.read(dataDescriptor) == 8) {
                        sig = BufferUtil.load32_long(dataDescriptor, 0);

                        // The descriptor's leading signature is optional. If the first word
                        // matches it, the CRC is the next word; otherwise the first word is the
                        // CRC itself.
                        if (sig == 0x8074B50L) {
                            long crc32 = BufferUtil.load32_long(dataDescriptor, 4);
                            valid = hashStream.getCrc() == crc32;
                        } else {
                            valid = hashStream.getCrc() == sig;
                        }
                    }
                } else {
                    valid = hashStream.getCrc() == currentEntry.getCheckSum();
                }

                progressListener.onProgressBegin(this, currentEntry, ProgressListener.PROGRESS_CHECK_SUM_CHECK, null, 0L);
                progressListener.onProgressEnd(this, currentEntry, ProgressListener.PROGRESS_CHECK_SUM_CHECK, null, valid ? 0 : 1);
            }

            // Cleared so that further reads return -1, because progressStream remains set until
            // closeEntry.
            hashStream = null;
            winzipDecryptStream = null;
            extractStream = null;
        } else {
            currentEntryPosition += ret;
        }

        return ret;
    }

    /**
     * Sets the {@code KeyStore} and {@code KeyStorePasswordListener} used for certificate decryption.
     *
     * @param keyStore         The key store.
     * @param passwordListener The password listener.
     */
    public void setKeyStore(KeyStore keyStore, KeyStorePasswordListener passwordListener) {
        this.keyStore = keyStore;
        keyStorePasswordListener = passwordListener;
    }

    /**
     * Set the {@code PasswordListener}.
     *
     * @param passwordListener The password listener.
     */
    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    @Override
    public long size() {
        // Counts only entries reached so far, since items grows as getNextEntry moves through the
        // archive.
        return items.size();
    }
}
