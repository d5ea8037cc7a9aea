/*
 * Compares Files by a mode that combines a base key (NAME, SIZE or MODIFY_DATE) with flag bits:
 * LOCALE and ICASE change how names compare, and REVERSE negates the result. Only the exact
 * combinations handled in compare sort at all; any other mode, such as NONE, treats every pair as
 * equal.
 */
package com.ralrizo.android;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;

/**
 * File sorting comparator
 */
public class FileSort implements Comparator<File> {

    /**
     * Base keys use small values so they can be combined with the high flag bits below.
     */
    public final static int NONE         = 0;
    public final static int NAME         = 1;
    public final static int SIZE         = 2;
    public final static int MODIFY_DATE  = 3;

    public final static int PATH         = 1 << 12;
    public final static int LOCALE       = 1 << 13;
    public final static int NAME_LOCALE  = LOCALE | NAME;
    public final static int ICASE        = 1 << 14;
    public final static int NAME_ICASE   = ICASE | NAME;
    public final static int REVERSE      = 1 << 15;
    public final static int SIZE_REVERSE = REVERSE | SIZE;
    public final static int NAME_REVERSE = REVERSE | NAME;
    public final static int MODIFY_DATE_REVERSE = REVERSE | MODIFY_DATE;
    public final static int NAME_LOCALE_REVERSE = REVERSE | NAME_LOCALE;
    public final static int NAME_ICASE_REVERSE  = REVERSE | NAME_ICASE;

    protected int sort;
    protected int compare;
    protected Collator collator;

    public FileSort(int sort) {
        this.sort    = sort;
        
        // the comparison mode without the reverse bit
        this.compare = sort & ~REVERSE;
        if ((sort & LOCALE) == LOCALE) {
            // A collator for the default locale is created only when LOCALE is set; it is the only
            // user of that field.
            this.collator = Collator.getInstance();
        }
    }

    public int compare(File lhs, File rhs) {
        int cmp = 0;

        switch (compare) {
        case NAME:
        case NAME_LOCALE:
        case NAME_ICASE:
            if (compare == NAME_LOCALE) {
                cmp = collator.compare(lhs.getName(), rhs.getName());
            } else if (compare == NAME_ICASE) {
                cmp = lhs.getName().compareToIgnoreCase(rhs.getName());
            } else {
                // Plain NAME compares the whole abstract pathnames through File.compareTo, not
                // just the last name segment.
                cmp = lhs.compareTo(rhs);
            }
            break;
        case SIZE:
            // Size and date comparisons return only -1, 0 or 1.
            if (lhs.length() > rhs.length()) {
                cmp = 1;
            } else if (lhs.length() < rhs.length()) {
                cmp = -1;
            }
            break;
        case MODIFY_DATE:
            if (lhs.lastModified() > rhs.lastModified()) {
                cmp = 1;
            } else if (lhs.lastModified() < rhs.lastModified()) {
                cmp = -1;
            }
            break;
        }
        if ((sort & REVERSE) == REVERSE) {
            cmp = -cmp;
        }
        return cmp;
    }
}
