/*
 * Writes a tar archive wrapped in OpenPGP packets: entry bytes go through a
 * TarArchiveOutputStream, then a filter that feeds an optional signature, then a literal data
 * packet, ZIP compression, optional symmetric encryption and optional ASCII armor. openArchive
 * builds these layers lazily on the first putNextEntry. Encryption, recipient, password and
 * signing settings are read only at that point, so they must be set before the first entry. Each
 * entry is opened with putNextEntry, filled through write and ended with closeEntry, and finish or
 * close then closes the layers from the inside out. Every added entry is kept in items for lookup
 * by index or name.
 */
package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveOutputStream;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;

public class PGPArchiveOutputStream extends ArchiveOutputStream implements PGPArchiveOutput {

    /**
     * Bitmask given to the constructor; the PGP_FLAG_ASCII_ARMOR bit decides both the armor
     * wrapper and whether finishOutputStream closes or only flushes outputStream.
     */
    protected int flags;
    /**
     * Entry whose data is being written; null between entries, which closeEntry uses as its guard.
     */
    protected PGPArchiveEntry currentEntry;
    protected Provider provider = new BouncyCastleProvider();
    protected List<PGPArchiveEntry> items = new ArrayList<>();
    protected OutputStream outputStream;
    /**
     * Per-entry copy of written bytes used only for progress reporting; closed and cleared in
     * closeEntry.
     */
    protected OutputStream progressOutputStream;
    /**
     * Created by openArchive, each wrapping the one below: compress wraps encrypt, which wraps
     * outputStream or is outputStream itself, and literal wraps compress.
     */
    protected OutputStream encryptOutputStream;
    protected OutputStream literalOutputStream;
    protected OutputStream compressOutputStream;
    protected TarArchiveOutputStream tarOutputStream;
    protected short encryptMethod = 0;
    protected List<PGPPublicKey> recipients = new ArrayList<>();
    /**
     * Null means no password-based encryption method is added.
     */
    protected char[] password = null;
    /**
     * Non-null only while a signed archive is open; SignatureOutputStream checks it on every
     * write.
     */
    protected PGPSignatureGenerator signatureGenerator;
    protected int signHashAlg = ArchiveEntry.HASH_SHA1;
    /**
     * Signing happens only when setSignatureKey has set both this and signPrivateKey.
     */
    protected PGPSecretKey signSecretKey;
    protected PGPPrivateKey signPrivateKey;

    public PGPArchiveOutputStream(PKSession session, OutputStream outputStream) {
        this(session, outputStream, 0);
    }

    public PGPArchiveOutputStream(PKSession session, OutputStream outputStream, int flags) {
        if (session==null)
            throw new NullPointerException("Session is null");
        if (outputStream==null)
            throw new NullPointerException("Output stream is null");
        this.session = session;
        // Flag bit 1 selects ASCII armored output.
        if ((flags&PGP_FLAG_ASCII_ARMOR)>0) {
            // Closing the armored wrapper is what writes the armor footer, which is why
            // finishOutputStream closes it.
            this.outputStream = new ArmoredOutputStream(outputStream);
        } else {
            this.outputStream = outputStream;
        }
        this.flags = flags;
    }

    private void openArchive() throws IOException {
        // The null check makes repeated calls harmless while the archive is open.
        if (tarOutputStream==null) {
            try {
                int pgpalg = 0;
                // Map the archive's encryption ids to OpenPGP symmetric algorithm ids.
                switch (encryptMethod) {
                    case ArchiveEntry.CRYPT_NONE:
                        pgpalg = PGPEncryptedData.NULL;
                        break;
                    case ArchiveEntry.CRYPT_3DES:
                        pgpalg = PGPEncryptedData.TRIPLE_DES;
                        break;
                    case ArchiveEntry.CRYPT_AES_128:
                        pgpalg = PGPEncryptedData.AES_128;
                        break;
                    case ArchiveEntry.CRYPT_AES_192:
                        pgpalg = PGPEncryptedData.AES_192;
                        break;
                    case ArchiveEntry.CRYPT_AES_256:
                        pgpalg = PGPEncryptedData.AES_256;
                        break;
                    default:
                        throw new ArchiveException("Unsupported algorithm: " + encryptMethod);
                }
                // With neither a password nor a recipient there is no key to encrypt to, so any
                // chosen algorithm falls back to plain output, e.g. CRYPT_AES_256 with both unset
                // writes unencrypted compressed data.
                if (password == null && recipients.isEmpty()) {
                    pgpalg = PGPEncryptedData.NULL;
                }
                if (pgpalg != PGPEncryptedData.NULL) {
                    PGPEncryptedDataGenerator pgpEncryption;
                    // The true argument asks the generator to add an integrity-protection packet
                    // to the encrypted data.
                    pgpEncryption = new PGPEncryptedDataGenerator(pgpalg, true, new SecureRandom(), provider);
                    if (password != null)
                        pgpEncryption.addMethod(password);
                    for (PGPPublicKey recipient : recipients) {
                        pgpEncryption.addMethod(recipient);
                    }
                    // Passing a 32768-byte buffer makes the generator write partial-length
                    // packets, so the total archive size need not be known in advance.
                    encryptOutputStream = pgpEncryption.open(outputStream, new byte[1 << 15]);
                } else {
                    encryptOutputStream = outputStream;
                }
                PGPCompressedDataGenerator pgpCompression;
                pgpCompression = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
                compressOutputStream = pgpCompression.open(encryptOutputStream);
                int pgpHash;
                // Map the archive's hash ids to OpenPGP hash algorithm ids.
                switch (signHashAlg) {
				case ArchiveEntry.HASH_MD5:
					pgpHash = PGPUtil.MD5; break;
				case ArchiveEntry.HASH_SHA1:
					pgpHash = PGPUtil.SHA1; break;
				case ArchiveEntry.HASH_SHA_256:
					pgpHash = PGPUtil.SHA256; break;
				case ArchiveEntry.HASH_SHA_384:
					pgpHash = PGPUtil.SHA384; break;
				case ArchiveEntry.HASH_SHA_512:
					pgpHash = PGPUtil.SHA512; break;
                default:
                	// setSignatureHashAlgorithm admits only the five ids above, so this fallback
                	// to SHA1 is reached only for other stored values.
                	pgpHash = PGPUtil.SHA1; break;
                }
                if ((signSecretKey!=null)&&(signPrivateKey!=null)) {
	                try {
	                	// The signature algorithm comes from the signing key's public key, and the
	                	// hash from the mapping above.
	                	signatureGenerator = new PGPSignatureGenerator(signSecretKey.getPublicKey().getAlgorithm(), pgpHash, provider);
	        			signatureGenerator.initSign(PGPSignature.BINARY_DOCUMENT, signPrivateKey);

	        			// Only the key's first user ID, when there is one, goes into the hashed
	        			// subpackets as the signer user ID.
	        			Iterator<?> it = signSecretKey.getPublicKey().getUserIDs();
	        			if (it.hasNext()) {
	        				PGPSignatureSubpacketGenerator  spGen = new PGPSignatureSubpacketGenerator();
	        				spGen.setSignerUserID(false, (String)it.next());
	        				signatureGenerator.setHashedSubpackets(spGen.generate());
	        			}
	
	        			// The one-pass header is written before the literal packet so a reader can
	        			// hash the data as it streams; its matching signature packet is written
	        			// after the literal data in finishOutputStream.
	        			signatureGenerator.generateOnePassVersion(false).encode(compressOutputStream);
	                } catch (PGPException e) {
	                    throw new ArchiveException("PGPException", e);
	                } catch (NoSuchAlgorithmException e) {
	                	throw new ArchiveException("NoSuchAlgorithmException", e);
	                }
                }
                PGPLiteralDataGenerator pgpLiteralData = new PGPLiteralDataGenerator();
                // The literal packet is binary, named "archive.tar" and stamped with the current
                // time.
                literalOutputStream = pgpLiteralData.open(compressOutputStream, PGPLiteralData.BINARY, "archive.tar", new Date(), new byte[1 << 15]);
                // The signing filter sits between tar and literal so the signature covers exactly
                // the tar bytes stored in the literal packet.
                tarOutputStream = new TarArchiveOutputStream(new SignatureOutputStream(literalOutputStream));
                // GNU long file mode lets entry names longer than the tar header field be stored.
                tarOutputStream.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            } catch (PGPException e) {
                 throw new ArchiveException("PGPException", e);
            } catch (NoSuchProviderException e) {
                throw new ArchiveException("NoSuchProviderException", e);
            }
        }
    }

    @Override
    public void addEntry(ArchiveEntry entry, InputStream source) throws IOException {
        byte[] data = new byte[1 << 12];
        int read;
        // A size of 0 with a source means the length is unknown, and the tar header needs it
        // before the data, so the data is first spooled to a temp file and counted, e.g. a
        // 10000-byte source read as 4096, 4096 and 1808 gives size 10000 before putNextEntry.
        if (entry.getSize()==0 && source!=null) {
            // No size given, write to temp file first.
            File tempFile = session.createTempFile();
            tempFile.deleteOnExit();
            OutputStream tempOut = null;
            InputStream tempIn = null;
            long size = 0;
            try {
                // Write to temp file.
                tempOut = new FileOutputStream(tempFile);
                read = source.read(data);
                // Copy loops stop on the first read that returns 0 or less.
                while (read>0) {
                    tempOut.write(data, 0, read);
                    size += read;
                    read = source.read(data);
                }
                tempOut.close();
                // Read from temp file.
                entry.setSize(size);
                tempIn = new FileInputStream(tempFile);
                putNextEntry(entry, null);
                read = tempIn.read(data);
                while (read>0) {
                    write(data, 0, read);
                    read = tempIn.read(data);
                }
                closeEntry();
                tempIn.close();
            } finally {
                if (tempOut!=null) {
                    tempOut.close();
                }
                if (tempIn!=null) {
                    tempIn.close();
                }
                // The temp file is deleted in every case, including when copying or writing fails.
                if (tempFile!=null) {
                    tempFile.delete();
                }

            }
        } else {
            // Here the declared size is trusted for the header; a null source with size 0 writes
            // an empty entry, since 0 bytes read matches.
            long size = entry.getSize();
            putNextEntry(entry, null);
            long bytesWritten = 0;
            if (source!=null) {
                read = source.read(data);
                while (read>0) {
                    write(data, 0, read);
                    bytesWritten += read;
                    read = source.read(data);
                }
            }
            // A mismatch, e.g. 500 declared but 480 read, throws with the entry still current,
            // before closeEntry runs.
            if (size!=bytesWritten)
                throw new ArchiveException("Expected to read "+size+" bytes but read "+bytesWritten+" bytes instead");
            closeEntry();
        }
    }

    @Override
    public PGPArchiveEntry addFile(String fileName, String entryName) throws IOException {
        return addFile(new File(fileName), entryName);
    }

    @Override
    public PGPArchiveEntry addFile(File sourceFile, String entryName) throws IOException {
        // The entry name follows createArchiveEntry's path rules, and the file stream is closed by
        // try-with-resources whatever addEntry does.
        PGPArchiveEntry entry = createArchiveEntry(sourceFile, entryName);
        try (InputStream source = new FileInputStream(sourceFile)) {
            addEntry(entry, source);
        }
        return entry;
    }

    @Override
    public void addRecipient(PGPPublicKey recipient) {
        recipients.add(recipient);
    }

    @Override
    public void clearRecipients() {
        recipients.clear();
    }

    @Override
    public void close() throws IOException {
        finish();
    }

    /**
     * Forwards tar output to the literal packet stream and feeds the same bytes to the signature
     * generator when signing is on.
     */
    class SignatureOutputStream extends FilterOutputStream {
		SignatureOutputStream(OutputStream stream) throws IOException {
			super(stream);
		}

		/**
		 * Closing the tar stream would close this filter; the literal stream it wraps is closed
		 * separately in finishOutputStream, so this does nothing.
		 */
		@Override
		public void close() throws IOException {
			// Don't double close...
		}

		@Override
		public void write(int b) throws IOException {
			this.out.write(b);
            if (PGPArchiveOutputStream.this.signatureGenerator!=null) {
                try {
                	// Only the low eight bits of the int are part of the written byte.
                	PGPArchiveOutputStream.this.signatureGenerator.update((byte)(b&0xFF));
                } catch (SignatureException e) {
                    throw new ArchiveException("SignatureException", e);
                }
            }
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			this.out.write(b, off, len);
			if (PGPArchiveOutputStream.this.signatureGenerator!=null) {
				try {
					PGPArchiveOutputStream.this.signatureGenerator.update(b, off, len);
				} catch (SignatureException e) {
					throw new ArchiveException("SignatureException", e);
				}
			}
		}
	}

    @Override
	public void closeEntry() throws IOException {
        // Does nothing when no entry is open, so finish and putNextEntry can call it without
        // checking.
        if (currentEntry!=null) {
            // The tar stream pads the entry's data to its record boundary here.
            tarOutputStream.closeArchiveEntry();
            if (progressOutputStream!=null) {
                progressOutputStream.close();
                progressOutputStream = null;
            }
            if (progressListener!=null) {
                progressListener.onProgressEnd(this, currentEntry, ProgressListener.PROGRESS_ADD_ITEM, null, 0);
            }
            currentEntry = null;
        }
    }

    @Override
    public PGPArchiveEntry createArchiveEntry(File inputFile, String entryName) throws IOException {
        String name;
        if (entryName==null) {
            if (inputFile==null)
                throw new IllegalArgumentException("file and entry name are both null");
            // The name depends on pathStore: the bare file name, a path relative to relativePath,
            // or the full absolute path for any other mode.
            if (pathStore==PATH_STORE_NONE||pathStore==PATH_STORE_SEARCH_RELATIVE) {
                name = inputFile.getName();
            } else if (pathStore==PATH_STORE_RELATIVE) {
                String absPath = inputFile.getAbsolutePath();
                // Compares the first relativePathLen + 1 characters, with case sensitivity from
                // the session, and strips that many when they match; otherwise the absolute path
                // is kept.
                if (relativePath!=null&&absPath.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1)) {
                    name = absPath.substring(relativePathLen + 1);
                } else {
                    name = absPath;
                }
            } else {
                name = inputFile.getAbsolutePath();
            }
        } else {
            name = entryName;
        }
        return new PGPArchiveEntry(name, inputFile);
    }

    @Override
	public Enumeration<? extends PGPArchiveEntry> entries() {
        // Entries are enumerated in the order they were added.
        return Collections.enumeration(items);
    }

    @Override
    public void finish() throws IOException {
        closeEntry();
        finishOutputStream();
    }

    protected void finishOutputStream() throws IOException {
        // Does nothing when no archive was opened or it was already finished, since the fields are
        // cleared below.
        if (tarOutputStream!=null) {
            // Closing the tar stream writes its end-of-archive records; closing the literal stream
            // then ends the literal packet so the signature packet can follow it.
            tarOutputStream.close();
            literalOutputStream.close();
            if (signatureGenerator!=null) {
                try {
                    // The signature packet is written inside the compressed stream after the
                    // literal data, pairing with the one-pass header from openArchive.
                    signatureGenerator.generate().encode(compressOutputStream);
                } catch (PGPException e) {
                    throw new IOException("PGPException", e);
                } catch (SignatureException e) {
                    throw new IOException("SignatureException", e);
                }
            }
            // Layers close from the inside out so each packet is complete before its container is
            // ended.
            compressOutputStream.close();
            // With no encryption layer this is the output stream itself, handled below.
            if (encryptOutputStream!=outputStream) {
                encryptOutputStream.close();
            }
            tarOutputStream = null;
            literalOutputStream = null;
            signatureGenerator = null;
            compressOutputStream = null;
            encryptOutputStream = null;
            if ((flags&PGP_FLAG_ASCII_ARMOR)>0) {
                outputStream.close();
            } else {
                // Without armor the caller's stream is only flushed and stays open.
                outputStream.flush();
            }
        }
    }

    @Override
    public int getCryptAlgorithm() {
        return encryptMethod;
    }

    @Override
	public PGPArchiveEntry getEntry(int pos) {
        // Positions match each entry's offset, which putNextEntry sets to its index in items.
        return items.get(pos);
    }

    @Override
    public PGPArchiveEntry getEntry(String fileName) {
        PGPArchiveEntry entry = null;
        // Backslashes become forward slashes before an exact, case-sensitive name comparison; the
        // first match wins and null is returned when none match.
        String entryName = fileName.replace('\\', '/');
        for (PGPArchiveEntry item : items) {
            if (item.getName().equals(entryName)) {
                entry = item;
                break;
            }
        }
        return entry;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public PGPPublicKey getRecipient(int pos) {
        return recipients.get(pos);
    }

    @Override
    public int getRecipientCount() {
        return recipients.size();
    }

    @Override
	public int getSignatureHashAlgorithm() {
        return signHashAlg;
    }

    @Override
    public int getType() {
        return TYPE_PGP;
    }

    @Override
    public void putNextEntry(ArchiveEntry entry, String name) throws IOException {
        // The first entry builds the whole packet chain; later entries close any entry still open.
        if (tarOutputStream==null) {
            openArchive();
        } else {
            // Close previous entry.
            if (currentEntry!=null) {
                closeEntry();
            }
        }
        if (entry instanceof PGPArchiveEntry) {
            currentEntry = (PGPArchiveEntry) entry;
        } else {
            // Entries of other types are wrapped so the tar header data is available through the
            // data field.
            currentEntry = new PGPArchiveEntry(entry);
        }
        // The offset is the entry's index in items, taken before the add.
        currentEntry.offset = items.size();
        items.add(currentEntry);
        tarOutputStream.putArchiveEntry(currentEntry.data);
        if (progressListener!=null) {
            // The listener receives the entry as passed in, not the wrapper.
            progressListener.onProgressBegin(this, entry, ProgressListener.PROGRESS_ADD_ITEM, null, 0L);
        }
        // The name argument is used only to label progress reporting.
        progressOutputStream = getProgressOutputStream(null, currentEntry, ProgressListener.PROGRESS_COMPRESS, name, entry.getSize());
    }

    @Override
    public void setCryptAlgorithm(int encryptMethod) {
        switch (encryptMethod) {
			case ArchiveEntry.CRYPT_NONE:
			case ArchiveEntry.CRYPT_3DES:
			case ArchiveEntry.CRYPT_AES_128:
			case ArchiveEntry.CRYPT_AES_192:
			case ArchiveEntry.CRYPT_AES_256:
			    // Only the listed ids are stored; openArchive maps them to OpenPGP algorithms when
			    // the first entry is written.
			    this.encryptMethod = (short) (encryptMethod&0xFFFF);
				break;
			default:
				throw new IllegalArgumentException("Encryption algorithm not supported: "+encryptMethod);
		}
    }

    @Override
	public void setPassword(char[] password) {
        this.password = password;
    }

    @Override
	public void setSignatureHashAlgorithm(int hashAlg) {
        // Takes effect only for archives opened after this call, since openArchive reads the value
        // once.
        switch (hashAlg) {
			case ArchiveEntry.HASH_MD5:
			case ArchiveEntry.HASH_SHA1:
			case ArchiveEntry.HASH_SHA_256:
			case ArchiveEntry.HASH_SHA_384:
			case ArchiveEntry.HASH_SHA_512:
				this.signHashAlg = hashAlg;
				break;
			default:
				throw new IllegalArgumentException("Hash algorithm not supported: "+hashAlg);
		}
    }

    @Override
	public void setSignatureKey(PGPSecretKey secretKey, char[] passphrase) throws PGPException {
    	try {
    		signSecretKey = secretKey;
    		// The passphrase unlocks the private key here; on failure both fields are cleared so
    		// signing cannot run with a half-set key, and the exception is rethrown.
    		signPrivateKey = secretKey.extractPrivateKey(passphrase, provider);
    	} catch (PGPException e) {
    		signSecretKey = null;
    		signPrivateKey = null;
    		throw e;
    	}
    }

    @Override
	public long size() {
        // Returns the number of entries added, not a byte count.
        return items.size();
    }

    @Override
	public void write(int b) throws IOException {
        // putNextEntry must have opened the archive first.
        if (tarOutputStream==null)
            throw new ArchiveException("Archive not initialized");
        tarOutputStream.write(b);
        // Each byte also goes to the progress copy so listeners see the bytes added to the entry.
        if (progressOutputStream!=null) {
            progressOutputStream.write(b);
        }
    }

    @Override
	public void write(byte[] data, int off, int len) throws IOException {
        if (tarOutputStream==null)
            throw new ArchiveException("Archive not initialized");
        tarOutputStream.write(data, off, len);
        if (progressOutputStream!=null) {
            progressOutputStream.write(data, off, len);
        }
    }
}
