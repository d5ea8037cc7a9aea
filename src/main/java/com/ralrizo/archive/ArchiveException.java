package com.ralrizo.archive;

import java.io.IOException;

/**
 * Archive exception class.
 * This class extends the <tt>IOException</tt> class.
 */
public class ArchiveException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * This stays 0 unless a constructor taking a code, or setCode, sets it. Being an IOException,
	 * this exception is caught by any IOException handler.
	 */
	protected int code;

	/**
	 * Constructor.  Uses the code 0 and message null.
	 */
	public ArchiveException() {
	}

	/**
	 * Constructor.  Uses the given code and null message.
	 *
	 * @param	code the error code.
	 */
	public ArchiveException(int code) {
		this.code = code;
	}

	/**
	 * Constructor.  Uses the given code and given message.
	 *
	 * @param	code the error code.
	 * @param	s the error message.
	 */
	public ArchiveException(int code, String s) {
		super(s);
		this.code = code;
	}

	/**
	 * Constructor.  Uses the given message and 0 code.
	 *
	 * @param	s the error message.
	 */
	public ArchiveException(String s) {
		super(s);
	}

	/**
	 * Constructor.  Uses the given message and 0 code.
	 *
	 * @param	message the error message
	 * @param	cause a Throwable object that caused this ArchiveException.
	 */
	public ArchiveException(String message, Exception cause) {
		// The code stays 0 here; the cause is kept and returned by getCause.
		super(message, cause);
	}

	/**
	 * @return	the error code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Sets the error code.
	 *
	 * @param	code the error code.
	 */
	public void setCode(int code) {
		this.code = code;
	}

}
