/*
 * Names the line-ending modes shared by the translating input and output streams, and maps the
 * running operating system to one of them for DEFAULT_OS.
 */
package com.ralrizo.archive;

public class LineTranslate
{
  public static final int NONE = 0;
  public static final int DOS = 1;
  public static final int MAC = 2;
  public static final int UNIX = 3;
  public static final int DEFAULT_OS = 4;
  public static final int EBCDIC_NL = 5;
  public static final int EBCDIC_LF = 6;
  public static final int EBCDIC_CRLF = 7;
  public static final int EBCDIC_LFCR = 8;
  public static final int EBCDIC_CRNL = 9;
  public static final int REMOVE = 10;

  private LineTranslate()
  {
  }

  public static int getDefault()
  {
    // The name is matched without regard to case, with "windows" tested before "mac"; any other
    // system maps to UNIX.
    String osName = System.getProperty("os.name").toLowerCase();

    if ( osName.indexOf( "windows" ) != -1 )
      return DOS;
    else if ( osName.indexOf( "mac" ) != -1 )
      return MAC;
    else
      return UNIX;
  }

}
