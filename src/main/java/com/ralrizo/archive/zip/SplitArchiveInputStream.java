/*
 * Presents the segments of a split ZIP archive as one continuous InputStream. findSegment locates
 * segment files lazily and caches them in segmentFiles. openSegment opens them one at a time,
 * closing the previous RandomAccessFile, and read moves into the next segment whenever the current
 * one ends, stopping after lastSegment. seekSegment jumps to an offset in a chosen segment, and
 * position tracks the offset inside whichever segment is open. close leaves the open segment
 * alone, so callers must call closeSegment to release it.
 */
package com.ralrizo.archive.zip;

import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.SplitArchiveListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

class SplitArchiveInputStream extends InputStream {
    protected String directory;
    protected String fileName;
    protected String baseName;
    protected SplitArchiveListener listener;
    /**
     * Index of the final segment, so the segment count is lastSegment + 1.
     */
    protected int lastSegment;
    protected int segmentIndex;
    /**
     * Located segment files indexed by segment; a null entry has not been located yet.
     */
    protected File[] segmentFiles;
    protected RandomAccessFile segmentFile;
    /**
     * Offset within the currently open segment; it is reset to 0 whenever a different segment is
     * opened.
     */
    protected long position;

    // 1-element array for single-byte reads.
    private final byte[] singleByte = new byte[1];

    public SplitArchiveInputStream(File base, SplitArchiveListener listener, int lastSegment) throws IOException {
        super();
        File dirFile = base.getParentFile();
        if (dirFile == null)
            dirFile = new File(".");

        // The trailing separator lets findSegment build candidate paths by plain concatenation.
        directory = dirFile.getCanonicalPath() + File.separatorChar;
        fileName = base.getName();
        // baseName is the name without its last extension, or null when the name has no dot, in
        // which case only the fileName-based candidates are tried.
        int i = fileName.lastIndexOf('.');
        if (i != -1)
            baseName = fileName.substring(0, i);
        else
            baseName = null;

        this.listener = listener;
        this.lastSegment = lastSegment;

        segmentFiles = new File[lastSegment + 1];
        // The given file is taken as the last segment, so openSegment never has to look that one
        // up.
        segmentFiles[lastSegment] = base;
    }

    public void closeSegment() throws IOException {
        if (segmentFile != null) {
            segmentFile.close();
            segmentFile = null;
        }
    }

    /**
     * If the segment cannot be found, nothing is seeked and position keeps its old value.
     */
    public void seekSegment(int index, long offset) throws IOException {
        if (openSegment(index)) {
            segmentFile.seek(offset);
            position = offset;
        }
    }

    public boolean openSegment(int index) throws IOException {
        // Reopens only when nothing is open or a different segment is wanted, so repeated calls
        // for the current segment keep its file pointer.
        if (segmentFile == null || index != segmentIndex) {
            File file = segmentFiles[index];

            // When no file can be found, false is returned and the currently open segment and
            // segmentIndex stay as they were.
            if (file == null) {
                file = findSegment(index);
                if (file == null)
                    return false;
                segmentFiles[index] = file;
            }

            segmentIndex = index;
            if (segmentFile != null)
                segmentFile.close();
            segmentFile = new RandomAccessFile(file, "r");
            position = 0;
        }

        return true;
    }

    @Override
    public int available() throws IOException {
        // Reports 1 whatever the segment state; it is not a count of remaining bytes.
        return 1;
    }

    protected File findSegment(int index) throws ArchiveException {
        // Segment numbers in names are one-based: index 4 gives id 5, so ".z05" and ".005"; id 12
        // gives ".z12" and ".012"; id 123 gives ".z123" and ".123".
        int id = index + 1;
        String splitExt;
        String numberExt;
        if (id < 10) {
            splitExt = ".z0" + id;
            numberExt = ".00" + id;
        } else if (id < 100) {
            splitExt = ".z" + id;
            numberExt = ".0" + id;
        } else {
            splitExt = ".z" + id;
            numberExt = "." + id;
        }

        String dir = directory;

        // Each pass tries every candidate name in dir; if none exists, the listener may supply
        // another directory and the search repeats there until it answers null.
        while (true) {
            File file;

            // The last segment may be named baseName.zip, fileName.zip or the plain fileName.
            if (index == lastSegment) {
                if (baseName != null) {
                    file = new File(dir + baseName + ".zip");
                    if (file.isFile())
                        return file;
                }

                file = new File(dir + fileName + ".zip");
                if (file.isFile())
                    return file;

                file = new File(dir + fileName);
                if (file.isFile())
                    return file;
            } else {
                if (baseName != null) {
                    file = new File(dir + baseName + splitExt);
                    if (file.isFile())
                        return file;
                }

                file = new File(dir + fileName + splitExt);
                if (file.isFile())
                    return file;

                if (baseName != null) {
                    file = new File(dir + baseName + numberExt);
                    if (file.isFile())
                        return file;
                }

                file = new File(dir + fileName + numberExt);
                if (file.isFile())
                    return file;

                // The first segment may also be a self-extracting .exe.
                if (index == 0) {
                    if (baseName != null) {
                        file = new File(dir + baseName + ".exe");
                        if (file.isFile())
                            return file;
                    }

                    file = new File(dir + fileName + ".exe");
                    if (file.isFile())
                        return file;
                }
            }

            if (listener == null)
                break;

            dir = listener.getSplitDirectory(fileName, index, dir, SplitArchiveListener.READ);
            if (dir == null)
                break;

            // The chosen directory is stored in directory so later segments are searched there
            // first.
            if (dir.endsWith(File.separator))
                directory = dir;
            else {
                directory = dir + File.separator;
                dir = directory;
            }
        }

        return null;
    }

    @Override
    public void close() throws IOException {
        // do nothing, file closing is done in closeSegment().
    }

    @Override
    public int read() throws IOException {
        int result = read(singleByte, 0, 1);
        if (result != -1) {
            // Masks the byte to 0..255 so it is not confused with the -1 end marker.
            result = singleByte[0] & 0xFF;
        }
        return result;
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
        // The first read opens the segment at segmentIndex, which is 0 unless openSegment or
        // seekSegment chose another.
        if (segmentFile == null && !openSegment(segmentIndex))
            return -1;

        int total = 0;
        while (len > 0) {
            int size = segmentFile.read(buf, offset, len);
            // End of the current segment: continue in the next one, with size 0 so this pass
            // changes no counters.
            if (size == -1) {
                if (segmentIndex == lastSegment)
                    break;
                if (!openSegment(segmentIndex + 1))
                    break;
                size = 0;
            }

            offset += size;
            len -= size;
            total += size;
            position += size;
        }

        // Returns -1 only when no byte was copied, for example after the last segment is
        // exhausted.
        return total == 0 ? -1 : total;
    }
}
