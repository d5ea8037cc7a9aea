package com.ralrizo.lzma;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw LZMA data preceded by its 5 properties bytes (the properties byte and the dictionary
 * size, little-endian), as a ZIP entry of method 14 stores it after its version header. A size of
 * -1 means the data runs until its end marker; with a known size an end marker may still follow.
 */
public class LZMAInputStream extends org.tukaani.xz.LZMAInputStream {
	public LZMAInputStream(InputStream in, long size) throws IOException {
		this(in, size, readProperties(in));
	}
	
	private LZMAInputStream(InputStream in, long size, byte[] props) throws IOException {
		super(in, size, props[0], (props[1] & 0xFF) | (props[2] & 0xFF) << 8 | (props[3] & 0xFF) << 16 | (props[4] & 0xFF) << 24);
		enableRelaxedEndCondition();
	}
	
	private static byte[] readProperties(InputStream in) throws IOException {
		byte[] props = new byte[5];
		for(int n = 0; n < props.length;) {
			int count = in.read(props, n, props.length - n);
			if(count < 0) {
				throw new EOFException("Missing LZMA properties");
			}
			n += count;
		}
		return props;
	}
}
