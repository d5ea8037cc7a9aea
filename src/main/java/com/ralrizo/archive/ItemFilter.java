package com.ralrizo.archive;

import com.ralrizo.util.NameFilter;

import java.io.File;
import java.util.Calendar;

/**
 *  Used throughout the API as a way to calculate whether or not certain 
 *  items or actions are to be performed on an archive entry or an actual file.
 *  
 */
public class ItemFilter {
	/**
	 * USE_ values are bits of the usage mask. FLAG_ values belong to the separate flags mask, so
	 * FLAG_MATCH_PATH sharing 0x0008 with USE_MAX_SIZE does not clash.
	 */
	public static final int USE_NONE				       = 0;
	
	// usage mask bits
	public static final int USE_INCLUDE				     = 0x0001;
	public static final int USE_EXCLUDE              = 0x0002;
	public static final int USE_MAX_SIZE             = 0x0008;
	public static final int USE_MIN_SIZE             = 0x0004;
	public static final int USE_MAX_TIME             = 0x0020;
	public static final int USE_MIN_TIME             = 0x0010;
   public static final int USE_NEWER_TIME           = 0x0040;
   public static final int USE_OLDER_TIME           = 0x0080;
	public static final int USE_EXCLUDE_ATTRIBUTES   = 0x0100;
	
	// use with setFlags(flags) and addIncludePattern or addExcludePattern calls
	public static final int FLAG_MATCH_PATH          = 0x0008;
	
	// use with setFlags(flags)
   public static final int FLAG_NEWER_DATE_ONLY     = 0x0002;
   public static final int FLAG_OLDER_DATE_ONLY     = 0x0004;

	
	protected NameFilter                   include;
	protected int                          excludeAttributes;
	protected NameFilter                   exclude;
	/**
	 * maxSize is -1 while that test is disabled, and minSize is 0.
	 */
	protected long                         maxSize;
	protected long                         minSize;
	protected long						             maxTime;
	protected long                         minTime;
	protected long                         newerTime;
	protected long                         olderTime;
	protected int                          usage = USE_NONE;
	protected int                          flags = 0;

   // internal fields set by setRelativeTime    
   protected long                         relativeTime;
   protected long                         relativeTimeStart;
   protected long                         relativeTimeEnd;
	
	/**
	 *  Constructs an ItemFilter object, initialized to no flags set.
	 */
	public ItemFilter() {
		include = new NameFilter();
		exclude = new NameFilter();
		maxSize = -1;
		minSize = 0;
      // initialize relative time from current time
      setRelativeTime(0);
	}
	
	/**
	 *  Returns whether or not the specified archive entry matches the criteria
	 *  specified by this ItemFilter object.
	 *  
	 *  @param entry  The archive entry to check.
	 *
	 *  @return True if the entry matches the filter criteria.
	 */
	public boolean accept(ArchiveEntry entry) {
		// Each empty branch is a rejection, so the first failing test leaves accept false. Tests
		// run in order: include, exclude, attributes, size, then time. FLAG_MATCH_PATH passes mode
		// 1 to the name filter.
		boolean accept = false;
		if ((usage & USE_INCLUDE) > 0 && (!include.isMatch(entry.getName(), (flags & FLAG_MATCH_PATH) > 0 ? 1 : 0))) {
		} else if ((usage & USE_EXCLUDE) > 0 && (exclude.isMatch(entry.getName(), (flags & FLAG_MATCH_PATH) > 0 ? 1 : 0))) {
      } else if ((usage & USE_EXCLUDE_ATTRIBUTES) > 0 && (entry.getAttributes() & excludeAttributes) > 0) {
      } else if ((usage & USE_MAX_SIZE) > 0 && entry.getSize() > maxSize) {
      } else if ((usage & USE_MIN_SIZE) > 0 && entry.getSize() < minSize) {
       // use modified time
      } else {
			// NEWER rejects items modified before relativeTime minus newerTime. With
			// FLAG_NEWER_DATE_ONLY, the start of that day is used instead. Example: relativeTime
			// at 15:00 and newerTime of 86400000 ms give a cut-off of 15:00 yesterday, or midnight
			// at the start of yesterday with the flag. OLDER mirrors this, using relativeTimeEnd
			// with its flag.
			long time = entry.getModifiedDate();
	      if ((usage & USE_MAX_TIME) > 0 && time > maxTime) {
	      } else if ((usage & USE_MIN_TIME) > 0 && time < minTime) {
         } else if ((usage & USE_NEWER_TIME) > 0 && time < ((flags & FLAG_NEWER_DATE_ONLY) > 0 ? (relativeTimeStart - newerTime) : (relativeTime - newerTime))) {
         } else if ((usage & USE_OLDER_TIME) > 0 && time > ((flags & FLAG_OLDER_DATE_ONLY) > 0 ? (relativeTimeEnd - olderTime) : (relativeTime - olderTime))) {
	   	} else {
			   accept = true;
			}
		}
		return accept;
	}
	
	/**
	 *  Returns whether or not the specified file matches the criteria
	 *  specified by this ItemFilter object.
	 *  
	 *  @param file  The file to check.
	 *
	 *  @return True if the file matches the filter criteria.
	 */
	public boolean accept(File file) {
		boolean accept = false;
		// Size and date are read from the file only when a size or time bit is set.
		if ((usage & USE_INCLUDE) > 0 && (!include.isMatch(file, (flags & FLAG_MATCH_PATH) > 0 ? 1 : 0))) {
		} else if ((usage & USE_EXCLUDE) > 0 && (exclude.isMatch(file, (flags & FLAG_MATCH_PATH) > 0 ? 1 : 0))) {
		} else {
         // minimize the number of calls to file length and last modified
         if ((usage & (USE_MAX_SIZE | USE_MIN_SIZE)) > 0) {
            long size = file.length();
            if (((usage & USE_MAX_SIZE) > 0 && size > maxSize) || ((usage & USE_MIN_SIZE) > 0 && size < minSize)) {
               return accept;
            }
         }
         if ((usage & (USE_MAX_TIME | USE_MIN_TIME | USE_NEWER_TIME | USE_OLDER_TIME)) > 0) {
            // lastModified returns 0 for a missing file, so a set minimum time rejects it.
            long time = file.lastModified();
            if (((usage & USE_MAX_TIME) > 0 && time > maxTime) || ((usage & USE_MIN_TIME) > 0 && time < minTime)) {
            } else if ((usage & USE_NEWER_TIME) > 0 && time < ((flags & FLAG_NEWER_DATE_ONLY) > 0 ? (relativeTimeStart - newerTime) : (relativeTime - newerTime))) {
            } else if ((usage & USE_OLDER_TIME) > 0 && time > ((flags & FLAG_OLDER_DATE_ONLY) > 0 ? (relativeTimeEnd - olderTime) : (relativeTime - olderTime))) {
            } else {
               accept = true;
            }
         } else {
            accept = true;
         } 
		}
		return accept;
	}
	
	/**
	 *  Adds a pattern to the list of exclude patterns.
	 *  
	 *  @param pattern  The pattern to add.
	 */
	public void addExcludePattern(String pattern) {
		exclude.addPattern(pattern);
		// Adding a pattern enables this test, and clearing the patterns disables it again.
		usage |= USE_EXCLUDE;
	}
	
	/**
	 *  Adds a pattern to the list of include patterns.
	 *  
	 *  @param pattern  The pattern to add.
	 */
	public void addIncludePattern(String pattern) {
		include.addPattern(pattern);
		usage |= USE_INCLUDE;
	}
	
	/** Clears the list of exclude patterns. */
	public void clearExcludePattern() {
	   exclude.reset();
	   usage &= ~USE_EXCLUDE;
	}

   /** Clears the list of include patterns. */
	public void clearIncludePattern() {
	   include.reset();
	   usage &= ~USE_INCLUDE;
	}
	
	public void copy(ItemFilter filter) {
		// The usage bits are copied as they are, and the pattern lists are emptied before copying
		// so earlier patterns do not linger.
		usage = filter.usage;
		flags = filter.flags;
		include.reset();
		include.copy(filter.include);
		exclude.reset();
		exclude.copy(filter.exclude);
		maxSize = filter.maxSize;
		minSize = filter.minSize;
		maxTime = filter.maxTime;
		minTime = filter.minTime;
      newerTime = filter.newerTime;
      olderTime = filter.olderTime;
      // the newer and older spans are measured from the same time and day
      setRelativeTime(filter.relativeTime);
		excludeAttributes = filter.excludeAttributes;
	}

	/**
	 *  Returns the exclude attributes used by this ItemFilter object.
	 *  Use the USE_EXCLUDE_ATTRIBUTES option in getUsageMask() to determine whether
	 *  or not this method is valid.
	 *  
	 *  @return The file and directory attributes to exclude.
	 *
	 *  @see #getUsageMask()
	 *  @see #USE_EXCLUDE_ATTRIBUTES
	 */
	public int getExcludeAttributes() {
		return excludeAttributes;
	}

	/**
	 *  Returns an exclude pattern used by this ItemFilter
	 *  object.  Use the USE_EXCLUDE option in getUsageMask() to determine
	 *  whether or not this method is valid.
	 *  
	 *  @param index
	 *  @return The exclude pattern at the given index.
	 *  
	 *  @see #getUsageMask()
	 *  @see #USE_EXCLUDE
	 */
	public String getExcludePattern(int index) {
		return exclude.getPattern(index);
	}

	/**
	 *  Returns the number of exclude patterns used by this
	 *  ItemFilter object.  Use the USE_EXCLUDE option in getUsageMask() to 
	 *  determine whether or not this method is valid.
	 *  
	 *  @return The number of exclude patterns used by this
	 *    ItemFilter object.
	 *  
	 *  @see #getUsageMask()
	 *  @see #USE_EXCLUDE
	 */
	public int getExcludePatternCount() {
		return exclude.getPatternCount();
	}
	
	/**
	 *  Returns the flags used by this ItemFilter object.
	 *  
	 *  @return The flags used by this ItemFilter object.
	 */
	public int getFlags() {
		return flags;
	}
		
	/**
	 *  Returns an include pattern used by this ItemFilter
	 *  object.  Use the USE_INCLUDE option in getUsageMask() to determine
	 *  whether or not this method is valid.
	 *  
	 *  @param index
	 *  @return The include pattern at the given index.
	 *  
	 *  @see #getUsageMask()
	 *  @see #USE_INCLUDE
	 */
	public String getIncludePattern(int index) {
		return include.getPattern(index);
	}

	/**
	 *  Returns the number of include patterns used by this
	 *  ItemFilter object.  Use the USE_INCLUDE option in getUsageMask() to 
	 *  determine whether or not this method is valid.
	 *  
	 *  @return The number of include patterns used by this
	 *    ItemFilter object.
	 *  
	 *  @see #getUsageMask()
	 *  @see #USE_INCLUDE
	 */
	public int getIncludePatternCount() {
		return include.getPatternCount();
	}
	
	/**
	 *  Returns the maximum file size used by this ItemFilter object.
	 *  Use the USE_MAX_SIZE option in getUsageMask() to determine whether
	 *  or not this method is valid.
	 *  
	 *  @return The maximum file size used by this ItemFilter object.
	 *  
	 *  @see #getUsageMask()
	 *  @see #USE_MAX_SIZE
	 */
	public long getMaxSize() {
		return maxSize;
	}
	
	/**
	 *  Returns the maximum modification time used by this ItemFilter
	 *  object.  Use the USE_MAX_TIME option in getUsageMask() to determine
	 *  whether or not this method is valid.
	 *  
	 *  @return The maximum modification time used by this ItemFilter object.
	 *
	 *  @see #getUsageMask()
	 *  @see #USE_MAX_TIME
	 */
	public long getMaxTime() {
		return maxTime;
	}
	
	/**
	 *  Returns the minimum file size used by this ItemFilter object.
	 *  Use the USE_MIN_SIZE option in getUsageMask() to determine whether
	 *  or not this method is valid.
	 *  
	 *  @return The minimum file size used by this ItemFilter object.
	 *  
	 *  @see #getUsageMask()
	 *  @see #USE_MIN_SIZE
	 */
	public long getMinSize() {
		return minSize;
	}
	
	/**
	 *  Returns the minimum modification time used by this ItemFilter
	 *  object.  Use the USE_MIN_TIME option in getUsageMask() to determine
	 *  whether or not this method is valid.
	 *  
	 *  @return The minimum modification time used by this ItemFilter object.
	 *
	 *  @see #getUsageMask()
	 *  @see #USE_MIN_TIME
	 */
	public long getMinTime() {
		return minTime;
	}
	
	/**
    *  Returns the newer time span used by this ItemFilter
    *  object.  Use the USE_NEWER_TIME option in getUsageMask() to determine
    *  whether or not this method is valid.
    *  
    *  @return The newer time span used by this ItemFilter object.
    *
    *  @see #getUsageMask()
    *  @see #USE_NEWER_TIME
    */
	public long getNewerTime() {
		return newerTime;
	}
	
   /**
    *  Returns the older time span used by this ItemFilter
    *  object.  Use the USE_OLDER_TIME option in getUsageMask() to determine
    *  whether or not this method is valid.
    *  
    *  @return The older time span used by this ItemFilter object.
    *
    *  @see #getUsageMask()
    *  @see #USE_OLDER_TIME
    */
   public long getOlderTime() {
      return olderTime;
   }
   
   /**
    *  Returns the time from which newer and older times are measured.
    *  By default set to the time when this object was created.
    *  
    *  @return The time from which the ItemFilter object calculates the start 
    *     and end of day for newer and older tests.
    *
    *  @see #getNewerTime()
    *  @see #getOlderTime()
    */
   public long getRelativeTime() {
      return relativeTime;
   }

	/**
	 *  Returns the bit mask specifying which features of the ItemFilter
	 *  object are enabled.
	 *  
	 *  @return The bit mask specifying which features of the ItemFilter
	 *    object are enabled.
	 */
	public int getUsageMask() {
		return usage;
	}

	/** Clears all criteria used by this ItemFilter object. */
	public void reset() {
		usage = USE_NONE;
		flags = 0;
		include.reset();
		exclude.reset();
		minSize = 0;
		maxSize = -1;
		minTime = 0;
		maxTime = 0;
		newerTime = 0;
		olderTime = 0;
		// This re-reads the clock, so the reference time becomes the moment of the reset.
		setRelativeTime(0);
		excludeAttributes = 0;
	}
	
	/**
	 *  Sets the file and directory attributes to exclude when looking for
	 *  matches in this ItemFilter object.  Set flags to zero to disable
	 *  this feature.
	 *  
	 *  @param flags The exclude flags.
	 */
	public void setExcludeAttributes(int flags) {
		excludeAttributes = flags;
		// An overlap in any bit rejects an entry. For example, 0x06 rejects an entry with
		// attributes 0x02.
		if (flags == 0) usage &= ~USE_EXCLUDE_ATTRIBUTES;
		else usage |= USE_EXCLUDE_ATTRIBUTES;
	}
	
	/**
	 *  Sets or clears the specified flags.  The set bits will be turned
	 *  on and the cleared bits will be turned off.  After this call, the
	 *  current flags value is returned.
	 *  
	 *  @param set The flags bits to turn on.
	 *  @param clear The flags bits to turn off.
	 *
	 *  @return The current flags value.
	 */
	public int setFlags(int set, int clear) {
		// clear runs first, so a bit named in both set and clear ends up set. Example: flags 0x6,
		// set 0x2 and clear 0x6 give 0x2.
		flags &= ~clear;
		flags |= set;
		return flags;
	}

	/**
	 *  Sets the flags used by this ItemFilter object.
	 *  
	 *  @param flags The flags.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 *  Sets the maximum file size used by this ItemFilter object.
	 *  Set maxSize to zero (or less) to disable this feature.
	 *  
	 *  @param maxSize The maximum file size.
	 */
	public void setMaxSize(long maxSize) {
		// Zero or a negative size turns the limit off and restores the -1 value.
		if (maxSize <= 0) {
			usage &= ~USE_MAX_SIZE;
			this.maxSize = -1;
		} else {
			usage |= USE_MAX_SIZE;
			this.maxSize = maxSize;
		}
	}
	
	/**
	 *  Sets the maximum modification time used by this ItemFilter
	 *  object.  Set maxTime to zero to disable this feature.
	 *  
	 *  @param maxTime The maximum modification time.
	 */
	public void setMaxTime(long maxTime) {
		// The value is stored even when 0 disables the test.
		this.maxTime = maxTime;
		if (maxTime == 0) usage &= ~USE_MAX_TIME;
		else usage |= USE_MAX_TIME;
	}
	
	/**
	 *  Sets the minimum file size used by this ItemFilter object.
	 *  Set minSize to zero (or less) to disable this feature.
	 *  
	 *  @param minSize The minimum file size.
	 */
	public void setMinSize(long minSize) {
		if (minSize <= 0) {
			usage &= ~USE_MIN_SIZE;
			this.minSize = 0;
		} else {
			usage |= USE_MIN_SIZE;
			this.minSize = minSize;
		}
	}
	
	/**
	 *  Sets the minimum modification time used by this ItemFilter
	 *  object.  Set minTime to zero to disable this feature.
	 *  
	 *  @param minTime The minimum modification time.
	 */
	public void setMinTime(long minTime) {
		this.minTime = minTime;
		if (minTime == 0) usage &= ~USE_MIN_TIME;
		else usage |= USE_MIN_TIME;
	}
	
	/**
    *  Sets the newer time span used by this ItemFilter
    *  object.  Set newerTime to zero to disable this feature.
    *  
    *  @param newerTime The newer time span.
    */
	public void setNewerTime(long newerTime) {
		// newerTime is a span subtracted from the reference time, not an absolute date.
		this.newerTime = newerTime;
		if (newerTime == 0) usage &= ~USE_NEWER_TIME;
		else usage |= USE_NEWER_TIME;
	}
	
   /**
    *  Sets the older time span used by this ItemFilter
    *  object.  Set olderTime to zero to disable this feature.
    *  
    *  @param olderTime The older time span.
    */
   public void setOlderTime(long olderTime) {
      // olderTime is likewise a span subtracted from the reference time or from the end of its
      // day.
      this.olderTime = olderTime;
      if (olderTime == 0) usage &= ~USE_OLDER_TIME;
      else usage |= USE_OLDER_TIME;
   }

   /**
    * Sets the time from which newer and older times are measured, along with
    * the start and end of that day, which are used instead when
    * FLAG_NEWER_DATE_ONLY or FLAG_OLDER_DATE_ONLY is set. Set this value to
    * zero to use the current time.
    * 
    * @param relativeTime
    */
   public void setRelativeTime(long relativeTime) {
      // Zero means now. Calendar.getInstance() makes the day bounds follow the default time zone.
      if (relativeTime == 0) relativeTime = System.currentTimeMillis();
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(relativeTime);
      this.relativeTime = relativeTime;
      // first millisecond in day specified by relativeTime
      cal.set(Calendar.HOUR_OF_DAY, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      this.relativeTimeStart = cal.getTimeInMillis();
      // last millisecond in day specified by relativeTime
      cal.set(Calendar.HOUR_OF_DAY, 23);
      cal.set(Calendar.MINUTE, 59);
      cal.set(Calendar.SECOND, 59);
      cal.set(Calendar.MILLISECOND, 999);
      this.relativeTimeEnd = cal.getTimeInMillis();
   }

	/**
	 *  Installs all of the specified usage bits and returns the final
	 *  bitmask.
	 *  
	 *  @param mask The usage bits to set.
	 *
	 *  @return The new usage mask.
	 *
	 *  @see #getUsageMask()        
	 */
	public int setUsageMask(int mask) {
		// Replaces the whole mask without touching the stored values, so set the values first. For
		// example, USE_MAX_SIZE with the default maxSize of -1 rejects every item.
		usage = mask;
		return usage;
	}
	
   /**
    *  Turns on the specified usage bits and turns off the specified
    *  bits.  Returns the new usage mask after turning the bits on
    *  and off.
    *  
    *  @param set The usage bits to turn on.
    *  @param clear The usage bits to turn off.
    *
    *  @return The new usage mask.
    *
    *  @see #getUsageMask()        
    */
	public int setUsageMask(int set, int clear) {
		// Uses the same clear-then-set order as setFlags.
		usage &= ~clear;
		usage |= set;
		return usage;
	}
}
