package com.ralrizo.archive;

/**
 * The standard ZIP CRC-32 (polynomial 0xEDB88320): update, reset and the unsigned value.
 */
public class CRC32 extends java.util.zip.CRC32
{
}
