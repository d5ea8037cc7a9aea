package com.ralrizo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

/**
 * This is used for persisting certain settings like the temporary directory and
 * the limits on recent archives.
 */
public abstract class PersistentSettings
{
	private static final  String SETTINGS_PREFS_FILE = "settings";

	// Keys for certain settings
	private static final String MAX_RECENT_ARCHIVES_COUNT_KEY = "maxRecentArchivesCnt";
	private static final String MAX_RECENT_ARCHIVES_COUNT_ENABLED_KEY = "maxRecentArchivesCntEnabled";
	private static final String OLDEST_RECENT_ARCHIVE_DAYS_KEY = "oldestRecentArchiveDays";
	private static final String OLDEST_RECENT_ARCHIVE_DAYS_ENABLED_KEY = "oldestRecentArchiveDaysEnabled";
	private static final String PRIVATE_KEYSTORE_PASS = "notapassphrase";
	public static final String PRIVATE_KEYSTORE_PASS_KEY = "privateKeystorePass";
	private static final String TMP_DIR_KEY = "tmpDir";

	// Default values
	private static final String DEFAULT_TMP_DIR = "pkTemp";
	/**
	 * These defaults apply whenever a key is absent from the preferences file.
	 */
	public static final int MAX_RECENT_ARCHIVES_COUNT_DEFAULT = 20;
	public static final boolean MAX_RECENT_ARCHIVES_COUNT_ENABLED_DEFAULT = false;
	public static final boolean OLDEST_RECENT_ARCHIVE_DAYS_ENABLED_DEFAULT = false;
	public static final int OLDEST_RECENT_ARCHIVE_DAYS_DEFAULT = 30;

    /**
     * Retrieves a {@link SharedPreferences} object for accessing preferences that are private
     * to this application.
     *
     * @return
     */
    private static SharedPreferences getPrefs(Context ctx)
    {
        return ctx.getSharedPreferences(SETTINGS_PREFS_FILE, Context.MODE_PRIVATE);
    }
    
    public static synchronized void clear(Context ctx)
    {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
        ctx.deleteFile(SETTINGS_PREFS_FILE);
    }
        
    /**
     * Retrieves the password used to encrypt the private key store.  A random passphrase
     * is stored and used for this if no value currently exists in the SharedPreferences file.
     * @return
     */
    public static String getPrivateKeystorePass(Context ctx)
    {
        SharedPreferences settings = getPrefs(ctx);
        String pass = settings.getString(PRIVATE_KEYSTORE_PASS_KEY, null);

        // The first call stores a random passphrase of this install, and later calls return the
        // stored value.
        // PrivateKeyMgr loads and saves with this value, so it must not change while a keystore
        // file exists.
        if (pass == null)
        {
            pass = new BigInteger(130, new SecureRandom()).toString(32);
            SharedPreferences.Editor editor = getPrefs(ctx).edit();
            editor.putString(PRIVATE_KEYSTORE_PASS_KEY, pass);
            editor.commit();
        }
        return pass;
    }
    
    public static String generateRandomString(int len)
    {
        String s = "";
        Random rng = new Random(System.currentTimeMillis()); //Seed RNG with current time
        for (int i = 0; i < len; i++)
        {
        	//We want values between 1 and 127 since 0 is the NUL char
        	int rand = rng.nextInt(127) + 1;
        	s += (char)rand;
        }
        return s;
    }
    
    /**
     * Returns the stored temporary directory, or stores and returns the default one if none is set.
     * 
     * @return
     */
    public static File getTempDir(Context ctx)
    {
    	File tmpDir = null;
    	SharedPreferences settings = getPrefs(ctx);
        String pathStr = settings.getString(TMP_DIR_KEY, null);
        // An empty stored path counts as unset. The default is then stored, so later calls return
        // the same path.
        if (pathStr != null && pathStr.length() > 0)
        {
        	tmpDir = new File(pathStr);
        }
        else
        {
        	//Use the default temp dir on the external storage device
        	tmpDir = getDefaultTempDir();
        	setTempDir(ctx, tmpDir);
        }
        return tmpDir;
    }
    
    /**
     * Sets the temporary directory.
     * @param dir
     */
    public static void setTempDir(Context ctx, File dir)
    {
    	//Preserve the new value in the settings file.
        SharedPreferences.Editor editor = getPrefs(ctx).edit();
        // The path is stored as given, relative or absolute, and read back as is by getTempDir.
        editor.putString(TMP_DIR_KEY, dir.getPath());
        editor.commit();
    }

    /**
     * Returns a boolean to indicate if the maximum recent archive count limit is enabled.
     * 
     * @return boolean indicating whether or not the limit is enabled.
     */
    public static boolean getMaxRecentArchiveCountEnabled(Context ctx)
    {
        SharedPreferences settings = getPrefs(ctx);
        // The limit is disabled unless it has been explicitly enabled.
        return settings.getBoolean(MAX_RECENT_ARCHIVES_COUNT_ENABLED_KEY, MAX_RECENT_ARCHIVES_COUNT_ENABLED_DEFAULT);
    }
    public static void setMaxRecentArchivesCountEnabled(Context ctx, boolean enabled)
    {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(MAX_RECENT_ARCHIVES_COUNT_ENABLED_KEY, enabled);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /**
     * Returns the maximum number of recent archives to be stored.
     * 
     * @return
     */
    public static int getMaxRecentArchiveCount(Context ctx)
    {
        SharedPreferences settings = getPrefs(ctx);
        return settings.getInt(MAX_RECENT_ARCHIVES_COUNT_KEY, MAX_RECENT_ARCHIVES_COUNT_DEFAULT);
    }
    public static void setMaxRecentArchivesCount(Context ctx, int max)
    {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(MAX_RECENT_ARCHIVES_COUNT_KEY, max);
        editor.commit();
    }

    /**
     * Returns a boolean to indicate if the maximum age for a recent archive is enabled.
     * 
     * @return boolean indicating whether or not the limit is enabled.
     */
    public static boolean getOldestRecentArchiveDaysEnabled(Context ctx)
    {
        SharedPreferences settings = getPrefs(ctx);
        // The age limit is disabled by default, like the count limit.
        return settings.getBoolean(OLDEST_RECENT_ARCHIVE_DAYS_ENABLED_KEY, OLDEST_RECENT_ARCHIVE_DAYS_ENABLED_DEFAULT);
    }
    public static void setOldestRecentArchiveDaysEnabled(Context ctx, boolean enabled)
    {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(OLDEST_RECENT_ARCHIVE_DAYS_ENABLED_KEY, enabled);
        editor.commit();
    }

    /**
     * Returns the maximum age, in days, of a recent archive record.
     * 
     * @return
     */
    public static int getOldestRecentArchiveDays(Context ctx)
    {
        SharedPreferences settings = getPrefs(ctx);
        return settings.getInt(OLDEST_RECENT_ARCHIVE_DAYS_KEY, OLDEST_RECENT_ARCHIVE_DAYS_DEFAULT);
    }
    public static void setOldestRecentArchiveDays(Context ctx, int days)
    {
        SharedPreferences settings = getPrefs(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(OLDEST_RECENT_ARCHIVE_DAYS_KEY, days);
        editor.commit();
    }

    public static File getDefaultTempDir()
    {
        // The default is "pkTemp" under the external storage root, with missing directories
        // created on request.
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + DEFAULT_TMP_DIR);
        if (!f.exists())
        {
            f.mkdirs();
        }
        
        return f;
    }

}
