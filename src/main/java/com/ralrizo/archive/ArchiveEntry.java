package com.ralrizo.archive;

/**
 * A single entry in an <tt>Archive</tt>.
 */
public interface ArchiveEntry {

	// Compression methods
	public static final int COMPRESS_METHOD_STORE = 0x00;
	/**
	 * Method ids are not contiguous: 0x0b, 0x0d and 0x0f have no constant, and TERSE (0x12) is
	 * listed before 0x10. Compare them by equality; never use them as a range or an index.
	 */
	public static final int COMPRESS_METHOD_SHRUNK = 0x01;
	public static final int COMPRESS_METHOD_REDUCE1 = 0x02;
	public static final int COMPRESS_METHOD_REDUCE2 = 0x03;
	public static final int COMPRESS_METHOD_REDUCE3 = 0x04;
	public static final int COMPRESS_METHOD_REDUCE4 = 0x05;
	public static final int COMPRESS_METHOD_IMPLODE = 0x06;
	public static final int COMPRESS_METHOD_TOKENIZE = 0x07;
	public static final int COMPRESS_METHOD_DEFLATE = 0x08;
	public static final int COMPRESS_METHOD_DEFLATE64 = 0x09;
	public static final int COMPRESS_METHOD_DCL_IMPLODE = 0x0a;
	public static final int COMPRESS_METHOD_BZIP2 = 0x0c;
	public static final int COMPRESS_METHOD_LZMA = 0x0e;
	public static final int COMPRESS_METHOD_TERSE = 0x12;
	public static final int COMPRESS_METHOD_IBM_ZOS_CMPSC = 0x10;
	public static final int COMPRESS_METHOD_WAVPACK = 0x61;
	public static final int COMPRESS_METHOD_PPMD = 0x62;
	public static final int COMPRESS_METHOD_JPEG = 0x60;

	// Encrypt methods
	public static final short CRYPT_NONE = 0;
	/**
	 * Encrypt ids are plain values, not bit flags, so test them with equality. All are below
	 * 0x8000, so they widen unchanged to the int that getEncryptMethod returns.
	 */
	public static final short CRYPT_RALRIZO = 1;
	public static final short CRYPT_AES_128 = 0x660E;
	public static final short CRYPT_AES_192 = 0x660F;
	public static final short CRYPT_AES_256 = 0x6610;
	public static final short CRYPT_DES = 0x6601;
	public static final short CRYPT_RC2 = 0x6602;
	public static final short CRYPT_RC4 = 0x6801;
	public static final short CRYPT_3DES_112 = 0x6609;
	public static final short CRYPT_3DES = 0x6603;

	/**
	 * Windows attributes are single-bit flags. Combine them with | and test one with (attributes &
	 * flag) != 0.
	 */
	public static final int FA_WIN_READONLY = 0x0001;
	public static final int FA_WIN_HIDDEN = 0x0002;
	public static final int FA_WIN_SYSTEM = 0x0004;
	public static final int FA_WIN_VOLUME = 0x0008;
	public static final int FA_WIN_DIRECTORY = 0x0010;
	public static final int FA_WIN_ARCHIVE = 0x0020;
	public static final int FA_WIN_DEVICE = 0x0040;
	public static final int FA_WIN_NORMAL = 0x0080;
	public static final int FA_WIN_TEMPORARY = 0x0100;
	public static final int FA_WIN_SPARSE_FILE = 0x0200;
	public static final int FA_WIN_REPARSE_POINT = 0x0400;
	public static final int FA_WIN_COMPRESSED = 0x0800;
	public static final int FA_WIN_OFFLINE = 0x1000;
	public static final int FA_WIN_NOT_CONTENT_INDEXED = 0x2000;
	public static final int FA_WIN_ENCRYPTED = 0x4000;

	/**
	 * The file type is the top four bits of a 16-bit mode. Mask it and compare with ==, not with
	 * &: 0x6000 (block device) contains the 0x4000 directory bit, and 0xa000 (symbolic link)
	 * contains the 0x8000 regular bit.
	 */
	public static final int FA_UNIX_FILE_TYPE_MASK = 0xf000;
	/**
	 * These type values reuse bits of the Windows flags above: 0x1000 is also FA_WIN_OFFLINE and
	 * 0x4000 is also FA_WIN_ENCRYPTED. Which set applies must be known before a value is tested.
	 */
	public static final int FA_UNIX_FIFO = 0x1000;
	public static final int FA_UNIX_CHAR_DEVICE = 0x2000;
	public static final int FA_UNIX_DIRECTORY = 0x4000;
	public static final int FA_UNIX_BLOCK_DEVICE = 0x6000;
	public static final int FA_UNIX_REGULAR = 0x8000;
	public static final int FA_UNIX_SYMBOLIC_LINK = 0xa000;
	public static final int FA_UNIX_SOCKET = 0xc000;
	/**
	 * The low 12 bits hold set-uid, set-gid, sticky and three rwx groups. For example, mode 0755
	 * octal is 0x1ED: user 0x1c0, group 0x20|0x8, other 0x4|0x1.
	 */
	public static final int FA_UNIX_PERMISSION_MASK = 0xfff;
	public static final int FA_UNIX_SET_UID = 0x800;
	public static final int FA_UNIX_SET_GID = 0x400;
	public static final int FA_UNIX_STICKY_BIT = 0x200;
	public static final int FA_UNIX_USER_MASK = 0x1c0;
	public static final int FA_UNIX_USER_READ = 0x100;
	public static final int FA_UNIX_USER_WRITE = 0x80;
	public static final int FA_UNIX_USER_EXECUTE = 0x40;
	public static final int FA_UNIX_GROUP_MASK = 0x38;
	public static final int FA_UNIX_GROUP_READ = 0x20;
	public static final int FA_UNIX_GROUP_WRITE = 0x10;
	public static final int FA_UNIX_GROUP_EXECUTE = 0x8;
	public static final int FA_UNIX_OTHER_MASK = 0x7;
	public static final int FA_UNIX_OTHER_READ = 0x4;
	public static final int FA_UNIX_OTHER_WRITE = 0x2;
	public static final int FA_UNIX_OTHER_EXECUTE = 0x1;

	// Checksum types
	public static final short HASH_CRC32 = 0x0001;
	/**
	 * 0x8003 is above Short.MAX_VALUE, so the cast wraps to -32765. A field read as an unsigned
	 * int must be cast to short, or this constant masked with 0xFFFF, before the two are compared.
	 */
	public static final short HASH_MD5 = (short) 0x8003;
	public static final short HASH_SHA1 = (short) 0x8004;
	public static final short HASH_SHA_256 = (short) 0x800C;
	public static final short HASH_SHA_384 = (short) 0x800D;
	public static final short HASH_SHA_512 = (short) 0x800E;

	/**
	 * Status values are exclusive states returned by getStatus, not flags.
	 */
	public static final int STATUS_CLEAN = 0;
	public static final int STATUS_ADD = 1;
	public static final int STATUS_UPDATE = 2;


	/**
	 * Gets the file attributes for this entry.
	 *
	 * @return	the file attributes.
	 */
	int getAttributes();

	/**
	 * Gets the checksum of this entry.
	 * 
	 * @return the checksum of this entry.
	 */
	long getCheckSum(); 

	/**
	 * Gets the comment for this entry.
	 *
	 * @return	the comment for this entry.
	 */
	String getComment();

	/**
	 * Gets the compression method that this entry uses.
	 *
	 * @return	the compression method that this entry uses.
	 */
	int getCompressMethod();

	/**
	 * Gets a String representation of the compression method that this entry uses.
	 *
	 * @return	a String representation of the compression method that this entry uses.
	 */
	String getCompressMethodName();

	/**
	 * Gets the compressed size of this entry.
	 *
	 * @return	the compressed size of this entry.
	 */
	long getCompressSize();

	/**
	 * Gets the encrypted length of this entry.
	 *
	 * @return	the encrypted length of this entry.
	 */
	int getEncryptLength();

	/**
	 * Gets the encryption method used for this entry.
	 *
	 * @return	the encryption method used for this entry.
	 */
	int getEncryptMethod();

	/**
	 * Gets a String representation of the encryption method used for this entry.
	 *
	 * @return	a String representation of the encryption method used for this entry.
	 */
	String getEncryptMethodName();

	/**
	 * Gets the last modification date and time for this entry.
	 *
	 * @return	the last modification date and time for this entry.
	 */
	long getModifiedDate();

	/**
	 * Gets the full name (path, if applicable) of this entry.
	 *
	 * @return	the full name (path, if applicable) of this entry.
	 */
	String getName();

	/**
	 * Gets the file offset of this entry in the archive.
	 * @return	the file offset of this entry in the archive.
	 */
	long getOffset();

	/**
	 * Gets the segment that this entry belongs in.
	 * @return	the segment that this entry belongs in.
	 */
	int getSegment();

	/**
	 * Gets the size of this entry.
	 *
	 * @return	the size of this entry.
	 */
	long getSize();

	/**
	 * Gets the status of this entry.
	 *
	 * @return	the status of this entry, in particular whether this entry was recently added or updated, or neither.
	 * @see		#STATUS_ADD
	 * @see		#STATUS_CLEAN
	 * @see		#STATUS_UPDATE
	 */
	int getStatus();

	/**
	 * Gets the Unix mode for this entry.
	 *
	 * @return	the Unix mode for this entry.
	 */
	int getUnixMode();

	/**
	 * Gets whether this entry is a directory.
	 *
	 * @return	<tt>true</tt> if this entry is a directory; <tt>false</tt> otherwise.
	 */
	boolean isDirectory();

	/**
	 * Gets whether this entry is an encrypted entry.
	 *
	 * @return	<tt>true</tt> if this entry is encrypted; <tt>false</tt> otherwise
	 */
	boolean isEncrypted();

	/**
	 * Gets whether this entry is signed.
	 *
	 * @return	<tt>true</tt> if this entry is signed; <tt>false</tt> otherwise.
	 */
	boolean isSigned();

	/**
	 * Sets the file attributes for this entry.
	 *
	 * @param	attributes the file attributes for this entry.
	 */
	void setAttributes(int attributes);

	/**
	 * Sets the comment for this entry.
	 *
	 * @param	comment the comment for this entry.
	 */
	void setComment(String comment);

	/**
	 * Sets the modified date/time for this entry.
	 *
	 * @param	modifiedDate the modified date/time for this entry.
	 */
	void setModifiedDate(long modifiedDate);

	/**
	 * Sets the name for this entry.
	 *
	 * @param	name the name for this entry.
	 */
	void setName(String name);

	/**
	 * Sets the uncompressed size for this entry.
	 *
	 * @param	size the uncompressed size for this entry
	 */
	void setSize(long size);

	/**
	 * Sets the Unix mode for this entry.
	 *
	 * @param	permissions the Unix mode for this entry.
	 */
	void setUnixMode(int permissions);

}
