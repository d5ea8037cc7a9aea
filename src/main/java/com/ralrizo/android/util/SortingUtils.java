package com.ralrizo.android.util;

/**
 * Sorting utility methods.
 *
 */
public abstract class SortingUtils {

	/**
	 * Performs a natural sort on the given strings.
	 * <p>
	 * One significant difference from conventional sorting methods is that case is ignored and all strings are sorted to their
	 * uppercase equivalent before performing that sort and returning the result.
	 *
	 * @param	str1 the first string to process.
	 * @param	str2 the second string to process.
	 * @return	a negative value if str1 is less than str2, a positive value if str2 is less than str1, 0 otherwise.
	 */
	public static int naturalSort(String str1, String str2) {
		// Both strings are uppercased with the default locale and then compared by character code,
		// so digits are not read as numbers: "file10" sorts before "file2". Null input throws
		// NullPointerException.
		return str1.toUpperCase().compareTo(str2.toUpperCase());
	}

	/**
	 * Performs a natural sort on the given strings and takes directory/file type also into account.
	 * <p>
	 * Directories sort before files. Files are sorted by their extension first, files without an extension
	 * coming before those with one, and then by their name.
	 * <p>
	 * One significant difference from conventional sorting methods is that case is ignored and all strings are sorted to their
	 * uppercase equivalent before performing that sort and returning the result.
	 *
	 * @param	str1 the first string to process.
	 * @param	isStr1Directory whether str1 is a directory entry.
	 * @param	str2 the second string to process.
	 * @param	isStr2Directory whether str2 is a directory entry.
	 * @return	a negative value if str1 is less than str2, a positive value if str2 is less than str1, 0 otherwise.
	 */
	public static int naturalSortByFileType(
			final String str1,
			final boolean isStr1Directory,
			final String str2,
			final boolean isStr2Directory
	) {
		// -1 is left as the result in two cases: str1 is a directory and str2 is not, or str1 has
		// no extension while str2 has one.
		int result = -1;

		// The branches below treat a null extension as no extension. Directories have theirs
		// looked up but never used.
		String str1Type = FileUtils.getFileExtension(str1);
		String str2Type = FileUtils.getFileExtension(str2);

		if (isStr1Directory) {
			if (isStr2Directory) {
				result = naturalSort(str1, str2);
			}
		} else {
			if (isStr2Directory) {
				// A file always sorts after a directory.
				result = 1;
			} else {
				if ((str1Type != null) && (str2Type != null)) {
					// Extensions are compared uppercased, as the names are. Only a tie falls back
					// to the name compare.
					result = naturalSort(str1Type, str2Type);
					if (result == 0) {
						result = naturalSort(str1, str2);
					}
				} else if (str1Type != null) {
					result = 1;
				} else if (str2Type != null) {
					// Will get -1 from the default case
				} else {
					result = naturalSort(str1, str2);
				}
			}
		}

		return result;
	}
	
}
