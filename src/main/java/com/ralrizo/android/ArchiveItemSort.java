package com.ralrizo.android;

import com.ralrizo.android.util.SortingUtils;

import java.text.Collator;
import java.util.Comparator;

/**
 * A Comparator class for sorting archive items.
 */
public class ArchiveItemSort implements Comparator<ArchiveItem> {
  /**
   * The low bits pick the key. 0x1000 means full path, 0x2000 locale collation, 0x4000 ignore case
   * and 0x8000 reverse. Combined constants are ORs, e.g. NAME | LOCALE | REVERSE = 0xA001.
   */
  public static final int NONE = 0x0000;
  public static final int NAME = 0x0001;
  public static final int FILE_SIZE = 0x0002;
  public static final int MODIFY_DATE = 0x0003;
  public static final int TYPE = 0x0004;
  public static final int PATH = 0x1000;
  public static final int FULL_NAME = 0x1001;
  public static final int LOCALE = 0x2000;
  public static final int NAME_LOCALE = 0x2001;
  public static final int FULL_NAME_LOCALE = 0x3001;
  public static final int ICASE = 0x4000;
  public static final int NAME_ICASE = 0x4001;
  public static final int FULL_NAME_ICASE = 0x5001;
  public static final int REVERSE = 0x8000;
  public static final int NAME_REVERSE = 0x8001;
  public static final int FILE_SIZE_REVERSE = 0x8002;
  public static final int MODIFY_DATE_REVERSE = 0x8003;
  public static final int FULL_NAME_REVERSE = 0x9001;
  public static final int NAME_LOCALE_REVERSE = 0xA001;
  public static final int FULL_NAME_LOCALE_REVERSE = 0xB001;
  public static final int NAME_ICASE_REVERSE = 0xC001;
  public static final int FULL_NAME_ICASE_REVERSE = 0xD001;
  protected int sort;
  protected int compare;
  protected Collator collator;

  /**
   * Instantiates a new archive item sort based on the specified parameters. If the locale compare flag is
   * passed, a Collator instance is obtained for this sort.
   * 
   * @param sort
   *          the sort a logical ored combination of comparison types
   */
  public ArchiveItemSort(int sort) {
    this.sort = sort;
    // Dropping the reverse bit lets the switch match the base sort, e.g. 0xA001 becomes 0x2001,
    // NAME_LOCALE.
    compare = ~REVERSE & sort;
    // A Collator for the default locale is created only when the LOCALE bit is set; the *_LOCALE
    // cases depend on it.
    if ((sort & LOCALE) == LOCALE) {
      collator = Collator.getInstance();
    }
  }

  @Override
  public int compare(ArchiveItem lhs, ArchiveItem rhs) {
    int cmp = 0;
    // Values without a case here, such as NONE, make every pair compare equal.
    switch (compare) {
      case NAME:
      case NAME_LOCALE:
      case NAME_ICASE:
        // extract file name only
        int idx1 = lhs.getName().lastIndexOf('/');
        int idx2 = rhs.getName().lastIndexOf('/');
        String name1;
        if (idx1 == -1)
          name1 = lhs.getName();
        else
          name1 = lhs.getName().substring(idx1 + 1);
        String name2;
        if (idx2 == -1)
          name2 = rhs.getName();
        else
          name2 = rhs.getName().substring(idx2 + 1);
        // compare on names
        if (compare == ArchiveItemSort.NAME_LOCALE) {
          cmp = collator.compare(name1, name2);
        } else if (compare == ArchiveItemSort.NAME_ICASE) {
          cmp = name1.compareToIgnoreCase(name2);
        } else {
          cmp = name1.compareTo(name2);
        }
        break;
      case FILE_SIZE:
        // A folder with no entry of its own counts as size 0.
        long sizeDiff = (lhs.getEntry() == null ? 0 : lhs.getEntry().getSize())
            - (rhs.getEntry() == null ? 0 : rhs.getEntry().getSize());
        cmp = sizeDiff > 0 ? 1 : (sizeDiff < 0 ? -1 : 0);
        break;
      case MODIFY_DATE:
        if (lhs.getEntry() == null && rhs != null)
          ;
        // A folder with no entry of its own counts as date 0. Mapping the long difference to -1,
        // 0 or 1 avoids truncating it to int.
        long diff = (lhs.getEntry() == null ? 0 : lhs.getEntry().getModifiedDate())
            - (rhs.getEntry() == null ? 0 : rhs.getEntry().getModifiedDate());
        if (diff > 0)
          cmp = 1;
        else if (diff < 0)
          cmp = -1;
        else
          cmp = 0;
        break;
      case TYPE:
        cmp = SortingUtils.naturalSortByFileType(lhs.getName(), lhs.isDir(), rhs.getName(), rhs.isDir());
        break;
      case FULL_NAME:
        // compare on full path names
        cmp = lhs.getName().compareTo(rhs.getName());
        break;
      case FULL_NAME_LOCALE:
        cmp = collator.compare(lhs.getName(), rhs.getName());
        break;
      case FULL_NAME_ICASE:
        cmp = lhs.getName().compareToIgnoreCase(rhs.getName());
        break;
    }
    // Reversal is applied last, whatever key was compared.
    if ((sort & REVERSE) == REVERSE) {
      cmp = -cmp;
    }
    return cmp;
  }
}
