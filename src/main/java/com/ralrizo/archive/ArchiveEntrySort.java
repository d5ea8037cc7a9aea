package com.ralrizo.archive;

import java.text.Collator;
import java.util.Comparator;

/**
 * Various archive entry comparisons intended for the Collections.sort() method.
 * <p>
 * This comparison class can be constructed to sort (forwards or reverse) based on any combination
 * of:
 * <ul>
 * <li>The name of the entry.</li>
 * <li>The extension of the entry.</li>
 * <li>The full path of the entry.</li>
 * <li>The compress size of the entry.</li>
 * <li>The modified date of the entry.</li>
 * <li>The size (uncompressed length) of the entry.</li>
 * <li>A comparison of the compress ratios of the entries.</li>
 * </ul>
 * Further modifiers of the sort order are:
 * <ul>
 * <li>Intelligent case insensitive compare (using {@link java.text.Collator}).</li>
 * <li>Simple case insensitive compare.</li>
 * </ul>
 * Valid combinations of the above filters and comparisons for these entries are:
 * <ul>
 * <li>Name</li>
 * <li>Extension</li>
 * <li>Path</li>
 * <li>FullName</li>
 * <li>CompressSize</li>
 * <li>ModifyDate</li>
 * <li>Size</li>
 * </ul>
 */
public class ArchiveEntrySort implements Comparator<ArchiveEntry> {

	/** The requested sort (bit field), possibly including REVERSE. */
	protected int sort;

	/** Collator to use for locale sensitive sort. */
	protected Collator collator;

	/** The comparison to perform, without the REVERSE bit. */
	protected int compare;

	/** Constants */
	public static final int NONE = 0;

	/** Forwards/Reverse. */
	public static final int REVERSE = 32768; // 0x8000
	/** comparisons. */
	public static final int NAME = 1; // 0x0001
	/**
	 * Comparison codes occupy the low bits. PATH (0x1000), LOCALE (0x2000), ICASE (0x4000) and
	 * REVERSE (0x8000) are single bits ORed onto them, and FULL_NAME is PATH|NAME.
	 */
	public static final int EXTENSION = 2; // 0x0002
	public static final int PATH = 4096; // 0x1000
	public static final int FULL_NAME = 4097; // 0x1001
	public static final int MODIFY_DATE = 4; // 0x0004
	public static final int COMPRESS_SIZE = 5; // 0x0005
	public static final int FILE_SIZE = 3; // 0x0003

	public static final int COMPRESS_RATIO = 6; // 0x0006
	public static final int COMPRESS_METHOD = 7; // 0x0007
	public static final int CHECK_SUM = 8; // 0x0008
	public static final int POSITION = 10; // 0x000a

	/** Modifiers for comparisons. */
	public static final int ICASE = 16384; // 0x4000
	/**
	 * ICASE and LOCALE are alternatives. A value with both, such as 0x6001, matches no case in
	 * compare and falls to the default full-name compare.
	 */
	public static final int LOCALE = 8192; // 0x2000

	public static final int COMMENT = 9; //0x0009

	/** Forwards comparisons. */
	public static final int NAME_ICASE = 16385; // 0x4001
	public static final int NAME_LOCALE = 8193; // 0x2001
	public static final int EXTENSION_ICASE = 16386; // 0x4002
	public static final int EXTENSION_LOCALE = 8194; // 0x2002
	public static final int FULL_NAME_ICASE = 20481; // 0x5001
	public static final int FULL_NAME_LOCALE = 12289; // 0x3001

	public static final int COMPRESS_RATIO_REVERSE = 32774; // 0x8006
	public static final int COMPRESS_METHOD_REVERSE = 32775; // 0x8007
	public static final int CHECK_SUM_REVERSE = 32776; // 0x8008
	public static final int POSITION_REVERSE = 32778; // 0x800a

	/** Reverse comparisons. */
	public static final int NAME_REVERSE = 32769; // 0x8001
	public static final int EXTENSION_REVERSE = 32770; // 0x8002
	public static final int FULL_NAME_REVERSE = 36865; // 0x9001
	public static final int MODIFY_DATE_REVERSE = 32772; // 0x8004
	public static final int COMPRESS_SIZE_REVERSE = 32773; // 0x8005
	public static final int FILE_SIZE_REVERSE = 32771; // 0x8003

	public static final int COMMENT_REVERSE = 32777; // 0x8009

	/** Comparisons combined with modifiers, forwards or reverse. */
	public static final int COMMENT_ICASE = 16393; // 0x4009
	public static final int COMMENT_ICASE_REVERSE = 49161; // 0xC009
	public static final int COMMENT_LOCALE = 8201; // 0x2009
	public static final int COMMENT_LOCALE_REVERSE = 40969; // 0xA009
	public static final int NAME_ICASE_REVERSE = 49153; // 0xc001
	public static final int NAME_LOCALE_REVERSE = 40961; // 0xa001
	public static final int EXTENSION_ICASE_REVERSE = 49154; // 0xc002
	public static final int EXTENSION_LOCALE_REVERSE = 40962; // 0xa002
	public static final int FULL_NAME_ICASE_REVERSE = 53249; // 0xD001
	public static final int FULL_NAME_LOCALE_REVERSE = 45057; // 0xB001

	/**
	 * Constructor. Initialize the comparison by calling the value of this constructor.
	 *
	 * @param sort - one of ArchiveEntrySort.NONE, ArchiveEntrySort.NAME, ArchiveEntrySort.NAME_ICASE. etc.
	 */
	public ArchiveEntrySort(int sort) {
		this.sort = sort;

		// Only REVERSE is stripped; ICASE, LOCALE and PATH stay, which is why the switch lists
		// each modified form as its own case. For example, NAME_ICASE_REVERSE (0xC001) leaves
		// 0x4001, which is NAME_ICASE.
		compare = sort & ~REVERSE;

		// Create the collator for locale compare.
		if ((sort & LOCALE) == LOCALE) {
			// The collator uses the default locale at construction and exists only when the LOCALE
			// bit is set. Only the *_LOCALE cases use it.
			collator = Collator.getInstance();
		}

	}

	/**
	 * Compare two ArchiveEntry objects with the given attributes.
	 *
	 * @param	o1 one ArchiveEntry object to compare. 
	 * @param	o2 another ArchiveEntry object to compare. 
	 * @return	a negative value if o1 is less than o2; zero if they are equal; a positive value if o1 is greater than o2.
	 */
	@Override
	public int compare(ArchiveEntry o1, ArchiveEntry o2) {

		// Do the requested compare.
		int result = 0;
		// A value with no matching case, such as PATH alone or MODIFY_DATE|ICASE, takes the
		// default case-sensitive full-name compare.
		switch (compare) {
			case NONE:
				break;

			// Long values are compared with > and < rather than subtracted, since their difference
			// could overflow the int result.
			case MODIFY_DATE:
				if (o1.getModifiedDate() > o2.getModifiedDate()) {
					result = 1;
				} else if (o1.getModifiedDate() < o2.getModifiedDate()) {
					result = -1;
				} else {
					result = 0;
				}
				break;

			case POSITION:
				// Segment is compared first; offset only orders entries within the same segment.
				if (o1.getSegment() > o2.getSegment()) {
					result = 1;
				} else if (o1.getSegment() < o2.getSegment()) {
					result = -1;
				} else if (o1.getOffset() > o2.getOffset()) {
					result = 1;
				} else if (o1.getOffset() < o2.getOffset()) {
					result = -1;
				} else {
					result = 0;
				}
				break;

			case FILE_SIZE:
				if (o1.getSize() > o2.getSize()) {
					result = 1;
				} else if (o1.getSize() < o2.getSize()) {
					result = -1;
				} else {
					result = 0;
				}
				break;

			case COMPRESS_SIZE:
				if (o1.getCompressSize() > o2.getCompressSize()) {
					result = 1;
				} else if (o1.getCompressSize() < o2.getCompressSize()) {
					result = -1;
				} else {
					result = 0;
				}
				break;

			case COMPRESS_RATIO: {
				long cRatio1 = 0;
				long cRatio2 = 0;
				if (o1.getSize() != 0) {
					// The ratio is compressed size per thousand of size, as a whole number: 250 of
					// 1000 gives 250. An entry of size 0 keeps ratio 0.
					cRatio1 = 1000 * o1.getCompressSize() / o1.getSize();
				}
				if (o2.getSize() != 0) {
					cRatio2 = 1000 * o2.getCompressSize() / o2.getSize();
				}
				// The signs are inverted, so forward order puts the highest ratio first and
				// zero-size entries last.
				if (cRatio1 > cRatio2) {
					result = -1;
				} else if (cRatio1 < cRatio2) {
					result = 1;
				} else {
					result = 0;
				}
				break;

			}

			case CHECK_SUM: {
				long sum1 = o1.getCheckSum();
				long sum2 = o2.getCheckSum();
				if (sum1 > sum2) {
					result = 1;
				} else if (sum1 < sum2) {
					result = -1;
				} else {
					result = 0;
				}
				break;
			}

			case COMPRESS_METHOD:
				// Like the ratio, this is inverted: the higher method id sorts first in forward
				// order.
				if (o1.getCompressMethod() > o2.getCompressMethod()) {
					result = -1;
				} else if (o1.getCompressMethod() < o2.getCompressMethod()) {
					result = 1;
				} else {
					result = 0;
				}
				break;

			case COMMENT:
			case COMMENT_ICASE:
			case COMMENT_LOCALE: {
				String comment1 = o1.getComment();
				String comment2 = o2.getComment();

				// A null comment sorts before a non-null one.
				if ((comment1 != null) && (comment2 == null)) {
					result = 1;
				} else if ((comment1 == null) && (comment2 != null)) {
					result = -1;
				} else if ((comment1 != null) && (comment2 != null)) {
					if (compare == COMMENT_LOCALE) {
						result = collator.compare(comment1, comment2);
					} else if (compare == COMMENT_ICASE) {
						result = comment1.compareToIgnoreCase(comment2);
					} else { // Natural sort
						result = comment1.compareTo(comment2);
					}
				} else {
					result = 0;
				}

				// Did the comments match? If so let's just sort by the file name.
				if (result == 0) {
					// Equal comments, two nulls included, fall back to the full name compared in
					// the same mode.
					if (compare == COMMENT_LOCALE) {
						result = collator.compare(o1.getName(), o2.getName());
					} else if (compare == COMMENT_ICASE) {
						result = o1.getName().compareToIgnoreCase(o2.getName());
					} else { // Natural sort
						result = o1.getName().compareTo(o2.getName());
					}
				}

				break;
			}

			// FULL_NAME shares this label with default. Cases listed after default are still
			// reached by their own labels.
			case FULL_NAME:
			default:
				result = o1.getName().compareTo(o2.getName());
				break;

			case FULL_NAME_ICASE:
				result = o1.getName().compareToIgnoreCase(o2.getName());
				break;

			case FULL_NAME_LOCALE:
				result = collator.compare(o1.getName(), o2.getName());
				break;

			case NAME:
			case NAME_ICASE:
			case NAME_LOCALE: {
				int dx1 = o1.getName().lastIndexOf('/');
				int dx2 = o2.getName().lastIndexOf('/');
				// The substring starts after the slash: "dir/a.txt" compares as "a.txt", like a
				// name with no slash, which is compared whole.
				String name1 =
						dx1 == -1 ? o1.getName() : o1.getName().substring(dx1 + 1);
				String name2 =
						dx2 == -1 ? o2.getName() : o2.getName().substring(dx2 + 1);

				if (compare == NAME_LOCALE) {
					result = collator.compare(name1, name2);
				} else if (compare == NAME_ICASE) {
					result = name1.compareToIgnoreCase(name2);
				} else { // Natural sort
					result = name1.compareTo(name2);
				}
				break;
			}

			case EXTENSION:
			case EXTENSION_ICASE:
			case EXTENSION_LOCALE: {
				int dx1 = o1.getName().lastIndexOf('.');
				int dx2 = o2.getName().lastIndexOf('.');

				// A name without a dot sorts before one with a dot. Two names without a dot tie,
				// with no further key.
				if ((dx1 != -1) && (dx2 == -1)) {
					result = 1;
				} else if ((dx1 == -1) && (dx2 != -1)) {
					result = -1;
				} else if ((dx1 != -1) && (dx2 != -1)) {
					// Each extension includes its dot and is taken from the last dot in the full
					// name.
					String ext1 = o1.getName().substring(dx1);
					String ext2 = o2.getName().substring(dx2);
					if (compare == EXTENSION_LOCALE) {
						result = collator.compare(ext1, ext2);
					} else if (compare == EXTENSION_ICASE) {
						result = ext1.compareToIgnoreCase(ext2);
					} else { // Natural sort
						result = ext1.compareTo(ext2);
					}
				} else {
					result = 0;
				}
				break;
			} // case
		} // switch

		// Flip the value by reverse sort.
		if ((sort & REVERSE) == REVERSE) {
			// The negation comes after every case, so REVERSE flips any comparison, including ties
			// broken by name.
			result = -result;
		}

		return result;
	}

} // ArchiveEntrySort
