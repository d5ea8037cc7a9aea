package com.ralrizo.archive;

/**
 *  Detect whether a file contains ascii or binary content in order to select 
 *  the proper format when storing compressed data or simply to flag the entry 
 *  in the Zip central directory.
 *  
 */
public class ContentType {
   // content types supported in compressed storage
   public static final int TYPE_AUTO_DETECT     = 0;
   public static final int TYPE_ASCII           = 1;
   public static final int TYPE_BINARY          = 2;
   // default number of bytes to check
   public static final int AUTO_DETECT_LENGTH   = 8192;
   
   /**
    * count is the number of bytes examined so far. limit is the number of bytes needed before the
    * content is declared ASCII.
    */
   protected int           count;
   protected int           limit;
   protected int           type = TYPE_AUTO_DETECT;

   /**
    *  Constructs a ContentType object that checks up to 8192 bytes.
    */
   public ContentType() {
      this(AUTO_DETECT_LENGTH);
   }
   
   /**
    *  Constructs a ContentType object that checks up to the specified number of bytes.
    */
   public ContentType(int checkLength) {
      limit = checkLength;
   }
   
   /**
    *  Returns whether this is a binary byte.  Any nonprintable character other
    *  than tab (0x09), linefeed (0x0A), formfeed (0x0C), carriage return (0x0D),
    *  substitute (0x1A), and space (0x20) is considered binary.
    *  
    *  @param b  The byte to check.
    *
    *  @return  <b>true</b> if the byte is non printable.
    */
   public static boolean isBinary(byte b) {
      boolean binary = false;
      // byte is signed, so 0x80 to 0xFF arrive negative and fall into the b < 0x21 test. For
      // example, (byte)0xE9 is -23 and counts as binary.
      if (b < 0x21 || b > 0x7E) {
         switch (b) {
         case 0x09:
         case 0x0A:
         case 0x0C:
         case 0x0D:
         case 0x1A:
         case 0x20:
            break;
         default:
            binary = true;
            break;
         }
      }
      return binary;
   }
   
   /**
    *  Specifies the next byte to check for binary content.
    *  
    *  @param b  The next byte to check.
    */
   public void detect(byte b) {
      // Once a type is decided, later bytes are ignored and count stops growing.
      if (type == TYPE_AUTO_DETECT && count < limit) {
         if (isBinary(b)) {
            type = TYPE_BINARY;
         }
         count++;      
         if (type == TYPE_AUTO_DETECT && count >= limit) {
            type = TYPE_ASCII;
         }
      }         
   }
   
   /**
    *  Specifies the next block of bytes to check for binary content.
    *  
    *  @param b  The next block to check.
    *  @param offset  The start index in 'b'.
    *  @param length  The number of bytes to check.
    */
   public void detect(byte[] b, int offset, int length) {
      if (type == TYPE_AUTO_DETECT) {
         for (int i = 0; i < length; i++) {
            // The binary byte itself is not counted. Example: with limit 8192, 100 text bytes
            // followed by a NUL give type binary and count 100.
            if (isBinary(b[offset+i])) {
               type = TYPE_BINARY;
               break;
            }
            count++;      
            if (count >= limit) {
               type = TYPE_ASCII;
               break;
            }
         }
      }      
   }

   /**
    *  Returns the number of bytes analyzed.
    *  
    *  @return The number of bytes analyzed.
    */
   public int getCount() {
      return count;
   }
   
   /**
    *  Once bytes have been checked (via one of the detect methods) the entry
    *  is flagged as Binary or Ascii.  If detection has not been performed or 
    *  did not reach the minimum number of bytes then we return Ascii as the
    *  default.
    *  
    *  @return Binary or Ascii depending on the type of data.
    */
   public int getType() {
      // When fewer than limit bytes were seen and none was binary, the result is still ASCII.
      return type == TYPE_AUTO_DETECT ? TYPE_ASCII : type;
   }
}
