/*
 * Writes a ZIP archive as a series of segment files whose size is governed by segmentSize. Each
 * segment is written under a working name: fileName, or baseName.exe / baseName.zip when flag bit
 * 1 is set. When createSegment starts the next segment it renames the finished file to
 * baseName.zNN, so the final segment keeps its working name. write fills the current segment using
 * the segment and bytesWritten counters inherited from SegmentOutputStream, and starts a new
 * segment when the current one is full or a write fails. Whenever a file cannot be created, the
 * listener is asked for another directory.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.SplitArchiveListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class SplitArchiveOutputStream extends SegmentOutputStream {
    protected String directory;
    protected String fileName;
    protected String baseName;
    protected SplitArchiveListener listener;
    protected long segmentSize;
    protected int flags;
    /**
     * Path the current segment is written to; createSegment renames this file when the next
     * segment starts.
     */
    protected String currentPath;
    protected RandomAccessFile file;

    public SplitArchiveOutputStream(File base, SplitArchiveListener listener, long segmentSize, int flags) throws IOException {
        super(null);

        File parent = base.getParentFile();
        if (parent == null)
            parent = new File(".");
        directory = parent.getCanonicalPath() + File.separatorChar;
        fileName = base.getName();
        // Without an extension the whole name serves as baseName.
        int index = fileName.lastIndexOf('.');
        if (index != -1)
            baseName = fileName.substring(0, index);
        else
            baseName = fileName;

        // Clamps the size to the range 65536..2^32 bytes; for example, 1000 becomes 65536.
        if (segmentSize < 65536)
            segmentSize = 65536;
        else if (segmentSize > 0x100000000L)
            segmentSize = 0x100000000L;

        this.listener = listener;
        this.segmentSize = segmentSize;
        this.flags = flags;
    }

    protected boolean createSegment(int index) throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }

        // Renames the finished previous segment: creating segment 1 renames segment 0 to .z01, and
        // creating segment 10 renames segment 9 to .z10. With flag bit 1 set, creating segment 1
        // skips the rename so segment 0 stays as the .exe.
        if (((flags & 1) <= 0 || index != 1) && index > 0) {
            String ext;
            if (index < 10)
                ext = ".z0" + index;
            else
                ext = ".z" + index;

            File renamed = new File(directory + baseName + ext);
            renamed.delete();
            (new File(currentPath)).renameTo(renamed);
        }

        String dir = directory;

        // Retries in directories supplied by the listener until a file opens and accepts a test
        // write; throws when there is no listener or it returns null.
        while (file == null) {
            if ((flags & 1) > 0) {
                if (index == 0)
                    currentPath = dir + baseName + ".exe";
                else
                    currentPath = dir + baseName + ".zip";
            } else
                currentPath = dir + fileName;

            try {
                file = new RandomAccessFile(currentPath, "rw");
                // Write and discard a block to check that the file can be written.
                file.write(new byte[16384]);
                // Truncates the probe block so the segment starts empty.
                file.setLength(0);
            } catch (Exception ignored) {
                file = null;
            }

            if (file == null) {
                if (listener == null)
                    throw new ArchiveException("Unable to create file: " + currentPath);

                // Mode 2 is passed here, where the reading side passes SplitArchiveListener.READ.
                dir = listener.getSplitDirectory(fileName, index, dir, 2);
                if (dir == null)
                    throw new ArchiveException("Unable to create file: " + currentPath);
                if (!dir.endsWith(File.separator))
                    dir += File.separator;
                directory = dir;
            }
        }

        // Resetting bytesWritten starts the size budget for the new segment.
        segment = index;
        bytesWritten = 0;

        return true;
    }

    @Override
    public void close() throws IOException {
        if (file != null)
            file.close();
    }

    @Override
    public void flush() throws IOException {
        // do nothing.
    }

    @Override
    public void write(int value) throws IOException {
        byte[] b = new byte[1];
        b[0] = (byte) value;
        write(b, 0, 1);
    }

    @Override
    public void write(byte[] buf, int offset, int len) throws IOException {
        // The first write creates the segment numbered by the inherited segment field.
        if (file == null && !createSegment(segment))
            throw new IOException("Unable to create segment: " + segment);

        // keepTogether mode writes the whole buffer into one segment, moving to a new segment
        // first if the buffer exceeds the remaining space or the previous attempt failed.
        if (keepTogether) {
            boolean error = false;

            while (len > 0) {
                if (len > segmentSize - bytesWritten || error) {
                    if (!createSegment(segment + 1))
                        throw new IOException("Unable create segment: " + segment + "1");
                    error = false;
                }

                try {
                    file.write(buf, offset, len);
                    bytesWritten += len;
                    len = 0;
                } catch (IOException ioe) {
                    error = true;
                }
            }
        } else {
            boolean error = false;
            boolean error2 = false;

            while (len > 0) {
                // The chunk is capped by the space left in the segment and by int range; with
                // segmentSize 65536, bytesWritten 65000 and len 1000, it writes 536 bytes, rolls
                // over, then writes 464.
                int chunk = (int) Math.min(segmentSize - bytesWritten, Integer.MAX_VALUE);
                if (chunk > len)
                    chunk = len;
                // After a failed large write the retry uses at most 512 bytes; only a failure at
                // that size forces a new segment.
                if (error && chunk > 512)
                    chunk = 512;

                if (chunk > 0) {
                    try {
                        file.write(buf, offset, chunk);
                        offset += chunk;
                        len -= chunk;
                        bytesWritten += chunk;
                    } catch (IOException ioe) {
                        if (chunk > 512)
                            error = true;
                        else
                            error2 = true;
                    }
                }

                // A full segment or a failed small write starts the next segment.
                if (bytesWritten == segmentSize || error2) {
                    if (!createSegment(segment + 1))
                        throw new IOException("Unable to create segment: " + segment + "1");
                    error = false;
                    error2 = false;
                }
            }
        }
    }
}
