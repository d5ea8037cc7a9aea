package com.ralrizo.archive;

import com.ralrizo.util.FileMatch;
import com.ralrizo.util.FileNameUtil;
import com.ralrizo.util.NameFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Base class for archives stored as files which handles the bulk of the processing.
 */
public abstract class ArchiveFile implements ArchiveOutput {
	/**
	 * Delete the extracted file if the extraction fails.
	 */
	public static final int EXTRACT_FILE_DELETE_ON_ERROR = 8;

	/**
	 * Keep the folder part of the entry name when extracting.
	 */
	public static final int EXTRACT_FILE_FOLDER = 1;

	/**
	 * Only test the entry, nothing is written.
	 */
	public static final int EXTRACT_FILE_TEST = 4;

	/**
	 * Process all files.
	 */
	public static final int PROCESS_MODE_ALL = 0;

	/**
	 * Only process files that already exist and are older.
	 */
	public static final int PROCESS_MODE_FRESHEN = 1;

	/**
	 * Only process files that are missing or older.
	 */
	public static final int PROCESS_MODE_UPDATE = 2;

	protected PKSession session;

	/**
	 * Progress listener (null if no notification required).
	 */
	protected ProgressListener progressListener;

	/**
	 * Entry filter listener (null if no notification required).
	 */
	protected EntryFilterListener entryFilterListener;
	
	/**
	 * File processing mode.
	 */
	protected int processMode = PROCESS_MODE_ALL;
	
	/**
	 * Line translation option.
	 */
	protected int lineTranslate = 0;
	
	/**
	 * Path storage mode.
	 */
	protected int pathStore = PATH_STORE_RELATIVE;

	/**
	 * Relative path if set.
	 */
	protected String relativePath;
	
	/**
	 * Relative path length.
	 */
	protected int relativePathLen = 0;
	
	/**
	 * Flag to enable delete files when being added. 
	 */
	protected boolean moveFiles = false;

	@Override
	public int addFilePattern(String pattern, ItemFilter filter, int flags) throws IOException {
		int count = 0;
		String path = FileNameUtil.trimPath(pattern);
		boolean fullPath = FileNameUtil.isFullPath(path);
		File file = new File(path);
		if (fullPath && file.isFile()) {
			if ((filter == null || filter.accept(file)) && addFile(file, null) != null)
				count = 1;
		}
		else if (fullPath && file.isDirectory()) {
			if ((flags & ADD_FILE_RECURSE) > 0 && (filter == null || filter.accept(file))
					&& addFile(file, null) != null)
				count = 1;
		}
		else {
			// locate the first wildcard character
			int questionPos = path.indexOf('?');
			int wildPos = path.indexOf('*');
			// Use whichever wildcard comes first. For "a?b*", questionPos 1 and wildPos 3 give 1.
			// If there is no '*', the '?' position (or -1) is used.
			if (wildPos == -1 || (questionPos != -1 && questionPos <= wildPos))
				wildPos = questionPos;

			// locate the folder separator in front of the wildcard
			int slashPos;
			if (wildPos != -1)
				slashPos = path.lastIndexOf('/', wildPos);
			else
				slashPos = path.lastIndexOf('/');

			File baseDir = null;
			String[] parts = null;
			if ((flags & ADD_FILE_RECURSE) == 0) {
				if (slashPos != -1) {
					baseDir = new File(path.substring(0, slashPos));
					path = path.substring(slashPos + 1);
				}
				parts = path.split("/");
				path = null;
			}
			else if (slashPos == -1)
				baseDir = null;
			else if (wildPos == -1) {
				// With recursion and no wildcard, only the last name is matched. "docs/a.txt"
				// searches under "docs" for "a.txt".
				baseDir = new File(path.substring(0, slashPos));
				path = path.substring(slashPos + 1);
			}
			else
				baseDir = new File(path.substring(0, slashPos));

			NameFilter nameFilter = null;
			if (path != null) {
				nameFilter = new NameFilter();
				nameFilter.addPattern(path);
			}

			String[] names;
			if (baseDir == null)
				names = new File(".").list();
			else
				names = baseDir.list();

			// If the folder cannot be listed (missing, not a folder, I/O error), nothing is added
			// and 0 is returned.
			if (names != null) {
				String searchPath = null;
				count = 0;
				for (int n = 0; n < names.length; n++) {
					File child = new File(baseDir, names[n]);
					// The search path is only tracked in this mode. Otherwise addFiles gets a null
					// path.
					if (pathStore == PATH_STORE_SEARCH_RELATIVE)
						searchPath = (baseDir == null ? names[n] : baseDir.getPath() + "/" + names[n]);
					count += addFiles(child, searchPath, nameFilter, parts, 0, filter, flags);
				}
			}
		}
		return count;
	}

	/**
	 * Adds a file, or walks a folder, and returns how many entries were added. The NameFilter,
	 * when present, decides the match. Otherwise parts[depth] must match this level's name. A
	 * directory is only added itself with ADD_FILE_RECURSE, but it can still be descended.
	 */
	protected int addFiles(File file, String path, NameFilter nameFilter, String[] parts, int depth,
			ItemFilter filter, int flags) throws IOException {
		boolean matched = true;
		boolean directory = file.isDirectory();
		if (nameFilter != null)
			matched = nameFilter.isMatch(file, 0);
		else if (parts != null) {
			// match the path one folder level at a time
			if (depth >= parts.length)
				return 0;
			// A plain file can only match the last pattern level. A folder is needed to go deeper.
			if (!directory && depth + 1 < parts.length)
				return 0;
			if (!FileMatch.isMatch(parts[depth], file.getName()))
				return 0;
		}
		// The caller's filter is only consulted for names that already matched.
		boolean accepted = (matched && filter != null ? filter.accept(file) : matched);

		int count;
		if (accepted && (!directory || (flags & ADD_FILE_RECURSE) != 0)) {
			String name;
			switch (pathStore) {
			case PATH_STORE_NONE:
				name = file.getName();
				break;

			case PATH_STORE_RELATIVE:
				name = file.getCanonicalPath();
				// Strip the relative folder and its separator. With relativePath "/home/u/"
				// (length 7), "/home/u/docs/a.txt" becomes "docs/a.txt".
				if (relativePath != null
						&& name.regionMatches(session.ignoreCase, 0, relativePath, 0, relativePathLen + 1))
					name = name.substring(relativePathLen + 1);
				break;

			case PATH_STORE_SEARCH_RELATIVE:
				// Set by addFilePattern only in this mode, so it holds the search folder plus each
				// name below it.
				name = path;
				break;

			default:
				name = file.getCanonicalPath();
				break;
			}
			// A null result from addFile means the file was skipped and is not counted.
			if (addFile(file, name) != null)
				count = 1;
			else
				count = 0;
		}
		else
			count = 0;

		if (directory) {
			int nextDepth = depth + 1;
			// Descend when more pattern levels remain or when recursing. A folder that failed the
			// level match has already returned 0 above.
			if ((parts != null && parts.length > nextDepth) || (flags & ADD_FILE_RECURSE) > 0) {
				String[] names = file.list();
				if (names != null) {
					for (int n = 0; n < names.length; n++)
						count += addFiles(new File(file, names[n]),
								pathStore == PATH_STORE_SEARCH_RELATIVE ? path + "/" + names[n] : path,
								nameFilter, parts, nextDepth, filter, flags);
				}
			}
		}
		return count;
	}

	public abstract void renameItem(ArchiveEntry entry, String name);

	/**
	 * Determine if compression is permitted.
	 * 
	 * @param bits bit flags indicating required compression formats
	 * @return true if compression is permitted
	 */
	protected boolean allowCompress(boolean central, int bits) {
		return session.license.supportsMethod(central, bits);
	}

	/**
	 * Determine if encryption is permitted.
	 * 
	 * @param bits bit flags indicating required encryption formats
	 * @return true if encryption is permitted
	 */
	protected boolean allowEncrypt(boolean central, int bits) {
		return session.license.supportsAlgorithm(central, bits);
	}

	/**
	 * Determine if password encryption is permitted.
	 * 
	 * @return true if password encryption is permitted
	 */
	protected boolean allowEncryptPassword(boolean central) {
		return session.license.hasFeatureBit14(central);
	}

	/**
	 * Determine if certificate encryption is permitted.
	 * 
	 * @return true if certificate encryption is permitted
	 */
	protected boolean allowEncryptCertificate(boolean central) {
		return session.license.hasFeatureBit15(central);
	}
	
	/**
	 * Determine if digital signatures are permitted.
	 * @return true if signatures are permitted
	 */
	protected boolean allowSignature(boolean central) {
		int bits = central ? session.license.featuresA : session.license.featuresB;
		// 0x20000 is the signature feature bit
		return (bits & 0x20000) > 0;
	}

	/**
	 * Close the open archive file.
	 * 
	 * @exception IOException if there is an I/O error
	 */
	public abstract void close() throws IOException;

	/**
	 * Delete an archive entry.
	 * 
	 * @param entry the archive entry to delete
	 * @return true if the entry was deleted
	 */
	public abstract boolean deleteEntry(ArchiveEntry entry);
	
	/**
	 * Returns true only when rc ends as 0. Filtered or skipped entries return false without
	 * throwing. Progress end is reported with the final code on every path, including exceptions.
	 */
	public boolean extractFile(ArchiveEntry entry, String destPath, ItemFilter filter, int bits) throws IOException {
		if (entry == null)
			throw new NullPointerException("Entry is null");
		
		// build destination path
		StringBuilder dest = new StringBuilder();
		if (destPath != null) {
			dest.append(destPath);
			// destPath must be null or non-empty, because an empty string has no last character to
			// read here.
			char ch = dest.charAt(dest.length() - 1);
			if (ch != '\\' && ch != '/')
				dest.append(File.separatorChar);
		}
		
		// determine if this file is filtered
		int filtered = 0;
		
		// The item filter takes precedence. The listener is not asked about entries the filter
		// already rejected.
		if (filter != null && !filter.accept(entry))
			filtered = PKStatus.STATUS_ERROR_SKIP_FILTER;
		else if (entryFilterListener != null) {
			int rc = entryFilterListener.onFilterEntry(this, entry, EntryFilterListener.FILTER_ACTION_EXTRACT);
			if (rc == EntryFilterListener.STATUS_SKIP)
				filtered = PKStatus.STATUS_ERROR_SKIP;
			else if (rc == EntryFilterListener.STATUS_ABORT)
				filtered = PKStatus.STATUS_ABORT;
		}
		
		// append entry name to path
		File file = new File(entry.getName());
		if ((bits & EXTRACT_FILE_FOLDER) > 0)
			dest.append(file.getPath());
		else
			dest.append(file.getName());
		if (entry.isDirectory())
			dest.append(File.separatorChar);

		int rc = 0;
		try	{
			// A cancel from the listener throws before anything is written.
			reportProgressBegin(entry, ProgressListener.PROGRESS_EXTRACT_FILE, dest.toString(), 0L);
			
			if (filtered != 0)
				rc = filtered;
			else if (entry.isDirectory())
				rc = performExtractFolder(entry, destPath, dest, bits);
			else
				rc = performExtractFile(entry, destPath, dest, bits);

			reportProgressEnd(entry, ProgressListener.PROGRESS_EXTRACT_FILE, dest.toString(), rc);
		}
		catch (ArchiveException e) {
			// Exception codes of 0 or below are reported as 1, so the end callback never sees
			// success for a failure.
			rc = (e.getCode() > 0 ? e.getCode() : 1);
			reportProgressEnd(entry, ProgressListener.PROGRESS_EXTRACT_FILE, dest.toString(), rc);
			throw e;
		}
		catch (IOException e) {
			// I/O failures on encrypted entries are reported with their own code.
			rc = entry.isEncrypted() ? PKStatus.STATUS_ERROR_NEED_PASSWORD : 1;
			reportProgressEnd(entry, ProgressListener.PROGRESS_EXTRACT_FILE, dest.toString(), rc);
			throw e;
		}
		
		return rc == 0;
	}

	public abstract int extractFilePattern(String pattern, String destPath, ItemFilter filter, int bits)
			throws IOException;
	
	@Override
	public EntryFilterListener getEntryFilterListener() {
		return entryFilterListener;
	}
	
	public InputStream getInputStream(ArchiveEntry entry) throws IOException {
		return getInputStream(entry, null);
	}
	
	public abstract InputStream getInputStream(ArchiveEntry entry, String password) throws IOException;

	public int getLineTranslate() {
		return lineTranslate;
	}
	
	public boolean getMoveFiles() {
		return moveFiles;
	}
	
	@Override
	public int getPathStorage() {
		return pathStore;
	}
	
	public int getProcessMode() {
		return processMode;
	}

	protected InputStream getProgressInputStream(InputStream in, ArchiveEntry entry, int subTask,
			Object object, long length, boolean isSigned) {
		// With no listener the stream is returned as is, so nothing is wrapped or counted.
		if (progressListener != null)
			return new ProgressInputStream(in, progressListener, this, entry, subTask, object,
				length, isSigned);
		return in;
	}
	
	@Override
	public ProgressListener getProgressListener() {
		return progressListener;
	}

	protected OutputStream getProgressOutputStream(OutputStream out, ArchiveEntry entry,
			int subTask, Object object, long length) {
		if (progressListener != null)
			return new ProgressOutputStream(out, progressListener, this, entry, subTask, object,
				length);
		return out;
	}
	
	@Override
	public String getRelativePath() {
		return relativePath;
	}

	public abstract boolean isOpen();
	
	public abstract boolean open(File file) throws IOException;

	public boolean open(String filename) throws IOException {
		return open(new File(filename));
	}
	
	protected int performExtractFile(ArchiveEntry entry, String destPath, StringBuilder dest, int bits)
			throws IOException {
		int rc = 1;

		// determine overwrite processing
		String filename = dest.toString();
		File file = new File(filename);

		// Freshen needs an existing, older target. Update also accepts a missing target. Otherwise
		// the listener decides how an existing file is replaced.
		switch (processMode) {
		case PROCESS_MODE_FRESHEN:
			if (!file.isFile())
				return PKStatus.STATUS_ERROR_SKIP_FILE_NOT_FOUND;
			if (file.lastModified() >= entry.getModifiedDate())
				return PKStatus.STATUS_ERROR_SKIP_FILE_DATE_NEWER;
			break;

		case PROCESS_MODE_UPDATE:
			if (file.isFile() && file.lastModified() >= entry.getModifiedDate())
				return PKStatus.STATUS_ERROR_SKIP_FILE_DATE_NEWER;
			break;

		default:
			// Loop so that a name changed by the listener is checked again for a clash.
			while (entryFilterListener != null && file.isFile()) {
				ArchiveEntry curEntry = createArchiveEntry(file, filename);
				curEntry.setName(filename);
				String saveName = entry.getName();
				int frc = entryFilterListener.onReplaceEntry(this, curEntry, entry, EntryFilterListener.FILTER_ACTION_EXTRACT);
				if (frc == EntryFilterListener.STATUS_SKIP)
					return PKStatus.STATUS_ERROR_SKIP;
				else if (frc == EntryFilterListener.STATUS_ABORT)
					return PKStatus.STATUS_ABORT;
				else if (frc == EntryFilterListener.STATUS_INCREMENT_NAME) {
					// pick an unused file name
					do {
						// Bump the name until no file of that name exists, then stop asking the
						// listener.
						filename = FileNameUtil.incrementName(filename);
						file = new File(filename);
					}
					while (file.isFile());
					break;
				}
				else if (saveName.equals(entry.getName()))
					break;

				// the listener renamed the entry, rebuild the destination path
				dest.delete(0, dest.length());
				if (destPath != null) {
					dest.append(destPath);
					char ch = dest.charAt(dest.length() - 1);
					if (ch != '\\' && ch != '/')
						dest.append(File.separatorChar);
				}
				dest.append(entry.getName());
				filename = dest.toString();
				file = new File(filename);
			}
			break;
		}

		// the destination must stay inside the extraction folder
		if ((bits & EXTRACT_FILE_TEST) == 0 && !isInsideFolder(destPath, file.getPath()))
			return 1;

		// open the entry
		InputStream in = getInputStream(entry, file.getPath());
		if (in != null) {
			// create buffer
			byte[] buffer = new byte[32768];

			// extract data
			boolean deleteOnErr = (bits & EXTRACT_FILE_TEST) == 0;
			if (deleteOnErr) {
		        deleteOnErr = (bits & EXTRACT_FILE_DELETE_ON_ERROR) > 0;
				
		        // create subdirectory as needed
				File parentFile = file.getParentFile();
				if (parentFile != null)
					parentFile.mkdirs();

				BufferedOutputStream out = null;
				try	{
					out = new BufferedOutputStream(new FileOutputStream(file), buffer.length);
					
					for (;;) {
						// read data from the file
						int len = in.read(buffer, 0, buffer.length);
						if (len == -1)
							break;
						out.write(buffer, 0, len);
					}

					// cleanup
					out.flush();
					out.close();
				}
				catch (IOException e) {
					// Close the partial file before deleting it, since an open file may not be
					// deletable.
					if (out != null)
						out.close();
					if (deleteOnErr)
						file.delete();
					throw e;
				}
				
				// set last modified time
				file.setLastModified(entry.getModifiedDate());
			}
			else {
				// Test mode still reads every byte so decompression and decryption run fully, but
				// nothing is written.
				for (;;) {
					// read data from the file
					int len = in.read(buffer, 0, buffer.length);
					if (len == -1)
						break;
				}

				// cleanup
				deleteOnErr = false;
			}

			// close input stream
			in.close();
			
			// verify extraction
			if (!verifyExtraction(in, entry)) {
				if (deleteOnErr)
					file.delete();
			}
			else {
				// Reached only when the entry stream opened and its data checked. A null stream or
				// a failed check leaves rc at 1.
				rc = 0;
			}
		}
		
		return rc;
	}
	
	protected int performExtractFilePattern(Iterator<? extends ArchiveEntry> i, int found, String pattern,
			String destPath, ItemFilter filter, int bits) throws IOException {
		// build list of matching entries
		char[] patternChrs = (pattern != null ? pattern.toCharArray() : null);
		// found is only the initial capacity, and every iterated entry is matched again here.
		ArrayList<ArchiveEntry> matches = new ArrayList<ArchiveEntry>(found);

		while (i.hasNext()) {
			ArchiveEntry entry = i.next();
			if (FileMatch.isMatch(patternChrs, entry.getName().toCharArray()))
				matches.add(entry);
		}
		
		// sort the matches
		Collections.sort(matches,
				new ArchiveEntrySort(ArchiveEntrySort.POSITION));
		
		// extract the files
		int rc = 0;
		Iterator<ArchiveEntry> j = matches.iterator();
		while (j.hasNext()) {
			ArchiveEntry entry = j.next();
			try {
				// Each entry is extracted independently. Only a cancel (code 2) stops the loop.
				// Any other failure skips that entry, and it is not counted.
				if (extractFile(entry, destPath, filter, bits))
					rc++;
			}
			catch (ArchiveException e) {
				// rethrow a cancel to end processing
				if (e.getCode() == PKStatus.STATUS_ABORT)
					throw e;
			}
			catch (IOException e) {
				// the entry is skipped and not counted
			}
		}
		return rc;
	}

	protected int performExtractFolder(ArchiveEntry entry, String destPath, StringBuilder dest, int bits)
			throws IOException {
		int rc = 0;

		// create the destination directory
		String filename = dest.toString();
		File file = new File(filename);
		// Test mode neither checks nor creates the folder. An existing folder counts as success.
		if ((bits & EXTRACT_FILE_TEST) == 0 && !isInsideFolder(destPath, filename))
			rc = 1;
		else if ((bits & EXTRACT_FILE_TEST) != 0 || file.isDirectory() || file.mkdirs())
			reportProgressResult(entry, ProgressListener.PROGRESS_CHECK_SUM_CHECK, null, 0);
		else
			rc = 1;

		return rc;
	}

	/**
	 * Determine if a path resolves to a location inside the extraction folder.
	 * 
	 * @param destPath extraction folder or null for the current folder
	 * @param filename path to check
	 * @return true if the path lies inside the extraction folder
	 */
	private static boolean isInsideFolder(String destPath, String filename) throws IOException {
		// A null or empty destPath means the current folder. The separator appended below stops
		// "/out" from accepting "/outside/x".
		String base = new File(destPath != null && destPath.length() > 0 ? destPath : ".").getCanonicalPath();
		String target = new File(filename).getCanonicalPath();
		if (target.equals(base))
			return true;
		if (!base.endsWith(File.separator))
			base += File.separator;
		return target.startsWith(base);
	}
	
	protected void reportProgress(ArchiveEntry entry, int subTask, Object object,
			long bytesDone, long bytesTotal) throws ArchiveException {
		if (progressListener != null) {
			int rc = progressListener.onProgress(this, entry, subTask, object, bytesDone, bytesTotal);
			// 2 means cancel
			if (rc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}

	protected void reportProgressBegin(ArchiveEntry entry, int subTask, Object object, long bytesTotal)
			throws ArchiveException {
		// A listener return of 2 cancels the whole operation by throwing.
		if (progressListener != null) {
			int rc = progressListener.onProgressBegin(this, entry, subTask, object, bytesTotal);
			if (rc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}
	
	protected void reportProgressEnd(ArchiveEntry entry, int subTask, Object object, int rc) throws ArchiveException {
		if (progressListener != null) {
			int pc = progressListener.onProgressEnd(this, entry, subTask, object, rc);
			if (pc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}

	protected void reportProgressResult(ArchiveEntry entry, int subTask, Object object, int rc) throws ArchiveException {
		if (progressListener != null) {
			// Reports a finished step as a begin with total 0 followed by an end. A cancel on
			// begin skips the end call.
			int pc = progressListener.onProgressBegin(this, entry, subTask, object, 0L);
			if (pc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
			pc = progressListener.onProgressEnd(this, entry, subTask, object, rc);
			if (pc == ProgressListener.STATUS_ABORT)
				throw new ArchiveException(PKStatus.STATUS_ABORT);
		}
	}

	public abstract void save(OutputStream out, int saveOptions) throws IOException;
	
	public abstract void save(String filename, int saveOptions) throws IOException;

	@Override
	public void setEntryFilterListener(EntryFilterListener value) {
		entryFilterListener = value;
	}
	
	public void setLineTranslate(int value) {
		lineTranslate = value;
	}
	
	public void setMoveFiles(boolean value) {
		moveFiles = value;
	}
	
	@Override
	public void setPathStorage(int value) {
		// Only the four PATH_STORE values are accepted. Any other value throws and leaves the mode
		// unchanged.
		if (value == PATH_STORE_FULL || value == PATH_STORE_NONE
				|| value == PATH_STORE_RELATIVE || value == PATH_STORE_SEARCH_RELATIVE)
			pathStore = value;
		else
			throw new IllegalArgumentException("Invalid path store option: " + value);
	}

	public void setProcessMode(int value) {
		// An invalid mode throws and leaves the current mode in place.
		if (value == PROCESS_MODE_ALL || value == PROCESS_MODE_FRESHEN
				|| value == PROCESS_MODE_UPDATE)
			processMode = value;
		else
			throw new IllegalArgumentException("Invalid process mode: " + value);
	}

	@Override
	public void setProgressListener(ProgressListener value) {
		progressListener = value;
	}
	
	@Override
	public void setRelativePath(String path) {
		if (path == null) {
			relativePath = null;
			relativePathLen = 0;
		}
		else {
			File file = new File(path);
			try {
				// Canonical paths make the prefix test in addFiles compare like with like. If that
				// fails, the absolute path is used instead.
				relativePath = file.getCanonicalPath() + File.separator;
			}
			catch (IOException e) {
				relativePath = file.getAbsolutePath() + File.separator;
			}
			// length of the resolved path without the trailing separator
			relativePathLen = relativePath.length() - 1;
		}
	}

	public abstract boolean verifyExtraction(InputStream in, ArchiveEntry entry) throws ArchiveException;
}
