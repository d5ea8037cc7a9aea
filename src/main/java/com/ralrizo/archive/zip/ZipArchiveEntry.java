/*
 * Holds the metadata of one ZIP entry and converts it to and from the byte layouts of the local
 * header, the central directory header and the data descriptor. When a size, offset or segment
 * number does not fit its 32- or 16-bit header field, that field holds an all-ones marker and the
 * real value travels in a Zip64 extra block, which readExtraFields decodes and the writers build.
 * Writing a local header needs prepareLocalHeader first, because it fills encodeName, which
 * writeLocalHeader consumes and then clears. Bit 1 of options means, for the readers, that the
 * four signature bytes were already consumed and, for the writers, that Zip64 blocks are written
 * regardless of size. Encryption method, key length and recipient details are derived on demand
 * from the general flags and the encryption extra fields.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.util.BufferUtil;
import com.ralrizo.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Entries are ordered, compared and hashed by their normalized name only, so two entries with the
 * same name are equal even if their sizes or data differ.
 */
public class ZipArchiveEntry implements ArchiveEntry, Comparable<ZipArchiveEntry> {
    public static final int CRYPT_CERTIFICATE_KEY = 2;
    public static final int CRYPT_COMBO_KEY = 3;
    public static final int CRYPT_FLAG_SMARTCARD = 256;
    public static final int CRYPT_FLAG_WIN2K = 16384;
    public static final int CRYPT_PASSWORD_KEY = 1;
    protected static final short CRYPT_PK_RC2 = 26370;
    public static final int GEN_FLAG_COMPRESS_FAST = 4;
    /**
     * The mask covers both level bits, so SUPER_FAST sets both of them, FAST and MAX set one each,
     * and NORMAL sets neither.
     */
    public static final int GEN_FLAG_COMPRESS_MASK = 6;
    public static final int GEN_FLAG_COMPRESS_MAX = 2;
    public static final int GEN_FLAG_COMPRESS_NORMAL = 0;
    public static final int GEN_FLAG_COMPRESS_SUPER_FAST = 6;
    public static final int GEN_FLAG_DATA_DESCRIPTOR = 8;
    public static final int GEN_FLAG_ENCRYPT = 1;
    public static final int GEN_FLAG_ENCRYPT_CENTRAL = 8192;
    /**
     * This mask includes the GEN_FLAG_ENCRYPT bit, so the checks below that compare against the
     * whole mask need both bits set, and any entry that tests as strongly encrypted also tests as
     * encrypted.
     */
    public static final int GEN_FLAG_ENCRYPT_STRONG = 65;
    public static final int GEN_FLAG_PATCH = 32;
    public static final int GEN_FLAG_UTF8_NAME = 2048;
    /**
     * Length of the fixed part of a local header; the name and the extra block follow it.
     */
    public static final int LOCAL_HEADER_SIZE = 30;
    public static final int OS_400 = 18;
    public static final int OS_ACORN = 13;
    public static final int OS_ALT_MVS = 15;
    public static final int OS_AMIGA = 1;
    public static final int OS_ATARI = 5;
    public static final int OS_BEOS = 16;
    public static final int OS_CPM = 9;
    public static final int OS_DOS = 0;
    public static final int OS_MAC = 7;
    public static final int OS_MAC_OS_X = 19;
    public static final int OS_MVS = 11;
    public static final int OS_NT = 10;
    public static final int OS_OPEN_VMS = 2;
    public static final int OS_OS2 = 6;
    public static final int OS_TANDEM = 17;
    public static final int OS_UNIX = 3;
    public static final int OS_VFAT = 14;
    public static final int OS_VM_CMS = 4;
    public static final int OS_VSE = 12;
    public static final int OS_Z_SYSTEM = 8;
    public static final int ZIP_ATTRIB_ASCII = 1;
    public static final int ZIP_ATTRIB_EBCDIC = 33;
    public static final int ZIP_ATTRIB_KOCHER_AV = 4;
    public static final int ZIP_ATTRIB_NEW_AV = 2;
    public static final int ZIP_ATTRIB_PLATFORM_DEPEND = 128;
    public static final int ZIP_ATTRIB_VAR_REC_LEN = 2;
    public static final short ZIP_EXTRA_4690_OS = 18064;
    public static final short ZIP_EXTRA_ACSPK = 17217;
    public static final short ZIP_EXTRA_ASI_UNIX = 30062;
    public static final short ZIP_EXTRA_CAV_CENTRAL_SIGN = 22;
    public static final short ZIP_EXTRA_CAV_SIGN = 21;
    public static final short ZIP_EXTRA_CAV_STORE = 20;
    public static final short ZIP_EXTRA_IBM = 101;
    public static final short ZIP_EXTRA_IBM_COMPRESS = 102;
    public static final short ZIP_EXTRA_INFO64 = 1;
    public static final short ZIP_EXTRA_INFO_MAC = 13133;
    public static final short ZIP_EXTRA_INFO_UNICODE_COMMENT = 25461;
    public static final short ZIP_EXTRA_INFO_UNICODE_NAME = 28789;
    public static final short ZIP_EXTRA_INFO_UNIX = 22613;
    public static final short ZIP_EXTRA_INFO_UNIX2 = 30805;
    public static final short ZIP_EXTRA_INFO_UNIX_TIME = 21589;
    public static final short ZIP_EXTRA_INFO_VMS = 19785;
    public static final short ZIP_EXTRA_MAC = 1992;
    public static final short ZIP_EXTRA_NTFS = 10;
    public static final short ZIP_EXTRA_OS2 = 9;
    public static final short ZIP_EXTRA_PATCH = 15;
    public static final short ZIP_EXTRA_PKAV = 7;
    public static final short ZIP_EXTRA_RECIPIENT_STORE = 25;
    public static final short ZIP_EXTRA_RECORD_MANAGEMENT_CONTROLS = 24;
    public static final short ZIP_EXTRA_STREAM_FORK = 14;
    public static final short ZIP_EXTRA_STRONG_ENCRYPT = 23;
    public static final short ZIP_EXTRA_UNIX = 13;
    public static final short ZIP_EXTRA_VMS = 12;
    /**
     * Declared as a short so it compares equal to the signed value BufferUtil.load16 yields when
     * the same 16-bit ID is read from a header.
     */
    public static final short ZIP_EXTRA_WINZIP_AES = -26367;
    public static final short ZIP_EXTRA_WIN_ACL = 17491;
    public static final short ZIP_EXTRA_XCEED_UNICODE = 21838;
    public static final short ZIP_EXTRA_ZIPIT_MAC = 9733;
    public static final short ZIP_EXTRA_ZIPIT_MAC_SHORT_FILE = 9989;
    public static final short ZIP_EXTRA_ZIPIT_MAC_SHORT_FOLDER = 10245;
    protected static final int COMPRESS_METHOD_WINZIP_AES = 99;
    /**
     * Extra fields kept for this entry, in file order; null means none. Fields read from a header
     * never include the Zip64 or Unicode name/comment fields, because readExtraFields consumes or
     * drops them.
     */
    protected List<ZipExtraField> extra;
    protected short version;
    protected short versionToExtract;
    protected short generalFlags;
    protected short compressMethod;
    /**
     * Java milliseconds; the headers store it converted to DOS time through DateUtil.
     */
    protected long modifyTime;
    protected int crc32;
    protected long compressSize;
    /**
     * Sizes and offset are held unsigned in longs, so a header value of 4294967295 stays positive
     * and can be recognised as the Zip64 marker.
     */
    protected long size;
    protected String name;
    protected int segment;
    protected long offset;
    protected short internalAttrib;
    /**
     * The low 16 bits hold the Windows-style attribute bits and the high 16 bits the Unix mode;
     * the getters and setters below each touch only their own half.
     */
    protected int attributes;
    protected String comment;
    /**
     * Name bytes exactly as the local header will carry them; set by prepareLocalHeader and
     * cleared by writeLocalHeader after use.
     */
    protected byte[] encodeName;

    ZipArchiveEntry() {
        this(null, null);
    }

    ZipArchiveEntry(String name) {
        this(name, null);
    }

    /**
     * Attribute bits are set before setName runs, because setName appends a trailing '/' only when
     * the directory bit is already present. With a file and no name, the file's path is used and
     * normalized; with neither, name stays null until setName or a read method sets it.
     */
    ZipArchiveEntry(String name, File file) {
        version = 64;
        // versionToExtract starts at 10; computeVersionToExtract raises it to what the chosen
        // method, encryption and sizes need.
        versionToExtract = 10;
        if (file != null) {
            if (file.isDirectory()) {
                attributes |= FA_WIN_DIRECTORY;
            }
            if (file.isHidden()) {
                attributes |= FA_WIN_HIDDEN;
            }
            if (!file.canWrite()) {
                attributes |= FA_WIN_READONLY;
            }
            modifyTime = file.lastModified();
            size = file.length();
            if (name == null) {
                name = file.getPath();
            }
        }
        if (name != null) {
            setName(name);
        }
    }

    ZipArchiveEntry(ZipArchiveEntry src) {
        version = src.version;
        versionToExtract = src.versionToExtract;
        generalFlags = src.generalFlags;
        compressMethod = src.compressMethod;
        modifyTime = src.modifyTime;
        crc32 = src.crc32;
        compressSize = src.compressSize;
        size = src.size;
        name = src.name;
        segment = src.segment;
        offset = src.offset;
        internalAttrib = src.internalAttrib;
        attributes = src.attributes;
        comment = src.comment;
        encodeName = src.encodeName;
        // Each extra field's bytes are copied into a new array and added with appendExtraField, so
        // duplicate IDs and their order survive and the copy shares no field byte arrays with the
        // source.
        int extraCount = src.getExtraFieldCount();
        for (int i = 0; i < extraCount; i++) {
            ZipExtraField extra = src.getExtraField(i);
            byte[] data = new byte[extra.data.length];
            System.arraycopy(extra.data, 0, data, 0, data.length);
            appendExtraField(extra.id, data);
        }
    }

    // Size of the Zip64 extra block in the central header, including its 4-byte header
    private int getCentralZip64ExtraSize(int options) {
        // Each value that needs 64 bits adds its slot: 8 bytes each for size, compressed size and
        // offset, 4 for the segment; with option bit 1 every slot is present. Example: with only
        // size at 5,000,000,000 the result is 8 + 4 = 12; with the option set it is 8+8+8+4+4 =
        // 32. The slot order matches what writeCentralHeader writes.
        int rtnSize = 0;
        boolean zip64 = (options & 1) > 0;
        if (zip64 || size >= 4294967295L) {
            rtnSize += 8;
        }
        if (zip64 || compressSize >= 4294967295L) {
            rtnSize += 8;
        }
        if (zip64 || offset >= 4294967295L) {
            rtnSize += 8;
        }
        if (zip64 || segment >= 65535) {
            rtnSize += 4;
        }
        if (rtnSize > 0) {
            rtnSize += 4;
        }
        return rtnSize;
    }

    // Size of the Zip64 extra block in the local header, including its 4-byte header
    private int getLocalZip64ExtraSize(int options) {
        // With option bit 1 the block holds size and compressed size, 16 + 4 = 20 bytes. Without
        // it, a block appears only once size reaches the marker value; it then holds 8 bytes (12
        // in total) when the central-encryption flag is set, because writeLocalHeader writes only
        // the compressed size in that case, or 16 bytes (20 in total) otherwise.
        int rtnSize = 16;
        if ((options & 1) <= 0) {
            if (size < 4294967295L) {
                rtnSize = 0;
            } else if ((generalFlags & GEN_FLAG_ENCRYPT_CENTRAL) > 0) {
                rtnSize = 8;
            }
        }
        if (rtnSize > 0) {
            rtnSize += 4;
        }
        return rtnSize;
    }

    /**
     * Maps a compression method code to a display name; the four Reduce variants share one name,
     * and any unlisted code yields "Unknown".
     */
    public static String getCompressMethodName(int compressMethod) {
        String methodName;
        switch (compressMethod) {
        case COMPRESS_METHOD_SHRUNK: {
            methodName = "Shrunk";
            break;
        }
        case COMPRESS_METHOD_REDUCE1:
        case COMPRESS_METHOD_REDUCE2:
        case COMPRESS_METHOD_REDUCE3:
        case COMPRESS_METHOD_REDUCE4: {
            methodName = "Reduce";
            break;
        }
        case COMPRESS_METHOD_IMPLODE: {
            methodName = "Implode";
            break;
        }
        case COMPRESS_METHOD_TOKENIZE: {
            methodName = "Tokenize";
            break;
        }
        case COMPRESS_METHOD_DEFLATE: {
            methodName = "Deflate";
            break;
        }
        case COMPRESS_METHOD_DEFLATE64: {
            methodName = "Deflate64";
            break;
        }
        case COMPRESS_METHOD_DCL_IMPLODE: {
            methodName = "DCL Implode";
            break;
        }
        case COMPRESS_METHOD_BZIP2: {
            methodName = "BZIP2";
            break;
        }
        case COMPRESS_METHOD_LZMA: {
            methodName = "LZMA";
            break;
        }
        case COMPRESS_METHOD_IBM_ZOS_CMPSC: {
            methodName = "CMPSC";
            break;
        }
        case COMPRESS_METHOD_TERSE: {
            methodName = "Terse";
            break;
        }
        case COMPRESS_METHOD_JPEG: {
            methodName = "JPEG";
            break;
        }
        case COMPRESS_METHOD_WAVPACK: {
            methodName = "WavPack";
            break;
        }
        case COMPRESS_METHOD_PPMD: {
            methodName = "PPMd";
            break;
        }
        case COMPRESS_METHOD_STORE: {
            methodName = "Store";
            break;
        }
        default: {
            methodName = "Unknown";
        }
        }
        return methodName;
    }

    /**
     * Builds a display name for an encryption or hash algorithm ID; only RC2 and RC4 include the
     * encryptLen argument, as in "RC2 (128-bit)" for a length of 128.
     */
    public static String getEncryptName(int encryptMethod, int encryptLen) {
        String encryptName;
        switch (encryptMethod) {
        case CRYPT_RALRIZO:
            encryptName = "Traditional";
            break;
        case CRYPT_DES:
            encryptName = "DES";
            break;
        case CRYPT_RC2:
            encryptName = "RC2 (" + encryptLen + "-bit)";
            break;
        case CRYPT_3DES:
            encryptName = "3DES (168-bit)";
            break;
        case CRYPT_3DES_112:
            encryptName = "3DES (112-bit)";
            break;
        case CRYPT_AES_128:
            encryptName = "AES (128-bit)";
            break;
        case CRYPT_AES_192:
            encryptName = "AES (192-bit)";
            break;
        case CRYPT_AES_256:
            encryptName = "AES (256-bit)";
            break;
        case CRYPT_RC4:
            encryptName = "RC4 (" + encryptLen + "-bit)";
            break;
        case HASH_MD5:
            encryptName = "MD5";
            break;
        case HASH_SHA1:
            encryptName = "SHA-1";
            break;
        case HASH_SHA_256:
            encryptName = "SHA-256";
            break;
        case HASH_SHA_384:
            encryptName = "SHA-384";
            break;
        case HASH_SHA_512:
            encryptName = "SHA-512";
            break;
        default:
            encryptName = "Unknown";
        }
        return encryptName;
    }

    /**
     * Computes and caches the name bytes the local header will carry and returns the header's
     * total length: 30, plus the name bytes, plus the Zip64 block from getLocalZip64ExtraSize. It
     * must run before writeLocalHeader, which needs encodeName.
     */
    int prepareLocalHeader(long archiveOffset, int options) throws IOException {
        // With central-directory encryption the local header hides the real name and stores the
        // decimal text of archiveOffset instead; offset 1234 becomes the four bytes "1234".
        if ((generalFlags & GEN_FLAG_ENCRYPT_CENTRAL) > 0) {
            encodeName = Long.toString(archiveOffset).getBytes("ISO-8859-1");
        } else if ((generalFlags & GEN_FLAG_UTF8_NAME) <= 0) {
            encodeName = name.getBytes("ISO-8859-1");
            // Converting to ISO-8859-1 replaces characters that charset cannot hold with '?', so
            // any '?' switches the name to UTF-8 and sets the UTF-8 flag; a literal '?' in the
            // name triggers this too.
            for (int i = 0; i < encodeName.length; i++) {
                if (encodeName[i] != '?') {
                    continue;
                }
                generalFlags |= GEN_FLAG_UTF8_NAME;
                encodeName = name.getBytes("UTF-8");
                break;
            }
        } else {
            encodeName = name.getBytes("UTF-8");
        }
        return LOCAL_HEADER_SIZE + encodeName.length + getLocalZip64ExtraSize(options);
    }

    int readLocalHeader(InputStream di) throws IOException {
        return readLocalHeader(di, 0);
    }

    /**
     * Reads a local header into this entry and returns the number of bytes consumed. With option
     * bit 1 the caller has already read the 4-byte signature, so only 26 bytes are read, into buf
     * from index 4; every field then keeps the same offset as in the full 30-byte layout.
     */
    int readLocalHeader(InputStream di, int options) throws IOException {
        int rc;
        int nSize;
        int fSize;
        int bPos;
        byte[] buf = new byte[LOCAL_HEADER_SIZE];
        if ((options & 1) > 0) {
            fSize = 26;
            rc = 4;
        } else {
            fSize = LOCAL_HEADER_SIZE;
            rc = 0;
        }
        // The fixed part must arrive in one read call; a shorter result raises ArchiveException.
        if (di.read(buf, rc, fSize) != fSize) {
            throw new ArchiveException("Unable to read local header data");
        }
        // The signature is checked only when it was read here, that is when rc is 0.
        if (rc == 0 && BufferUtil.load32(buf, 0) != 67324752) {
            throw new ArchiveException("Invalid local header signature");
        }
        // From here on, rc counts the bytes consumed: 26 or 30, plus the name length and the extra
        // block length.
        rc = fSize;
        bPos = 4;
        versionToExtract = BufferUtil.load16(buf, bPos);
        bPos += 2;
        generalFlags = BufferUtil.load16(buf, bPos);
        bPos += 2;
        compressMethod = BufferUtil.load16(buf, bPos);
        bPos += 2;
        modifyTime = DateUtil.dosToJavaTime(BufferUtil.load32(buf, bPos));
        bPos += 4;
        crc32 = BufferUtil.load32(buf, bPos);
        bPos += 4;
        compressSize = BufferUtil.load32_long(buf, bPos);
        bPos += 4;
        size = BufferUtil.load32_long(buf, bPos);
        bPos += 4;
        nSize = BufferUtil.load16_int(buf, bPos);
        bPos += 2;
        // fSize is reused from here on to hold the extra block length.
        fSize = BufferUtil.load16_int(buf, bPos);
        bPos += 2;
        buf = new byte[nSize];
        // The UTF-8 flag decides how the name bytes decode; setName then normalizes the result.
        if ((generalFlags & GEN_FLAG_UTF8_NAME) > 0) {
            if (di.read(buf, 0, nSize) != nSize) {
                throw new ArchiveException("Unable to read local header");
            }
            rc += nSize;
            setName(new String(buf, 0, nSize, "UTF-8"));
        } else {
            if (di.read(buf, 0, nSize) != nSize) {
                throw new ArchiveException("Unable to read local header");
            }
            rc += nSize;
            setName(new String(buf, 0, nSize, "ISO-8859-1"));
        }
        // Old extra fields are dropped, so the entry holds only those from the header just read.
        extra = null;
        if (fSize > 0) {
            readExtraFields(di, fSize);
            rc += fSize;
        }
        return rc;
    }

    /**
     * Writes the local header from the bytes prepared by prepareLocalHeader and returns its
     * length. A modify time of 0 is replaced by the current time, and that change stays in the
     * entry. With central encryption the time and the uncompressed size are written as 0. When a
     * Zip64 block is present the compressed-size field holds the all-ones marker, and so does the
     * size field unless central encryption zeroed it.
     */
    int writeLocalHeader(OutputStream dos, int options) throws IOException {
        if (encodeName == null || encodeName.length == 0) {
            throw new ArchiveException("Missing item name");
        }
        if (modifyTime == 0) {
            modifyTime = System.currentTimeMillis();
        }
        int extSize = getLocalZip64ExtraSize(options);
        byte[] buf = new byte[LOCAL_HEADER_SIZE + encodeName.length + extSize];
        int bPos = 0;
        BufferUtil.save32(buf, bPos, 67324752);
        bPos += 4;
        BufferUtil.save16(buf, bPos, versionToExtract);
        bPos += 2;
        BufferUtil.save16(buf, bPos, generalFlags);
        bPos += 2;
        BufferUtil.save16(buf, bPos, compressMethod);
        bPos += 2;
        if ((generalFlags & GEN_FLAG_ENCRYPT_CENTRAL) > 0) {
            BufferUtil.save32(buf, bPos, 0);
        } else {
            BufferUtil.save32(buf, bPos, DateUtil.javaToDosTime(modifyTime));
        }
        bPos += 4;
        BufferUtil.save32(buf, bPos, crc32);
        bPos += 4;
        if (extSize <= 0) {
            BufferUtil.save32(buf, bPos, compressSize);
        } else {
            BufferUtil.save32(buf, bPos, 4294967295L);
        }
        bPos += 4;
        if ((generalFlags & GEN_FLAG_ENCRYPT_CENTRAL) > 0) {
            BufferUtil.save32(buf, bPos, 0);
        } else {
            BufferUtil.save32(buf, bPos, extSize > 0 ? 4294967295L : size);
        }
        bPos += 4;
        BufferUtil.save16(buf, bPos, encodeName.length);
        bPos += 2;
        BufferUtil.save16(buf, bPos, extSize);
        bPos += 2;
        System.arraycopy(encodeName, 0, buf, bPos, encodeName.length);
        bPos += encodeName.length;
        // The block follows getLocalZip64ExtraSize: size then compressed size for 16 data bytes,
        // or the compressed size alone for the 8-byte central-encryption case.
        if (extSize > 0) {
            BufferUtil.save16(buf, bPos, ZIP_EXTRA_INFO64);
            bPos += 2;
            BufferUtil.save16(buf, bPos, extSize - 4);
            bPos += 2;
            if ((options & 1) > 0) {
                BufferUtil.save64(buf, bPos, size);
                bPos += 8;
                BufferUtil.save64(buf, bPos, compressSize);
                bPos += 8;
            } else if ((generalFlags & GEN_FLAG_ENCRYPT_CENTRAL) > 0) {
                BufferUtil.save64(buf, bPos, compressSize);
                bPos += 8;
            } else {
                BufferUtil.save64(buf, bPos, size);
                bPos += 8;
                BufferUtil.save64(buf, bPos, compressSize);
                bPos += 8;
            }
        }
        dos.write(buf);
        // Clearing the cached name means each further write needs a new prepareLocalHeader call;
        // without one, the next write throws "Missing item name".
        encodeName = null;
        return buf.length;
    }

    /**
     * Sums getSize over the stored fields into a short; writeCentralHeader reserves this many
     * bytes and passes the same value to writeExtraFields.
     */
    short getExtraFieldsSize() {
        short rc = 0;
        if (extra != null) {
            for (ZipExtraField field : extra) {
                rc += field.getSize();
            }
        }
        return rc;
    }

    /**
     * Raises versionToExtract to the highest version that any feature of the entry needs, never
     * below 10 or minVersion. Example: a Deflate entry with traditional encryption and a size of
     * 5,000,000,000 bytes gets max(10, 20, 20, 45) = 45.
     */
    void computeVersionToExtract(int minVersion) {
        int newVer = minVersion;
        newVer = Math.max(newVer, 10);

        // Directories are forced to Store, which also changes compressMethod for any later header
        // writes.
        if (isDirectory()) {
            newVer = Math.max(newVer, 20);
            compressMethod = COMPRESS_METHOD_STORE;
        }

        switch (compressMethod) {
        case COMPRESS_METHOD_DCL_IMPLODE:
            newVer = Math.max(newVer, 25);
            break;
        case COMPRESS_METHOD_DEFLATE:
            newVer = Math.max(newVer, 20);
            break;
        case COMPRESS_METHOD_DEFLATE64:
            newVer = Math.max(newVer, 21);
            break;
        case COMPRESS_METHOD_BZIP2:
            newVer = Math.max(newVer, 46);
            break;
        case COMPRESS_METHOD_LZMA:
        case COMPRESS_METHOD_PPMD:
            newVer = Math.max(newVer, 63);
            break;
        case COMPRESS_METHOD_STORE:
            newVer = Math.max(newVer, 10);
            break;
        }

        // Strong encryption is tested first because its mask includes the plain encryption bit.
        if (isStrongEncrypted()) {
            newVer = Math.max(newVer, 50);
        } else if (isEncrypted()) {
            newVer = Math.max(newVer, 20);
        }

        if (size >= 4294967295L || compressSize >= 4294967295L) {
            newVer = Math.max(newVer, 45);
        }

        versionToExtract = (short)newVer;
    }

    /**
     * Sets the method and records the level in the level bits of the general flags. Clearing the
     * old level bits first keeps a previous level from lingering. For Deflate, Deflate64 and
     * BZIP2, level 1 sets SUPER_FAST, 2 sets FAST and 9 sets MAX; any other level leaves the bits
     * clear, which reads as NORMAL.
     */
    void setCompressMethodAndLevel(int method, int level) {
        compressMethod = (short)method;
        generalFlags &= ~GEN_FLAG_COMPRESS_MASK;
        switch (method) {
        case COMPRESS_METHOD_DEFLATE:
        case COMPRESS_METHOD_DEFLATE64:
        case COMPRESS_METHOD_BZIP2:
            if (level == 1) {
                generalFlags |= GEN_FLAG_COMPRESS_SUPER_FAST;
            } else if (level == 2) {
                generalFlags |= GEN_FLAG_COMPRESS_FAST;
            } else if (level == 9) {
                generalFlags |= GEN_FLAG_COMPRESS_MAX;
            }
            break;
        case COMPRESS_METHOD_LZMA:
            // bit 1: the LZMA data ends with an end marker, which the LZMA writer always writes
            generalFlags |= 2;
            break;
        }
    }

    /**
     * Writes each stored field as a 2-byte ID, a 2-byte length and then its data, starting at bPos
     * in buf; the caller sizes buf from getExtraFieldsSize. bLen is not consulted.
     */
    void writeExtraFields(byte[] buf, int bPos, int bLen) throws IOException {
        if (extra != null) {
            for (ZipExtraField field : extra) {
                BufferUtil.save16(buf, bPos, field.id);
                bPos += 2;
                BufferUtil.save16(buf, bPos, field.data.length);
                bPos += 2;
                System.arraycopy(field.data, 0, buf, bPos, field.data.length);
                // For a ZIP_EXTRA_CAV_SIGN field the second data byte is written as zero in the
                // output; the stored field keeps its own value.
                if (field.id == ZIP_EXTRA_CAV_SIGN) {
                    buf[bPos + 1] = 0;
                }
                bPos += field.data.length;
            }
        }
    }

    /**
     * Recipient list that getRecipientInfo parses from the strong-encryption extra field. hashData
     * holds count hashes of hashLen bytes each, back to back, so hash i starts at i * hashLen.
     */
    public class RecipientInfo {
        protected int count;
        protected byte[] hashData;
        protected short hashID;
        protected int hashLen;

        protected RecipientInfo() {
        }

        public int getCount() {
            return count;
        }

        /**
         * Returns a fresh copy of one hash, so callers cannot change the stored bytes; an index at
         * or past count throws.
         */
        public byte[] getHash(int index) {
            if (index >= count) {
                throw new IndexOutOfBoundsException();
            }
            byte[] rc = new byte[hashLen];
            System.arraycopy(hashData, hashLen * index, rc, 0, rc.length);
            return rc;
        }

        public short getHashID() {
            return hashID;
        }

        public int getHashLen() {
            return hashLen;
        }
    }

    /**
     * Removes every existing field with the same ID and then adds the new one at the end;
     * appendExtraField below adds without removing, so it allows duplicate IDs.
     */
    public void addExtraField(short id, byte[] data) {
        addExtraField(id, data, 0, data.length);
    }

    public void addExtraField(short id, byte[] data, int offset, int length) {
        if (extra == null) {
            extra = new ArrayList<ZipExtraField>();
        } else {
            Iterator<ZipExtraField> li = extra.iterator();
            while (li.hasNext()) {
                ZipExtraField field = li.next();
                if (field.id == id) {
                    li.remove();
                }
            }
        }
        ZipExtraField field = new ZipExtraField(id, data, offset, length);
        extra.add(field);
    }

    public void appendExtraField(short id, byte[] data) {
        appendExtraField(id, data, 0, data.length);
    }

    public void appendExtraField(short id, byte[] data, int offset, int length) {
        if (extra == null) {
            extra = new ArrayList<ZipExtraField>();
        }
        ZipExtraField field = new ZipExtraField(id, data, offset, length);
        extra.add(field);
    }

    /**
     * Reads a central directory header into this entry and returns the number of bytes consumed.
     * Option bit 1 again means the signature was already read, so 42 bytes land in buf from index
     * 4. The name, the extra block and the comment follow the fixed 46 bytes, and the comment is
     * decoded under the same UTF-8 flag as the name.
     */
    int readCentralHeader(InputStream di, int options) throws IOException {
        int rc;
        int nSize;
        int eSize;
        int cSize;
        int fSize;
        int bPos;
        byte[] buf = new byte[46];
        if ((options & 1) > 0) {
            fSize = 42;
            rc = 4;
        } else {
            fSize = 46;
            rc = 0;
        }
        if (di.read(buf, rc, fSize) != fSize) {
            throw new ArchiveException("Unable to read central header");
        }
        if (rc == 0 && BufferUtil.load32(buf, 0) != 33639248) {
            throw new ArchiveException("Invalid signature");
        }
        // rc counts the bytes consumed: 42 or 46, then the name, extra and comment lengths.
        rc = fSize;
        bPos = 4;
        version = BufferUtil.load16(buf, bPos);
        bPos += 2;
        versionToExtract = BufferUtil.load16(buf, bPos);
        bPos += 2;
        generalFlags = BufferUtil.load16(buf, bPos);
        bPos += 2;
        compressMethod = BufferUtil.load16(buf, bPos);
        bPos += 2;
        modifyTime = DateUtil.dosToJavaTime(BufferUtil.load32(buf, bPos));
        bPos += 4;
        crc32 = BufferUtil.load32(buf, bPos);
        bPos += 4;
        compressSize = BufferUtil.load32_long(buf, bPos);
        bPos += 4;
        size = BufferUtil.load32_long(buf, bPos);
        bPos += 4;
        nSize = BufferUtil.load16_int(buf, bPos);
        bPos += 2;
        eSize = BufferUtil.load16_int(buf, bPos);
        bPos += 2;
        cSize = BufferUtil.load16_int(buf, bPos);
        bPos += 2;
        // Segment and offset are read before the extra block so that readExtraFields can see
        // whether they hold the Zip64 marker values.
        segment = BufferUtil.load16_int(buf, bPos);
        bPos += 2;
        internalAttrib = BufferUtil.load16(buf, bPos);
        bPos += 2;
        attributes = BufferUtil.load32(buf, bPos);
        bPos += 4;
        offset = BufferUtil.load32_long(buf, bPos);
        bPos += 4;

        buf = new byte[nSize];
        if ((generalFlags & GEN_FLAG_UTF8_NAME) > 0) {
            if (di.read(buf, 0, nSize) != nSize) {
                throw new ArchiveException("Unable to read name");
            }
            rc += nSize;
            setName(new String(buf, 0, nSize, "UTF-8"));
        } else {
            if (di.read(buf, 0, nSize) != nSize) {
                throw new ArchiveException("Unable to read name");
            }
            rc += nSize;
            setName(new String(buf, 0, nSize, "ISO-8859-1"));
        }
        extra = null;
        if (eSize > 0) {
            readExtraFields(di, eSize);
            rc += eSize;
        }
        if (cSize > 0) {
            buf = new byte[cSize];
            if (di.read(buf, 0, cSize) != cSize) {
                throw new ArchiveException("Unable to read comment");
            }
            rc += cSize;
            if ((generalFlags & GEN_FLAG_UTF8_NAME) > 0) {
                comment = new String(buf, 0, cSize, "UTF-8");
            } else {
                comment = new String(buf, 0, cSize, "ISO-8859-1");
            }
        }
        return rc;
    }

    /**
     * Writes a data descriptor of signature, CRC, compressed size and size. A size larger than the
     * 32-bit marker, or option bit 1, selects 8-byte sizes for a 24-byte record; otherwise 4-byte
     * sizes give 16 bytes. Returns the record length.
     */
    int writeDataDescriptor(OutputStream dos, int options) throws IOException {
        byte[] buf;

        if (compressSize > 4294967295L || size > 4294967295L || (options & 1) > 0) {
            buf = new byte[24];
            int bPos = 0;
            BufferUtil.save32(buf, bPos, 134695760);
            bPos += 4;
            BufferUtil.save32(buf, bPos, crc32);
            bPos += 4;
            BufferUtil.save64(buf, bPos, compressSize);
            bPos += 8;
            BufferUtil.save64(buf, bPos, size);
            bPos += 8;
        } else {
            buf = new byte[16];
            int bPos = 0;
            BufferUtil.save32(buf, bPos, 134695760);
            bPos += 4;
            BufferUtil.save32(buf, bPos, crc32);
            bPos += 4;
            BufferUtil.save32(buf, bPos, (int)compressSize);
            bPos += 4;
            BufferUtil.save32(buf, bPos, (int)size);
            bPos += 4;
        }
        dos.write(buf);
        return buf.length;
    }

    /**
     * Writes this entry's central directory record and returns its length. The name is encoded by
     * the same rule as in prepareLocalHeader and may set the UTF-8 flag here, before the flags are
     * written, so the written flags match the name bytes. The comment is encoded under the same
     * choice.
     */
    int writeCentralHeader(OutputStream dos, int options) throws IOException {
        if (name == null) {
            throw new ArchiveException("Missing name");
        }
        byte[] nBuf;
        byte[] cBuf = null;
        if ((generalFlags & GEN_FLAG_UTF8_NAME) <= 0) {
            nBuf = name.getBytes("ISO-8859-1");
            for (int i = 0; i < nBuf.length; i++) {
                if (nBuf[i] != '?') {
                    continue;
                }
                generalFlags |= GEN_FLAG_UTF8_NAME;
                nBuf = name.getBytes("UTF-8");
                break;
            }
        } else {
            nBuf = name.getBytes("UTF-8");
        }

        int cSize = 0;
        if (comment != null) {
            if ((generalFlags & GEN_FLAG_UTF8_NAME) > 0) {
                cBuf = comment.getBytes("UTF-8");
            } else {
                cBuf = comment.getBytes("ISO-8859-1");
            }
            cSize = cBuf.length;
        }

        short eSize = getExtraFieldsSize();
        // zSize is the Zip64 block, built apart from the stored extra fields, so the record's
        // extra length is eSize + zSize.
        int zSize = getCentralZip64ExtraSize(options);
        boolean zip64 = (options & 1) > 0;

        byte[] buf = new byte[46 + nBuf.length + cSize + eSize + zSize];
        int bPos = 0;

        BufferUtil.save32(buf, bPos, 33639248);
        bPos += 4;
        BufferUtil.save16(buf, bPos, version);
        bPos += 2;
        BufferUtil.save16(buf, bPos, versionToExtract);
        bPos += 2;
        BufferUtil.save16(buf, bPos, generalFlags);
        bPos += 2;
        BufferUtil.save16(buf, bPos, compressMethod);
        bPos += 2;
        BufferUtil.save32(buf, bPos, DateUtil.javaToDosTime(modifyTime));
        bPos += 4;
        BufferUtil.save32(buf, bPos, crc32);
        bPos += 4;
        // Each 32-bit field holds the marker when Zip64 is forced or when its value reaches the
        // marker, matching the slots getCentralZip64ExtraSize counted. Example: an offset of
        // 6,000,000,000 is written here as the marker, and its true value goes into the Zip64
        // block.
        BufferUtil.save32(buf, bPos, zip64 || compressSize >= 4294967295L ? 4294967295L : compressSize);
        bPos += 4;
        BufferUtil.save32(buf, bPos, zip64 || size >= 4294967295L ? 4294967295L : size);
        bPos += 4;
        BufferUtil.save16(buf, bPos, nBuf.length);
        bPos += 2;
        BufferUtil.save16(buf, bPos, eSize + zSize);
        bPos += 2;
        BufferUtil.save16(buf, bPos, cSize);
        bPos += 2;
        BufferUtil.save16(buf, bPos, zip64 || segment >= 65535 ? 65535 : segment);
        bPos += 2;
        BufferUtil.save16(buf, bPos, internalAttrib);
        bPos += 2;
        BufferUtil.save32(buf, bPos, attributes);
        bPos += 4;
        BufferUtil.save32(buf, bPos, zip64 || offset >= 4294967295L ? 4294967295L : offset);
        bPos += 4;

        System.arraycopy(nBuf, 0, buf, bPos, nBuf.length);
        bPos += nBuf.length;

        // Slots are written in the order size, compressed size, offset, segment, which is the
        // order readExtraFields reads them. Unless Zip64 is forced, only the fields that hold a
        // marker get a slot.
        if (zSize > 0) {
            BufferUtil.save16(buf, bPos, ZIP_EXTRA_INFO64);
            bPos += 2;
            BufferUtil.save16(buf, bPos, zSize - 4);
            bPos += 2;
            if (zip64) {
                BufferUtil.save64(buf, bPos, size);
                bPos += 8;
                BufferUtil.save64(buf, bPos, compressSize);
                bPos += 8;
                BufferUtil.save64(buf, bPos, offset);
                bPos += 8;
                BufferUtil.save32(buf, bPos, segment);
                bPos += 4;
            } else {
                if (size >= 4294967295L) {
                    BufferUtil.save64(buf, bPos, size);
                    bPos += 8;
                }
                if (compressSize >= 4294967295L) {
                    BufferUtil.save64(buf, bPos, compressSize);
                    bPos += 8;
                }
                if (offset >= 4294967295L) {
                    BufferUtil.save64(buf, bPos, offset);
                    bPos += 8;
                }
                if (segment >= 65535) {
                    BufferUtil.save32(buf, bPos, segment);
                    bPos += 4;
                }
            }
        }

        if (eSize > 0) {
            writeExtraFields(buf, bPos, eSize);
            bPos += eSize;
        }

        if (cSize > 0) {
            System.arraycopy(cBuf, 0, buf, bPos, cSize);
            bPos += cSize;
        }

        dos.write(buf);
        return buf.length;
    }

    /**
     * Reads extraLen bytes of extra data and rebuilds the extra list. The first pass only counts
     * the fields that will be kept, so the list is created with that capacity, or left null when
     * none remain; the second pass decodes the fields. Zip64 and the two Unicode fields are never
     * stored.
     */
    void readExtraFields(InputStream di, int extraLen) throws IOException {
        byte[] buf = new byte[extraLen];
        if (di.read(buf, 0, extraLen) != extraLen) {
            throw new ArchiveException("Unable to read extra data");
        }
        int bPos, size;
        int entries = 0;
        for (bPos = 0; bPos < extraLen; bPos += size) {
            short id = BufferUtil.load16(buf, bPos);
            bPos += 2;
            size = BufferUtil.load16_int(buf, bPos);
            bPos += 2;
            switch (id) {
            case ZIP_EXTRA_INFO64: {
                break;
            }
            case ZIP_EXTRA_INFO_UNICODE_COMMENT:
            case ZIP_EXTRA_INFO_UNICODE_NAME: {
                break;
            }
            default: {
                entries++;
            }
            }
        }

        if (entries > 0) {
            extra = new ArrayList<ZipExtraField>(entries);
        } else {
            extra = null;
        }

        // Each pass steps by the field's declared length, so the loop lands on the next field
        // header even after the Zip64 case has consumed part of the data.
        for (bPos = 0; bPos < extraLen; bPos += size) {
            short id = BufferUtil.load16(buf, bPos);
            bPos += 2;
            size = BufferUtil.load16_int(buf, bPos);
            bPos += 2;
            switch (id) {
            case ZIP_EXTRA_INFO64:
                // A slot is read only for a value that still holds the marker, in fixed order,
                // since a value that fit its header field has no slot. Example: if only offset is
                // the marker, the first 8 data bytes are the offset. Each read shrinks size, so
                // the outer step skips just what remains.
                if (this.size == 4294967295L && size >= 8) {
                    this.size = BufferUtil.load64(buf, bPos);
                    bPos += 8;
                    size -= 8;
                }
                if (compressSize == 4294967295L && size >= 8) {
                    compressSize = BufferUtil.load64(buf, bPos);
                    bPos += 8;
                    size -= 8;
                }
                if (offset == 4294967295L && size >= 8) {
                    offset = BufferUtil.load64(buf, bPos);
                    bPos += 8;
                    size -= 8;
                }
                if (segment == 65535 && size >= 4) {
                    segment = BufferUtil.load32(buf, bPos);
                    bPos += 4;
                    size -= 4;
                }
                break;
            case ZIP_EXTRA_INFO_UNICODE_COMMENT:
                break;
            case ZIP_EXTRA_INFO_UNICODE_NAME:
                break;
            default:
                // The field data runs for the declared length from bPos; ZipExtraField receives
                // the whole buffer together with that offset and length.
                extra.add(new ZipExtraField(id, buf, bPos, size));
            }
        }
    }

    @Override
    public int compareTo(ZipArchiveEntry two) {
        if (this == two) {
            return 0;
        }
        return name.compareTo(two.name);
    }

    /**
     * Removes every field with the given ID, not just the first.
     */
    public void delExtraField(short type) {
        if (extra != null) {
            Iterator<ZipExtraField> li = extra.iterator();
            while (li.hasNext()) {
                ZipExtraField field = li.next();
                if (field.id == type) {
                    li.remove();
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean rc;
        if (this == o) {
            rc = true;
        } else if (o instanceof ZipArchiveEntry) {
            ZipArchiveEntry two = (ZipArchiveEntry)o;
            rc = name.equals(two.name);
        } else {
            rc = false;
        }
        return rc;
    }

    /**
     * Returns the first field with the given ID, or null when there is none or the list is null.
     */
    public ZipExtraField findExtraField(short type) {
        if (extra != null) {
            for (ZipExtraField field : extra) {
                if (field.id == type) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Only the low 16 bits; getUnixMode reads the Unix mode from the high half.
     */
    public int getAttributes() {
        return 0xffff & attributes;
    }

    /**
     * Masks to an unsigned long so a CRC with its top bit set does not come out negative.
     */
    public long getCheckSum() {
        return 0xffffffffL & crc32;
    }

    public String getComment() {
        return comment;
    }

    /**
     * For an entry whose header method is COMPRESS_METHOD_WINZIP_AES, the actual compression
     * method is read from bytes 5 and 6 of the AES extra field when that field has at least 7
     * bytes.
     */
    public int getCompressMethod() {
        int method;
        if (compressMethod == COMPRESS_METHOD_WINZIP_AES) {
            ZipExtraField aes = findExtraField(ZIP_EXTRA_WINZIP_AES);
            if (aes.data.length >= 7) {
                method = BufferUtil.load16(aes.data, 5);
            } else {
                method = compressMethod;
            }
        } else {
            method = compressMethod;
        }
        return method;
    }

    public String getCompressMethodName() {
        return getCompressMethodName(getCompressMethod());
    }

    public long getCompressSize() {
        return compressSize;
    }

    /**
     * AES entries report CRYPT_PASSWORD_KEY. Strong encryption reads the flags at byte 6 of the
     * strong-encryption field, when that field has at least 8 bytes and its format value at byte 0
     * is 2 or less. Plain encryption also reports CRYPT_PASSWORD_KEY, and anything else gives 0.
     */
    public int getEncryptFlags() {
        int rc = 0;
        if (compressMethod == COMPRESS_METHOD_WINZIP_AES) {
            rc = CRYPT_PASSWORD_KEY;
        } else if ((generalFlags & GEN_FLAG_ENCRYPT_STRONG) == GEN_FLAG_ENCRYPT_STRONG) {
            ZipExtraField field = findExtraField(ZIP_EXTRA_STRONG_ENCRYPT);
            if (field != null && field.data != null && field.data.length >= 8) {
                int format = BufferUtil.load16(field.data, 0);
                if (format <= 2) {
                    rc = BufferUtil.load16(field.data, 6);
                }
            }
        } else if (isEncrypted()) {
            rc = CRYPT_PASSWORD_KEY;
        }
        return rc;
    }

    /**
     * Key length in bits. For AES, the mode byte at index 4 maps 1, 2 and 3 to 128, 192 and 256.
     * For strong encryption it is the 16-bit value at byte 4. Plain encryption returns 96, and
     * anything unreadable returns 0.
     */
    public int getEncryptLength() {
        int len;
        if (compressMethod == COMPRESS_METHOD_WINZIP_AES) {
            ZipExtraField aes = findExtraField(ZIP_EXTRA_WINZIP_AES);
            if (aes.data.length >= 7) {
                byte mode = aes.data[4];
                if (mode == 1) {
                    len = 128;
                } else if (mode == 2) {
                    len = 192;
                } else if (mode == 3) {
                    len = 256;
                } else {
                    len = 0;
                }
            } else {
                len = 0;
            }
        } else if ((generalFlags & GEN_FLAG_ENCRYPT_STRONG) == GEN_FLAG_ENCRYPT_STRONG) {
            ZipExtraField field = findExtraField(ZIP_EXTRA_STRONG_ENCRYPT);
            if (field != null && field.data != null && field.data.length >= 8) {
                int format = BufferUtil.load16(field.data, 0);
                if (format <= 2) {
                    len = BufferUtil.load16(field.data, 4);
                } else {
                    len = 0;
                }
            } else {
                len = 0;
            }
        } else if (isEncrypted()) {
            len = 96;
        } else {
            len = 0;
        }
        return len;
    }

    /**
     * Follows the same source rules as getEncryptLength: the AES mode picks the matching
     * CRYPT_AES_* constant, strong encryption reads the algorithm ID at byte 2, plain encryption
     * reports CRYPT_PASSWORD_KEY, and 0 means none or unknown.
     */
    public int getEncryptMethod() {
        short mthd;
        if (compressMethod == COMPRESS_METHOD_WINZIP_AES) {
            ZipExtraField aes = findExtraField(ZIP_EXTRA_WINZIP_AES);
            if (aes.data.length >= 7) {
                byte mode = aes.data[4];
                if (mode == 1) {
                    mthd = CRYPT_AES_128;
                } else if (mode == 2) {
                    mthd = CRYPT_AES_192;
                } else if (mode == 3) {
                    mthd = CRYPT_AES_256;
                } else {
                    mthd = 0;
                }
            } else {
                mthd = 0;
            }
        } else if ((generalFlags & GEN_FLAG_ENCRYPT_STRONG) == GEN_FLAG_ENCRYPT_STRONG) {
            ZipExtraField field = findExtraField(ZIP_EXTRA_STRONG_ENCRYPT);
            if (field != null && field.data != null && field.data.length >= 8) {
                if (BufferUtil.load16(field.data, 0) <= 2) {
                    mthd = BufferUtil.load16(field.data, 2);
                } else {
                    mthd = 0;
                }
            } else {
                mthd = 0;
            }
        } else if (isEncrypted()) {
            mthd = CRYPT_PASSWORD_KEY;
        } else {
            mthd = 0;
        }
        return mthd;
    }

    /**
     * Returns null for an unencrypted entry; otherwise it combines the method and the length
     * through getEncryptName.
     */
    public String getEncryptMethodName() {
        String name;
        if (!isEncrypted()) {
            name = null;
        } else {
            name = getEncryptName(getEncryptMethod(), getEncryptLength());
        }
        return name;
    }

    /**
     * An index past the end, or an empty list, gives null instead of throwing.
     */
    public ZipExtraField getExtraField(int idx) {
        if (extra != null && idx < extra.size()) {
            return extra.get(idx);
        }
        return null;
    }

    public int getExtraFieldCount() {
        return extra != null ? extra.size() : 0;
    }

    public int getGeneralFlags() {
        return generalFlags;
    }

    public short getInternalAttributes() {
        return internalAttrib;
    }

    public long getModifiedDate() {
        return modifyTime;
    }

    public String getName() {
        return name;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Parses the recipient list only when the strong-encryption field has format 2 and at least 16
     * bytes: the count is at byte 8, the hash algorithm ID at 12, the hash length at 14, and the
     * hashes start at byte 16. The product is taken as a long so a large count cannot overflow the
     * bounds check. A count of 0, or hashes that would run past the field end, give null.
     */
    public RecipientInfo getRecipientInfo() {
        ZipExtraField field = findExtraField(ZIP_EXTRA_STRONG_ENCRYPT);
        RecipientInfo rc = null;
        if (field != null && field.data != null && field.data.length >= 16 && BufferUtil.load16(field.data, 0) == 2) {
            int count = BufferUtil.load32(field.data, 8);
            int hashLen = BufferUtil.load16_int(field.data, 14);
            if (count > 0 && (long)count * hashLen <= field.data.length - 16) {
                rc = new RecipientInfo();
                rc.count = count;
                rc.hashID = BufferUtil.load16(field.data, 12);
                rc.hashLen = hashLen;
                rc.hashData = new byte[count * rc.hashLen];
                System.arraycopy(field.data, 16, rc.hashData, 0, rc.hashData.length);
            }
        }
        return rc;
    }

    public int getSegment() {
        return segment;
    }

    public long getSize() {
        return size;
    }

    public int getStatus() {
        return 0;
    }

    /**
     * Unsigned shift, so a mode whose top bit is set is not sign-extended.
     */
    public int getUnixMode() {
        return attributes >>> 16;
    }

    public int getVersion() {
        return 0xffff & version;
    }

    public int getVersionToExtract() {
        return 0xffff & versionToExtract;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Either the directory attribute bit or a trailing '/' marks a directory; setName adds that
     * '/' when the bit is set.
     */
    public boolean isDirectory() {
        return (attributes & FA_WIN_DIRECTORY) > 0 || name.endsWith("/");
    }

    public boolean isEncrypted() {
        return (generalFlags & GEN_FLAG_ENCRYPT) == GEN_FLAG_ENCRYPT;
    }

    public boolean isSigned() {
        return findExtraField(ZIP_EXTRA_CAV_SIGN) != null;
    }

    public boolean isStrongEncrypted() {
        return (generalFlags & GEN_FLAG_ENCRYPT_STRONG) == GEN_FLAG_ENCRYPT_STRONG;
    }

    public boolean isUTF8() {
        return (generalFlags & GEN_FLAG_UTF8_NAME) == GEN_FLAG_UTF8_NAME;
    }

    @Override
    public void setAttributes(int attrib) {
        // Keeps the Unix mode in the high half and replaces only the low 16 bits.
        attributes = (attributes & 0xffff0000) | (0xffff & attrib);
    }

    @Override
    public void setComment(String text) {
        comment = text;
    }

    @Override
    public void setModifiedDate(long time) {
        modifyTime = time;
    }

    // Strips a drive letter and "." / ".." segments and normalizes separators to '/'
    @Override
    public void setName(String fileName) {
        // Example: "C:\a\.\b\..\c.txt" loses its drive prefix, and the "." and ".." segments are
        // dropped without resolving the parent, giving "a/b/c.txt". Empty segments from leading or
        // doubled separators vanish because len is 0 there.
        char[] checkArray = fileName.toCharArray();
        int scan;

        if (checkArray.length >= 2 && ((checkArray[0] >= 65 && checkArray[0] <= 90) || (checkArray[0] >= 97 && checkArray[0] <= 122)) && checkArray[1] == ':') {
            scan = 2;
        } else {
            scan = 0;
        }

        // The one spare char leaves room for the trailing '/' added for directories.
        char[] nameArray = new char[checkArray.length + 1];
        int dest = 0;
        int sPos = scan;
        int len = 0;

        while (scan < checkArray.length) {
            if (checkArray[scan] == '/' || checkArray[scan] == '\\') {
                if (!(len == 1 && checkArray[sPos] == '.') && !(len == 2 && checkArray[sPos] == '.' && checkArray[sPos + 1] == '.')) {
                    if (len > 0) {
                        System.arraycopy(checkArray, sPos, nameArray, dest, len);
                        dest += len;
                        nameArray[dest++] = '/';
                    }
                }
                sPos = scan + 1;
                len = 0;
            } else {
                len++;
            }
            scan++;
        }
        // The last segment has no separator after it, so it is copied here under the same "." and
        // ".." rules, without a '/'.
        if (!(len == 1 && checkArray[sPos] == '.') && !(len == 2 && checkArray[sPos] == '.' && checkArray[sPos + 1] == '.') && len > 0) {
            System.arraycopy(checkArray, sPos, nameArray, dest, len);
            dest += len;
        }

        if ((attributes & FA_WIN_DIRECTORY) > 0 && dest > 0 && nameArray[dest - 1] != '/') {
            nameArray[dest++] = '/';
        }

        // A name that normalizes to nothing, such as "./" or "C:", becomes "no_name".
        if (dest == 0) {
            name = "no_name";
        } else {
            name = new String(nameArray, 0, dest);
        }
    }

    @Override
    public void setSize(long fileSize) {
        size = fileSize;
    }

    @Override
    public void setUnixMode(int mode) {
        // Shifting left by 16 drops any bits of mode above its low 16, and the low half keeps the
        // existing attributes. Example: setUnixMode(5) with attributes 0x10 gives 0x50010.
        attributes = (mode << 16) | (attributes & 0xffff);
    }

}
