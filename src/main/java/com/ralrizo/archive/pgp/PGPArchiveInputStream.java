/*
 * Reads a PGP message and presents its content as archive entries. The first getNextEntry call
 * runs openArchive, which unwraps the message layer by layer: optional encryption (unlocked by
 * secret key or password), optional compression, an optional one-pass signature list, then the
 * literal data. If the literal file name ends in ".tar", its content is read as a TAR stream and
 * each TAR entry becomes an entry; otherwise the literal data is one entry. Reads pass through
 * ProgressInputStream and then SignatureInputStream, which feeds each byte to the verifiers in the
 * shared signature array. After the last entry, verifySignatures runs once to read the trailing
 * signature list and check the integrity packet.
 */
package com.ralrizo.archive.pgp;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveInputStream;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.PKStatus;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.ProgressInputStream;
import com.ralrizo.archive.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SignatureException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Provides an input stream from a PGP archive.
 * 
 */
public class PGPArchiveInputStream extends ArchiveInputStream {
  protected InputStream input;
  protected InputStream progressStream;
  protected TarArchiveInputStream tarInputStream;
  protected HashMap<String, PGPArchiveEntry> items;
  /**
   * Cached array of the map's values; every change to items resets it to null so getEntry rebuilds
   * it.
   */
  protected PGPArchiveEntry []itemsArray;
  protected PGPArchiveEntry currentEntry;
  /**
   * One-pass verifiers in one-pass list order; a slot stays null when its key is not in the public
   * key ring. Setting the array to null stops SignatureInputStream from updating.
   */
  protected PGPOnePassSignature []signature;
  public PGPSignatureInfo []signatureInfo;
  protected PGPSecretKeyPasswordListener secretKeyListener;
  /**
   * The encrypted packet that was successfully opened, kept so its integrity packet can be checked
   * once all data is read.
   */
  protected PGPEncryptedData encryptedData;
  /**
   * Packet factory positioned after the literal data, so that the signature list can be read from
   * it.
   */
  protected PGPObjectFactory objectFactory;
  protected Provider provider;
  /**
   * Password for passphrase-encrypted packets; it is cleared after a failed try so the listener is
   * asked again.
   */
  protected char []password;
  protected PasswordListener passwordListener;
  protected short compressMethod;
  protected boolean verified;
  protected boolean initialized;
  protected PGPPublicKeyRingCollection publicKeyRingCollection;
  protected PGPSecretKeyRingCollection secretKeyRingCollection;

  /**
   * Creates a PGP archive stream with data from the provided stream source.
   * 
   * @param session Current session.
   * @param input Input stream.
   */
  public PGPArchiveInputStream(PKSession session, InputStream input) {
    // One provider instance is passed to every Bouncy Castle call that takes a provider.
    provider = new BouncyCastleProvider();
    initialized = false;
    verified = false;
    items = new HashMap<String, PGPArchiveEntry>();
    itemsArray = null;
    compressMethod = 0;
    if (session == null)
      throw new NullPointerException("Session is null");
    if (input == null)
      throw new NullPointerException("Input stream is null");
    // Nothing is read here: openArchive is deferred to the first getNextEntry, so key rings and
    // listeners can be set in between.
    this.session = session;
    this.input = input;
  }

  /**
   * Key rings and listeners must be set before this runs. On return, currentEntry and
   * progressStream are ready for the first entry, or stay null if no literal data packet was
   * found.
   */
  @SuppressWarnings("unchecked")
  void openArchive()
    throws IOException, PGPException {
    int i;
    PGPPrivateKey privateKey;
    PGPSecretKey secretKey;
    int trialCount;
    char []keyPassword;
    Object chunk;
    boolean isTar;
    InputStream ds;
    PGPEncryptedData encrypted;
    PGPEncryptedDataList enc;
    Iterator<?> it;
    int keyCount = 0;
    int passwordCount = 0;

    isTar = false;
    // Marked so that each password try can read the encrypted packet from its start.
    InputStream source = new BufferedInputStream(PGPUtil.getDecoderStream(input));
    // The mark allows 65536 bytes (1 << 16) to be reread; a failed try that reads further past the
    // mark makes reset throw IOException.
    source.mark(1 << 16);
    PGPObjectFactory pgpf = new PGPObjectFactory(source);
    // If the first object is not an encrypted data list, it is passed on unchanged to the
    // compressed and literal checks.
    chunk = pgpf.nextObject();
    if (chunk instanceof PGPEncryptedDataList) {
      enc = (PGPEncryptedDataList) chunk;
    } else {
      enc = null;
    }
    if (enc != null) {
      ds = null;
      it = enc.getEncryptedDataObjects();
      // Candidates are tried in list order, and the loop stops at the first one whose data stream
      // opens.
      while ((ds == null) && (it.hasNext())) {
        chunk = it.next();
        if (chunk instanceof PGPPublicKeyEncryptedData) {
          encrypted = (PGPPublicKeyEncryptedData) chunk;
          keyCount++;
          if (secretKeyRingCollection != null) {
            secretKey = secretKeyRingCollection.getSecretKey(((PGPPublicKeyEncryptedData) encrypted).getKeyID());
            if (secretKey != null) {
              privateKey = null;
              trialCount = 0;
              // The listener is asked with trial counts 0, 1, 2 and so on until a passphrase
              // unlocks the key or the listener returns null.
              while ((privateKey == null) && 
                  ((keyPassword = secretKeyListener.getSecretKeyPassword(secretKey, trialCount)) != null)) {
                try {
                  privateKey = secretKey.extractPrivateKey(keyPassword, provider);
                } catch (PGPException pee) { } //In this context it means the passphrase was incorrect.
                trialCount++;
              }
              if (privateKey != null) {
                ds = ((PGPPublicKeyEncryptedData) encrypted).getDataStream(privateKey, provider);
                encryptedData = encrypted;
              }
            }
          }
        } else if (chunk instanceof PGPPBEEncryptedData) {
          encrypted = (PGPPBEEncryptedData) chunk;
          passwordCount++;
          trialCount = 0;
          // A preset password gets a single try when there is no listener; with a listener, trying
          // continues until it decrypts or the listener returns null.
          while (ds == null) {
            // Check if a password exists
            if ((password == null) && (passwordListener != null)) {
              byte []enteredPassword = passwordListener.getPassword(this, null, PasswordListener.PWD_ACTION_READ,
                  trialCount);

              // If no password was given skip the reading.
              if (enteredPassword == null)
                break;
              password = (new String(enteredPassword)).toCharArray();
            }

            try {
              ds = ((PGPPBEEncryptedData) encrypted).
                  getDataStream(password, provider);
              encryptedData = encrypted;
            } catch (PGPException pee) {
              password = null;
              ds = null;
              // The failed try has read into the packet: the next one reads it from its start.
              source.reset();
              // The list is parsed again from the mark, and the entry at index keyCount +
              // passwordCount - 1 is this packet, since both counters include it. For example,
              // with one key packet before it, keyCount 1 and passwordCount 1 give index 1.
              encrypted = (PGPEncryptedData) ((PGPEncryptedDataList) new PGPObjectFactory(source).
                  nextObject()).get(keyCount + passwordCount - 1);
            }

            // If no password listener was provided exit the loop.
            if (passwordListener == null)
              break;
            trialCount++;
          }
        }
      }
      // If both kinds of packet were seen and none opened, the missing secret key is reported,
      // since that check comes first.
      if ((ds == null) && (keyCount > 0)) {
        throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_RECIPIENT,
          "Unable to locate PGP secret key");
      } if ((ds == null) && (passwordCount > 0)) {
        throw new ArchiveException(PKStatus.STATUS_ERROR_NEED_PASSWORD,
          "Missing password");
      }
      // The decrypted stream holds its own packet sequence, read by a new factory.
      pgpf = new PGPObjectFactory(ds);
      chunk = pgpf.nextObject();
    }
    if (chunk instanceof PGPCompressedData) {
      PGPCompressedData cd = (PGPCompressedData) chunk;
      // ZIP and ZLIB both map to deflate; any other algorithm, including uncompressed, maps to
      // store.
      switch (cd.getAlgorithm()) {
        case PGPCompressedData.ZIP:
        case PGPCompressedData.ZLIB:
          compressMethod = ArchiveEntry.COMPRESS_METHOD_DEFLATE;
          break;

        case PGPCompressedData.BZIP2:
          compressMethod = ArchiveEntry.COMPRESS_METHOD_BZIP2;
          break;

        default:
          compressMethod = ArchiveEntry.COMPRESS_METHOD_STORE;
          break;
      }
      // Kept in objectFactory so that, with no one-pass list, signature reading still continues in
      // the decompressed packets.
      pgpf = new PGPObjectFactory(cd.getDataStream());
      objectFactory = pgpf;
      chunk = pgpf.nextObject();
    }

    // Initialise signature verification if any.
    signature = null;
    // Both arrays have one slot per one-pass signature; a slot remains null when its public key is
    // not in the ring.
    if (chunk instanceof PGPOnePassSignatureList) {
      PGPOnePassSignatureList onePassList = (PGPOnePassSignatureList) chunk;
      signature = new PGPOnePassSignature[onePassList.size()];
      signatureInfo = new PGPSignatureInfo[onePassList.size()];
      for (i = 0; i < onePassList.size(); i++) {
        PGPOnePassSignature ops = onePassList.get(i);
        if (publicKeyRingCollection != null) {
          PGPPublicKey publicKey = publicKeyRingCollection.getPublicKey(ops.getKeyID());

          // Add the signature verifier if we have the keys.
          if (publicKey != null) {
            ops.initVerify(publicKey, provider);
            signature[i] = ops;
            signatureInfo[i] = new PGPSignatureInfo(publicKey, PGPSignatureInfo.STATUS_UNKNOWN);
          }
        }
      }
      // The signatures follow the literal data in the same packet list, compressed or not.
      objectFactory = pgpf;
      chunk = pgpf.nextObject();
    }

    // The literal data is the next object packet.
    if (chunk instanceof PGPLiteralData) {
      PGPLiteralData literalData = (PGPLiteralData) chunk;
      SignatureInputStream sis = new SignatureInputStream(literalData.getInputStream());
      // Example: "backup.TAR" ends in ".tar" after lower-casing and is read as TAR; a name without
      // a dot never is.
      String name = literalData.getFileName().trim();

      // Check to see if we're dealing with a TAR file.
      int ix = name.lastIndexOf('.');
      if (((ix != -1) &&
          (name.substring(ix).toLowerCase().equals(".tar"))))
        isTar = true;

      // If we've got a TAR file we'll need to handle it a different way.
      if (isTar == true) {
        tarInputStream = new TarArchiveInputStream(sis);
        // The first TAR header is read here, so the first getNextEntry call returns the first TAR
        // entry.
        TarArchiveEntry tarEntry = tarInputStream.getNextTarEntry();
        currentEntry = new PGPArchiveEntry(tarEntry);
        progressStream = new ProgressInputStream(tarInputStream, progressListener,
          this, currentEntry, ProgressListener.PROGRESS_EXTRACT, null, currentEntry.getSize());
      } else {
        // Append the PGP archive entry.
        currentEntry = new PGPArchiveEntry(name);
        currentEntry.setModifiedDate((literalData.getModificationTime()).getTime());
        progressStream = new ProgressInputStream(sis, progressListener,
          this, currentEntry, ProgressListener.PROGRESS_EXTRACT, null,
          currentEntry.getSize());
      }

      // Add the archive entry list.
      currentEntry.offset = items.size();
      items.put(currentEntry.getName(), currentEntry);
      itemsArray = null;
    }
  }

  @Override
  public int available()
    throws IOException {
    // Reports 0 when no entry is open.
    return (progressStream != null)? progressStream.available() : 0;
  }

  /**
   * Verifies the data signatures in the PGP data stream and the integrity
   * of the encrypted data, reporting the results to the progress listener.
   * 
   * @throws IOException
   */
  void verifySignatures()
    throws IOException {
    PGPSignatureList  signatureList;
    PGPSignature  sig;
    Object obj;
    boolean match;
    int i;

    if (signature != null) {
      obj = objectFactory.nextObject();
      if (obj instanceof PGPSignatureList) {
        signatureList = (PGPSignatureList) obj;
        // Signature packets come in reverse order of the one-pass list: with two signatures,
        // one-pass index 1 pairs with packet 0 and index 0 with packet 1.
        for (i = (signature.length - 1); i >= 0; i--) {
          try {
            match = false;
            sig = signatureList.get((signature.length - 1) - i);
            if (signature[i] != null)
              match = signature[i].verify(sig);
            if (signatureInfo[i] != null)
              signatureInfo[i].status = (match)? PGPSignatureInfo.STATUS_VALID : PGPSignatureInfo.STATUS_INVALID;
          } catch (PGPException pe) {
            throw new IOException("PGPException", pe);
          } catch (SignatureException se) {
            throw new IOException("SignatureException", se);
          }
        }
      }
      // Clearing the array ends signature updates and makes a second call skip this block.
      signature = null;
    }

    // Test the MDC packet.
    if ((encryptedData != null) &&
        (encryptedData.isIntegrityProtected())) {
      // It starts at 1, so an exception thrown during verification counts as a failure.
      int result = 1;
      try {
        result = (encryptedData.verify())? 0 : 1;
      } catch (PGPException pee) {
      }
      // With a listener, a failed check is only reported as a result code; an exception is thrown
      // only if the listener aborts. Without a listener, a failure throws.
      if (progressListener != null) {
        int state = progressListener.onProgressBegin(this, null,
            ProgressListener.PROGRESS_CHECK_SUM_CHECK, null, 0);
        if (state == ProgressListener.STATUS_ABORT)
          throw new ArchiveException(state);
        state = progressListener.onProgressEnd(this, null,
            ProgressListener.PROGRESS_CHECK_SUM_CHECK, null, result);
        if (state == ProgressListener.STATUS_ABORT)
          throw new ArchiveException(state);
      } else if (result != 0) {
        encryptedData = null;
        throw new IOException("PGP integrity check failed");
      }
    }
    encryptedData = null;

    if ((progressListener != null) &&
        (signatureInfo != null)) {
      int result;
      PGPPublicKey pkey;

      for (i = 0; i < signatureInfo.length; i++) {
        String keyName;
        Iterator<?> it;

        // Signatures without a known public key have no signature info.
        pkey = (signatureInfo[i] != null)? signatureInfo[i].getPublicKey() : null;
        if (pkey != null) {
          it = pkey.getUserIDs();
          if ((it != null) && (it.hasNext()))
            keyName = it.next().toString();
          else
            keyName = "Unknown";
        } else {
          keyName = "Unknown";
        }
        progressListener.onProgressBegin(this, null,
          ProgressListener.PROGRESS_CERT_AUTH_SIGNATURE,
          keyName, 0);

        result = ((signatureInfo[i] != null) &&
          (signatureInfo[i].getStatus() == PGPSignatureInfo.STATUS_VALID))? 0 : 1;

        progressListener.onProgressEnd(this, null,
          ProgressListener.PROGRESS_CERT_AUTH_SIGNATURE,
          keyName, result);
      }
    }
  }

  @Override
  public void close()
    throws IOException {
    // Streams are closed from outermost to innermost, and each field is nulled so a second close
    // does nothing.
    if (progressStream != null) {
      progressStream.close();
      progressStream = null;
    }
    if (tarInputStream != null) {
      tarInputStream.close();
      tarInputStream = null;
    }
    if (input != null) {
      input.close();
      input = null;
    }
  }

  @Override
  public void closeEntry()
    throws IOException {
    // Draining the entry moves the TAR stream to the next header and passes every byte to the
    // signature verifiers.
    if (progressStream != null) {

      // Read the rest of the entry's data.
      byte b[] = new byte[4096];
      int result = progressStream.read(b);

      // The loop also stops on a 0-byte read, not only at end of stream.
      while (result > 0)
        result = progressStream.read(b);
      progressStream.close();
      progressStream = null;
    }
    currentEntry = null;
  }

  @Override
  public Enumeration<? extends PGPArchiveEntry> entries() {
    // Lists only the entries reached so far, in the map's iteration order.
    return Collections.enumeration(items.values());
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  @Override
  public PGPArchiveEntry getEntry(int itemOffset) {
    // The index follows the map's iteration order, not the entry's offset field; an index outside
    // the range throws.
    if (itemsArray == null)
      itemsArray = items.values().toArray(new PGPArchiveEntry[0]);
    return itemsArray[itemOffset];
  }

  @Override
  public PGPArchiveEntry getEntry(String name) {
    // Backslashes become forward slashes before lookup. A TAR name that repeats replaces the
    // earlier map entry.
    name = name.replace('\\', '/');
    return items.get(name);
  }

  @Override
  public File getFile() {
    return null;
  }

  @Override    
  public PGPArchiveEntry getNextEntry()
    throws IOException {
    PGPArchiveEntry entry = null;
    // The first call opens the archive and returns its first entry. Later calls close the current
    // entry and move on. At the end they return null, and signatures are verified once.
    if (!initialized) {
      initialized = true;
      try {
        openArchive();
      } catch (PGPException pee) {
        throw new IOException("PGPException", pee);
      }
      entry = currentEntry;
    } else {
      closeEntry();
      // A non-TAR archive has exactly one entry, so the second call always reaches the end.
      if (tarInputStream == null) {
        if (!verified) {
          verified = true;
          verifySignatures();
        }
      } else {
        TarArchiveEntry tarEntry = tarInputStream.getNextTarEntry();
        if (tarEntry == null) {
          if (!verified) {
            verified = true;
            verifySignatures();
          }
        } else {
          currentEntry = new PGPArchiveEntry(tarEntry);
          currentEntry.offset = items.size();
          items.put(currentEntry.getName(), currentEntry);
          itemsArray = null;
          progressStream = new ProgressInputStream(tarInputStream, progressListener,
            this, currentEntry, ProgressListener.PROGRESS_EXTRACT, null, currentEntry.getSize());
          entry = currentEntry;
        }
      }
    }
    return entry;
  }

  public PasswordListener getPasswordListener() {
    return passwordListener;
  }

  public PGPSignatureInfo[] getSignatures() {
    return signatureInfo;
  }

  @Override
  public int getType() {
    return TYPE_PGP;
  }

  @Override
  public int read(byte []b, int off, int len)
    throws IOException {
    // Returns 0 rather than -1 when no entry is open.
    return ((progressStream == null)? 0 : progressStream.read(b, off, len));
  }

  public void setPasswordListener(PasswordListener listener) {
    this.passwordListener = listener;
  }

  public void setPublicKeyRing(PGPPublicKeyRingCollection publicKeyRingCollection) {
    this.publicKeyRingCollection = publicKeyRingCollection;
  }

  /**
   * Both values are used together: the ring finds the secret key, and the listener supplies its
   * passphrase.
   */
  public void setSecretKeyRing(PGPSecretKeyRingCollection secretKeyRingCollection,
      PGPSecretKeyPasswordListener listener) {
    this.secretKeyRingCollection = secretKeyRingCollection;
    secretKeyListener = listener;
  }

  /**
   * Return the number of entries in the archive.
   * 
   * @return Size of the archive.
   */
  @Override
  public long size() {
    // Counts only the entries discovered so far, which grows as getNextEntry advances.
    return items.size();
  }

  /**
   * Internal class used to track and verify signatures
   * on the input data.
   */
  class SignatureInputStream extends FilterInputStream {
    SignatureInputStream(InputStream in) {
      super(in);
    }

    /**
     * Close does nothing, so the literal data stream stays readable for the packets that follow
     * it.
     */
    @Override
    public void close() throws IOException { }

    @Override
    public int read() throws IOException {
      int i;

      i = super.read();
      if ((i != -1) &&
          (signature != null)) {
        try {
          for (int j = 0; j < signature.length; j++)
          {
            if (signature[j] != null)
              signature[j].update((byte) i);
          }
        } catch (SignatureException se) {
          throw new IOException("SignatureException", se);
        }
      }
      return i;
    }

    @Override
    public int read(byte []b, int offset, int len) throws IOException {
      int i;

      i = super.read(b, offset, len);
      // Only the bytes actually read (i of them, starting at offset) are passed to each verifier;
      // at end of stream nothing is updated.
      if ((i != -1) &&
          (signature != null)) {
        try {
          for (int j = 0; j < signature.length; j++)
          {
            if (signature[j] != null)
              signature[j].update(b, offset, i);
          }
        } catch (SignatureException se) {
          throw new IOException("SignatureException", se);
        }
      }
      return i;
    }
  }
}
