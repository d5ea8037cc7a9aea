package com.ralrizo.archive;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Provides a way to read a specified number of bytes from an InputStream.
 *  
 */
public class InputSubStream extends InputStream {
   protected InputStream                  input;
   protected long                         max;
   protected long                         current;
   protected long                         markPosition;
   
   /**
    *  Construct an InputStream with which you can read up to 'maxBytes'.
    * @param in
    * @param maxBytes 
    */
   public InputSubStream(InputStream in, long maxBytes) {
      // A maxBytes of 0 makes the stream empty from the start.
      this.input = in;
      this.max = maxBytes;
      current = 0;
   }
   
   /**
    *  Overrides InputStream.available() to restrict to the maximum allowed bytes.
    * @return Number of available bytes.
    * @throws java.io.IOException 
    */
   public int available() throws IOException {
      int avail = 0;      
      if (input != null) {
         avail = input.available();
         long left = max - current;
         // avail exceeds left only when left is below the int range, so the cast cannot overflow.
         if (avail > left) avail = (int)left;
      }
      return avail;
   }
   
   /** Closes this stream as well as the underlying stream. */
   public void close() throws IOException {
      input.close();
   }
   
   // simply forwards to input
   public void mark(int readLimit) {
      if (input.markSupported()) {
         // current is saved as well, so reset restores the remaining byte budget.
         markPosition = current;
         input.mark(readLimit);
      }
   }
   
   // simply forwards to input
   public boolean markSupported() {
      return input.markSupported();
   }
   
   /** Returns the next byte (0-255) to be read, or -1 for end of stream. */
   public int read() throws IOException {
      int value = -1;
      // At the limit the underlying stream is not read, which leaves later bytes for the caller.
      if (current < max) {
         value = input.read();
         if (value != -1) {
            current++;
         }
      }
      return value;
   }
   
   /** Returns the number of bytes read, or -1 for end of stream. */
   public int read(byte[] b, int offset, int len) throws IOException {
      int n = -1;
      if (current < max) {
         long left = max - current;
         if (len > left) len = (int)left;
         n = 0;
         // we loop read so that the actual request is filled        
         while (n < len) {
            int bytesRead = input.read(b, offset + n, len - n);
            // Stops at end of input, so a short source yields fewer than len bytes.
            if (bytesRead <= 0) {
               break;
            }
            n += bytesRead;
            current += bytesRead;
         }
         if (n <= 0 && len > 0) n = -1;
      }
      return n;
   }
   
   // simply forwards to input
   public void reset() throws IOException {
      if (input.markSupported()) {
         current = markPosition;
         input.reset();
      }
   }
   
   /** Returns the number of bytes skipped or -1 for end-of-stream. */
   public long skip(long n) throws IOException {
      if (current >= max) {
         // Unlike InputStream.skip, -1 signals that the limit was already reached.
         n = -1;
      } else {
         long left = max - current;
         if (n > left) n = left;
         n = input.skip(n);
         current += n;
      }
      return n;
   }
}
