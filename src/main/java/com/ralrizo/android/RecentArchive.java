package com.ralrizo.android;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

/**
 * An object representing a recently opened archive.
 * <p>This object simply records the path to the archive and the timestamp at which it was added.</p>
 */
public class RecentArchive implements Serializable, Comparable<RecentArchive> {
	private final File archive;
	final long addedTimestamp;

	RecentArchive(File archive) {
		this(archive, System.currentTimeMillis());
	}

	RecentArchive(File archive, long addedTimestamp) {
		// Rejecting null here lets the comparison methods use the archive without null checks.
		if (archive == null) {
			throw new NullPointerException();
		}

		this.archive = archive;
		this.addedTimestamp = addedTimestamp;
	}

	/**
	 * Gets a {@code Comparator} that can be used to sort {@code RecentArchive}s.
	 *
	 * @param further_sort_order
	 * 		The order in which the archive files are to be sorted.
	 * 		If this parameter is {@code null} the entries will be sorted by the time they were added (ascending).
	 * @return a {@code Comparator} that can be used to sort {@code RecentArchive}s.
	 */
	public static Comparator<RecentArchive> getComparator(final Comparator<File> further_sort_order) {
		if (further_sort_order == null) {
			return new Comparator<RecentArchive>() {
				
				@Override
				public int compare(RecentArchive lhs, RecentArchive rhs) {
					// Compares explicitly because subtracting two longs and narrowing to int can
					// overflow or flip the sign.
					if (lhs.addedTimestamp < rhs.addedTimestamp) {
						return -1;
					}
					else if (lhs.addedTimestamp > rhs.addedTimestamp) {
						return 1;
					}
					else {
						return 0;
					}
				}
			};
		}
		else {
			return new Comparator<RecentArchive>() {
				
				@Override
				public int compare(RecentArchive lhs, RecentArchive rhs) {
					// Only the paths are compared here; the timestamps play no part.
					return further_sort_order.compare(lhs.archive, rhs.archive);
				}
			
			};
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RecentArchive)) {
			return false;
		}

		// Equality ignores the timestamp: two entries for the same file, added at different times,
		// are equal because their canonical paths match.
		return compareTo((RecentArchive) obj) == 0;
	}

	@Override
	public int hashCode() {
		try {
			return archive.getCanonicalFile().hashCode();
		}
		catch (IOException IOE) {
			throw new RuntimeException("An unrecoverable internal error occurred.");
		}
	}

	/** Gets the path to the archive. */
	public File getArchive() {
		return archive;
	}

	/** Gets the time the archive was added. */
	public long getAddedTimestamp() {
		return addedTimestamp;
	}

	@Override
	public int compareTo(RecentArchive that_recent_archive) {
		try {
			// Resolving canonical paths touches the file system, so comparing, hashing or equality
			// checks can throw an unchecked exception.
			return this.archive.getCanonicalPath().compareTo(that_recent_archive.archive.getCanonicalPath());
		}
		catch (IOException IOE) {
			throw new RuntimeException("An unrecoverable internal error occurred.");
		}
	}

}
