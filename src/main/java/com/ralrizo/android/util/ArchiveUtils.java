package com.ralrizo.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrizo.android.ArchiveExplorerActivity;
import com.ralrizo.android.ArchiveInfoActivity;
import com.ralrizo.android.CleanupService;
import com.ralrizo.android.ExtractionFinishedListener;
import com.ralrizo.android.FileDeleteResultListener;
import com.ralrizo.android.FileInfoActivity;
import com.ralrizo.android.PersistentSettings;
import com.ralrizo.android.PrivateKeyMgr;
import com.ralrizo.android.R;
import com.ralrizo.android.RecentArchivesMgr;
import com.ralrizo.android.ZipFileOpenedListener;
import com.ralrizo.android.exception.ArchiveOpenException;
import com.ralrizo.android.exception.CleanupException;
import com.ralrizo.android.exception.ExtractDirCreationException;
import com.ralrizo.android.exception.PKSessionInitException;
import com.ralrizo.android.exception.TrustStoreNotFoundException;
import com.ralrizo.android.exception.TrustStoreOpenFailedException;
import com.ralrizo.archive.Archive;
import com.ralrizo.archive.ArchiveEntry;
import com.ralrizo.archive.ArchiveException;
import com.ralrizo.archive.ArchiveFile;
import com.ralrizo.archive.KeyStorePasswordListener;
import com.ralrizo.archive.PKSession;
import com.ralrizo.archive.PasswordListener;
import com.ralrizo.archive.ProgressListener;
import com.ralrizo.archive.zip.ZipFile;
import com.ralrizo.archive.zip.ZipSignature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Utilities for handling archive operations.
 */
public abstract class ArchiveUtils {
	/** Zip file extensions supported by this utility's functions. */
	public static final String[] ZIP_FILE_EXTENSIONS = { "zip", "zipx", "jar", "exe" };

    /** Number of attempts made before the max number of extraction temp dir creation attempts is reached. */
    public static final int CREATE_EXTRACT_DIR_MAX_ATTEMPTS = 100;

    /** Tag for logging and error reporting. */
    private static final String TAG = "ArchiveUtils";

    /** File extension separator. */
    private static final String DOT = ".";

	/** Initial size limit of ZipFile cache. */
	private static final int INITIAL_ZIP_CACHE_HISTORY = 4;

	/** Maximum size limit of ZipFile cache. */
	private static final int MAX_ZIP_CACHE_HISTORY = 10;

    /** Extracted temporary dir name prefix. */
    private static final String EXTRACT_DIR_PREFIX = "pk";

    /** For indicating the correct file type message display for display messages regarding certificates. */
    private static final int FILETYPE_ARCH = 1;

    /** For indicating the correct file type message display for display messages regarding certificates. */
    private static final int FILETYPE_ARCH_ITEM = 2;

    /** PKSession synchronization object. */
	private static final Object archiveOpsSynch = new Object();

	/** Opened ZipFile instance cache. */
	private static HashMap<File, ZipFile> zipCache = new HashMap<File, ZipFile>(INITIAL_ZIP_CACHE_HISTORY);

	/** ZipFile cache to cache insertion order mapping.  Look ups still done on zipCache. */
	private static ArrayList<File> zipCacheOrder = new ArrayList<File>(INITIAL_ZIP_CACHE_HISTORY);

    /** Key to current progress count. */
    private static final String FIELD_PROGRESS_COUNT = "progCnt";

    /** Key to current progress message. */
    private static final String FIELD_PROGRESS_MSG = "progMsg";

	/** Key to current warning message. */
	private static final String FIELD_WARNING_MSG = "warningMsg";

	/** Key to warning title message. */
	private static final String FIELD_WARNING_TITLE = "warningTitle";

    /** Key to the overwrite check message. */
    private static final String FIELD_OVERWRITE_FILE = "overwriteMsg";

    /** Key to the currently extracting item. */
    private static final String FIELD_ARCHIVE_ITEM = "archiveItem";

    /** Key to the path of the extracted item. */
    private static final String FIELD_EXTRACTED_ITEM_PATH = "extractPath";

    /** Key to the certificate file name. */
    private static final String FIELD_CERT_FILENAME = "certFilename";

    /** Key to the certificate. */
    private static final String FIELD_CERT_OBJ = "certObj";

    /** Key to the message id. */
    private static final String FIELD_MSG_ID = "msgId";

    /** Key to the total number of files to be extracted. */
    private static final String FIELD_PROGRESS_NUMFILES = "progNumFiles";

	/** Key to the contextual file type (i.e. individual archive entry or archive itself). */
	private static final String FIELD_FILETYPE = "fileType";

	/** Key to the signature file name. */
	private static final String FIELD_SIG_FILENAME = "sigFilename";

    /** Message id for updating the progress dialog. */
    private static final int MSG_ID_PROGRESS_DLG_UPDATE = 101;

    /** Message id for displaying a warning. */
    private static final int MSG_ID_DISPLAY_WARNING = 102;

    /** Message id for prompting for a password. */
    private static final int MSG_ID_PASSWORD_PROMPT = 103;

    /** Message id for bad certificate. */
    private static final int MSG_ID_INVALID_CERT = 104;

    /** Message id for confirming file overwrite. */
    private static final int MSG_ID_OVERWRITE_CONFIRM = 105;

    /** Message id for invalid signature. */
    private static final int MSG_ID_BAD_SIG = 106;

    /** Message id for initializing the progress dialog. */
    private static final int MSG_ID_PROGRESS_DLG_INIT = 107;

    /** Message id for CRC mismatch found. */
    private static final int MSG_ID_BAD_CHECKSUM = 108;

	/** Handler instance that handles all of the main thread tasks that must
     * not be done on worker threads launched by this class's functions (such as 
     * displaying dialogs). */
    private static final DialogHandler dlgHandler = new DialogHandler();

	// PKSession object that can be shared between all file operations,
	// but only made available to one thread at a time.
	private static PKSession session;

	private static boolean doOverwrite = false;

	private static final MyPasswordListener passwordListener = new MyPasswordListener(dlgHandler);

	private static final MyProgressListener progressListener = new MyProgressListener(dlgHandler);

	/** Flag indicating a file was deleted internally.  Reset before each op - false: do-not-care, true: do-care */
	private static boolean wasLastItemDeleted = false;

    /**
     * Cache version of openZip(Activity, File).  Method that looks up an open (if any)
     * ZipFile instance for the requested file.
     * @param archive
     * @return A ZipFile open instance of archive, null if nothing exists in the cache.
     */
    private static ZipFile getCachedZipFile(File archive) {
        ZipFile openZip = zipCache.get(archive);

    	if(openZip != null) {
    		Log.i("ArchiveUtils", "Retrieved cached instance of ZipFile: " + openZip + ":" + archive.getPath() + " isOpen: " + openZip.isOpen());
    	} else {
            Log.i("ArchiveUtils", "No cached ZipFile instance found for: " + archive.getPath());
        }

        return openZip;
    }

    /**
     * Cache wrapper for opening instances of ZipFile for later retrieval by openZip(Activity, File).
     * @param archive The ZipFile to cache.
     */
    private static void cacheZipFile(ZipFile archive) {
        //Limit the cache size...
        if(zipCache.size() >= MAX_ZIP_CACHE_HISTORY) {
            //Keys get removed from both collections in unison so they're garunteed to be
            //equal and we only need to check one of them for the limit.  Only one File
            //will be expired at a time.
            File toBeRemoved = zipCacheOrder.remove(0);
            ZipFile removedZip = zipCache.remove(toBeRemoved);
            Log.i("ArchiveUtils", "Removing Cached ZipFile: " + removedZip + ":" + toBeRemoved.getName());
        }
        //Add to caches for quick retrieval in openZip(Activity, File)
        File f = archive.getFile();
        zipCacheOrder.add(f);
        zipCache.put(f, archive);
    	Log.d("ArchiveUtils", "Cached ZipFile: " + archive + ":" + f.getPath());
    	Log.d("ArchiveUtils", "Cache size: " + zipCache.size() + "/" + MAX_ZIP_CACHE_HISTORY);
    }

    /**
     * Wrapper for getting all entries out of an archive as an array.
     * @param archive
     * @return An array of all of the entries in the given archive.
     */
    public static ArchiveEntry[] getAllEntries(ArchiveFile archive) {
        long numEntries = archive.size();
        ArchiveEntry[] entries = new ArchiveEntry[(int)numEntries];  //CAST: Can't handle more than int can allocate.
        Enumeration<? extends ArchiveEntry> it = archive.entries();
        for(int i = 0; it.hasMoreElements(); i++){
            entries[i] = it.nextElement();
        }
        return entries;
    }

    /**
     * Attempts to close the given archive.
     * @param archive The archive to close.
     * @throws IOException
     */
    public static void closeArchive(ArchiveFile archive) throws IOException {
    	synchronized(archiveOpsSynch) {
	    	if(archive != null && archive.isOpen()) {
		    	Log.i("ArchiveUtils", "Closing archive: " + archive.getFile());
		    	archive.close();
		    	Log.i("ArchiveUtils", "Archive closed successfully.");
	    	}
    	}
    }

    /**
     * Wrapper for opening the requested file (filePath) as a zip archive on a worker thread.
     * The result is delivered to the given listener.
     * 
     * @param act the context for displaying any sort of dialogs or messages.
     * @param archivePath The object representing the archive file.
     * @param isTemp True to indicate the archive file is a temporary file.
     * @param ignoreWarnings True to indicated to ignore any non-fatal warnings, false to prompt the
     *        user if any non-fatal warnings are encountered.
     * @param listener Completion behavior for opening the archive.
     */
	public synchronized static void openZip(final Activity act, final File archivePath, boolean isTemp, final boolean ignoreWarnings, final ZipFileOpenedListener listener) throws ArchiveOpenException {
		Log.d("ArchiveUtils", "Opening zip archive " + archivePath.getPath());

		//Set the activity for MyPasswordListener before worker thread is started.
        dlgHandler.setActivity(act);

		// If not a temp archive from an extraction operation, add to recent archives..
		if (!isTemp) {
			RecentArchivesMgr.addEntry(act, archivePath);
		}

		//Run the potentially time-consuming operations in a separate thread to keep the
		//operation from hanging the main UI thread.
        Thread th = new Thread() {
            public void run() {
                synchronized (archiveOpsSynch) {
                    try {
						ZipFile zipFile = getCachedZipFile(archivePath);

		    			if( zipFile == null ) {
		    				// if not found in the cache, create one.
		    				zipFile = new ZipFile(getPkSession(act));
		    				zipFile.setPasswordListener(passwordListener);
		    			}

						KeyStorePasswordListener ksListener = new KeyStorePasswordListener() {
							public char[] getKeyStorePassword(KeyStore ks, Certificate sub, int retry) throws ArchiveException {
								return PersistentSettings.getPrivateKeystorePass(act).toCharArray();
							}
						};

						try {
							KeyStore ks = PrivateKeyMgr.load(act);
							zipFile.setKeyStore(ks, ksListener);
						} catch (CertificateException e) {
							Log.w(TAG, "Failed load private keystore.  Reason: " + e.getMessage());
							DisplayUtils.displayWarning(act, act.getString(R.string.au_extract_failed_msg));
						} catch (NoSuchAlgorithmException e) {
							Log.w(TAG, "Failed load private keystore.  Reason: " + e.getMessage());
							DisplayUtils.displayWarning(act, act.getString(R.string.au_extract_failed_msg));
						} catch (KeyStoreException e) {
							Log.w(TAG, "Failed load private keystore.  Reason: " + e.getMessage());
							DisplayUtils.displayWarning(act, act.getString(R.string.au_extract_failed_msg));
						} catch (IOException e) {
							Log.w(TAG, "Failed load private keystore.  Reason: " + e.getMessage());
							DisplayUtils.displayWarning(act, act.getString(R.string.au_extract_failed_msg));
						}

						dlgHandler.isCancelRequested = false;

						zipFile.setProgressListener(progressListener);

						if( zipFile.isOpen() == false ) {
							boolean result = zipFile.open(archivePath);
							if( result ) {
								cacheZipFile(zipFile);
							}
							else {
								closeArchive(zipFile);
								zipFile = null;
							}
						}

						if( (zipFile != null) && (ignoreWarnings == false) ) {
							if( checkZipSig(act, zipFile) == false ) {
								closeArchive(zipFile);
								zipFile = null;
							}
						}
						listener.onZipFileOpened(zipFile, archivePath, 0);

                    } catch (PKSessionInitException e) {
                        Log.w(TAG, e);
                        DisplayUtils.displayWarning(act, act.getString(R.string.au_pk_session_init_failed_msg), true);
                    } catch (ArchiveException e) {
                        Log.w(TAG, e);
                        DisplayUtils.displayWarning(act, act.getString(R.string.au_open_archive_failed_msg), false, true);
						listener.onZipFileOpened(null, archivePath, e.getCode());
                    } catch (IOException e) {
                        Log.w(TAG, e);
                        DisplayUtils.displayWarning(act, act.getString(R.string.au_open_archive_failed_msg), false, true);
						listener.onZipFileOpened(null, archivePath, -1);
                    }
                }
            }
        };
        th.start();

    }

	/**
	 * Checks the archive's signature and asks the user whether to continue if it is not valid.
	 * @return True to go on with the archive, false otherwise.
	 */
	private static boolean	checkZipSig( Context act, ZipFile zipFile ) {
		ZipSignature[] 			zipSigs;
		MyProgressListener		pl;

		try {
			zipSigs = zipFile.getSignatures(null);
		} catch(ArchiveException e) {
			// signatures could not be read, so do not continue
			return false;
		}

		if( (zipSigs == null) || (zipSigs.length < 1) ) {
			return true;
		}

		if( zipSigs[0].getStatus() == ZipSignature.STATUS_VALID )
			return true;

		// otherwise bring up a warning and let the user decide
		pl = progressListener;
		synchronized (pl.progressSynch) {
            try {
				dlgHandler.sendMessage(DialogHandler.getBadSigMsg(zipFile.getFile().getPath(), FILETYPE_ARCH, zipSigs[0].getCertificate().getCertificate()));
				pl.progressSynch.wait();
                if(pl.action == MyProgressListener.CONTINUE) {
					return true;
                } else {
                    //In this case the user choose to not continue (i.e. Abort)
                    return false;
	            }
            } catch (InterruptedException e) {
                Log.w(TAG, e);
                DisplayUtils.displayWarning(dlgHandler.getActivity(), dlgHandler.getActivity().getString(R.string.global_internal_err_dlg_msg));
				return false;
            }

        }
	}

	/**
     * Opens the given archive in the archive explorer.
     * @param activity The activity from which this function is called.
     * @param file The archive file to open.
     * @param isTemp True to indicate the given archive file is temporary, i.e. extracted from
     *        an attached archive or elsewhere.
     */
	public static void openZipArchive(Activity activity, File file, boolean isTemp) {
        Intent i = getOpenZipArchiveIntent(activity, file, isTemp);
        if (i != null) {
            if (isTemp) {
                activity.startActivityForResult(i,
                        CleanupService.queueDir(file.getParentFile()));
            } else {
                activity.startActivity(i);
            }
        }
    }

	public static void openZipArchive(Fragment fragment, File file, boolean isTemp) {
		Intent i = getOpenZipArchiveIntent(fragment.getActivity(), file, isTemp);
		if (i != null) {
			if (isTemp) {
				fragment.startActivityForResult(i,
						CleanupService.queueDir(file.getParentFile()));
			} else {
				fragment.startActivity(i);
			}
		}
	}

	/**
     * Wrapper for getting an intent that opens the given archive (zip for now).
     * @param activity The activity from which this function is called.
     * @param file The archive file to open.
     * @param isTemp True to indicate the given archive file is temporary, i.e. extracted from
     *        an attached archive or elsewhere.
     */
	private static Intent getOpenZipArchiveIntent(Activity activity, File file, boolean isTemp) {
        Intent i = null;
        if (file.exists()) {
            i = new Intent(activity, ArchiveExplorerActivity.class);
            Uri filePath = Uri.fromFile(file);
            i.setData(filePath);
            i.putExtra("isTempArchive", isTemp);
        }
        return i;
    }

	/**
	 * Shows compression information about the given archive.
	 * @param ownerActivity The activity that will handle the results returned from the info request.
	 */
	public static void showArchiveInfo(Activity ownerActivity, File archive) {
        if (archive.exists()) {
            Intent callStartIntent = new Intent(ownerActivity, ArchiveInfoActivity.class);
            Uri filePath = Uri.fromFile(archive);
            callStartIntent.setData(filePath);
            ownerActivity.startActivityForResult(callStartIntent, Defs.ARC_ARCHIVE_INFO);
        }
	}

	/**
     * Wrapper for displaying the archive information activity.
     * @param activity The activity display this information.
     * @param archivePath The path to the archive.
     * @param entryName The entry name to display.
     */
	public static void showFileInfo(Activity activity, String archivePath, String entryName) {
        Intent intent = new Intent(activity, FileInfoActivity.class);
        intent.putExtra("archivePath", archivePath);
        intent.putExtra("entryName", entryName);
        activity.startActivity(intent);
    }

	/**
     * Utility function for displaying a list of supported zip actions upon a single archive.
     * @param fragment The Fragment instance from which this function is called and used
     * for the basis for the new dialog window.
     * @param archive The archive upon which various operations will be executed.
     * @param isRecentArchive True to indicate archive exists as a recently opened archive, false
     * if it exists as a non-recently opened or imported file.
     * @param listener Listener who knows hows to deal with results of the delete operation of this function.
     */
	public static void showArchiveOptionsDlg(final Fragment fragment, final File archive,
                final boolean isRecentArchive, FileDeleteResultListener listener) {

		final Activity act = fragment.getActivity();

        final String openStr = act.getString(R.string.global_open_archive_button_label);
        final String extractStr = act.getString(R.string.global_extract_archive_button_label);
        final String infoStr = act.getString(R.string.global_archive_info_button_label);
        final String delStr = act.getString(R.string.global_delete_archive_button_label);
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(act.getString(R.string.global_archive_context_dlg_title));
		final CharSequence[] items = { openStr, extractStr, infoStr, delStr };
		builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].toString().equals(openStr)) {
                    openZipArchive(act, archive, false);
                } else if (items[item].toString().equals(infoStr)) {
                    showArchiveInfo(act, archive);
                } else if (items[item].toString().equals(extractStr)) {
                    //Extract the archive or selected entries
	                DisplayUtils.displayExtractTo(fragment);
                } else if (items[item].toString().equals(delStr)) {
	                if (isRecentArchive) {
						try {
							//Delete the selected archive entry from the database.
							RecentArchivesMgr.removeEntry(act.getApplicationContext(), archive);
						} catch (IOException e) {
							DisplayUtils.displayWarning(act,
									act.getString(R.string.au_delete_archive_failed_msg));
						}
					} else {
		                // Delete the non-recently opened file, associate onDeleteFile
		                // to the executed file delete task.  This listener will receive
		                // results of deleting a single file only, directory deletion happens synchronously.
						DisplayUtils.displayDeleteFile(fragment, archive, listener);
	                }
                } else {
                    //Log the unexpected but go on with business as usual...
                    Log.w(TAG, "Unexpected selection: " + items[item]);
                    DisplayUtils.displayWarning(act,
                            act.getString(R.string.global_internal_err_dlg_msg));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
     * Wrapper for opening an extracted temporary archive entry, as a new zip file or in an external viewer.
     * @param fragment The Fragment from which this function is called.
     * @param extractedFile An extracted temporary archive entry.
     * @throws ActivityNotFoundException
     * @throws FileNotFoundException
     */
	public static void openTempFile(Fragment fragment, File extractedFile)
                throws ActivityNotFoundException, FileNotFoundException {
        if (!extractedFile.exists()) {
            throw new FileNotFoundException("File no longer exists.");
        }
        if (!existsWithinTempDir(extractedFile)) {
            throw new IllegalArgumentException(
                    "Attempt to open regular file as though it were extracted." +
                    "for temporary viewing.");
        }
        String ext = extractedFile.getName().substring(
                extractedFile.getName().lastIndexOf(DOT) + 1);
        ext = ext.toLowerCase();
        if (isZipExtension(ext)) {
            openZipArchive(fragment, extractedFile, true);
        } else {
            //Some other file extension...
            //Resolve the intent by file type extension
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String type = mime.getMimeTypeFromExtension(ext);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(extractedFile), type);
            Log.d(TAG, "Starting external activity...");
            fragment.startActivityForResult(intent,
					CleanupService.queueDir(extractedFile.getParentFile()));
        }
    }

    /**
     * Utility method for checking whether a file name has a zip extension.
     * @return True if the name ends in a supported zip extension.
     */
	private static boolean isZipArchive(String archFileName) {
		int pos = archFileName.lastIndexOf(DOT);
		//No extension found...
		if (pos == -1) {
			return false;
		}
		String ext = archFileName.substring(pos + 1);
		return (isZipExtension(ext));
	}

    /**
     * Check supported zip file extensions.
     * @param ext The extension to check.
     * @return True if valid, false otherwise.
     */
    private static boolean isZipExtension(String ext) {
        for (int i = 0; i < ArchiveUtils.ZIP_FILE_EXTENSIONS.length; i++) {
            if (ext.equalsIgnoreCase(ArchiveUtils.ZIP_FILE_EXTENSIONS[i])) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Utility method for checking for archive files, returns true if the file name suffix
	 * matches a supported zip extension, false otherwise.
	 * @param archiveFile The file to check.
	 * @return
	 */
	public static boolean isZipArchive(File archiveFile) {
		if (archiveFile != null) {
			return isZipArchive(archiveFile.getName());
		}
		return false;
	}

    /**
     * Utility method for checking for archive references, returns true if the entry name suffix
     * matches a supported zip extension, false otherwise.
     * @param entry The entry to check.
     * @return
     */
	public static boolean isZipArchive(ArchiveEntry entry) {
		if (entry != null) {
			String entryName = entry.getName();
			return (isZipArchive(entryName));
		}
		return false;
	}

	/**
	 * Simple case test - Checks that the given file exists and that its parent directory is named
	 * like an app extraction temp directory.  The secondary check restricts the user from
	 * choosing a file that exists elsewhere and trying to open it in some program designed to deal
	 * with an extracted file from a compressed archive.
	 * @param file The file to check.
	 * @return True if the file exists within the temporary directory hierarchy of the application.
	 */
	 public static boolean existsWithinTempDir(File file) {
        return (file.exists() && file.getParentFile().getName().startsWith(
                EXTRACT_DIR_PREFIX));
    }

    /**
     * Generates a uniquely named extraction directory.
     * @return A new extraction cache location.
     */
    public static synchronized File generateUniqueExtractDir(Context context)
                throws ExtractDirCreationException {
        //MAKE 1st attempt at creating a unique cache dir name
        File f = PersistentSettings.getTempDir(context);
        String tmpDirStr = f.getPath() + "/" + EXTRACT_DIR_PREFIX +
                System.currentTimeMillis();
        f = new File(tmpDirStr);
        int i = 0;
        //if we fail to create a unique cache dir, attempt again using the incrementing counter in the name...
        for (; i < CREATE_EXTRACT_DIR_MAX_ATTEMPTS && f.exists(); i++) {
            tmpDirStr += i;
            f = new File(tmpDirStr);
        }
        if (i == CREATE_EXTRACT_DIR_MAX_ATTEMPTS) {
            throw new ExtractDirCreationException("Max attempts reached while " +
                    "attempting to generate a uniquely named extraction temp dir.");
        }
        if (!f.mkdirs()) {
            throw new ExtractDirCreationException("Failed to create extraction temp dir in filesystem.");
        }
        return f;
    }

    /**
     * Returns the global PKSession this class uses for zip operations
     */
    public static PKSession getPkSession(Activity act)
				throws PKSessionInitException {
    	if (session != null) {
        	return session;
		} else {
			try {
				session = new PKSession("YOUR_PKSESSION_LICENSE_KEY");
				session.setSecurityProvider(true, null);
			} catch (ArchiveException e) {
				session = null;
				throw new PKSessionInitException("Failed to instantiate new PKSession.",
						102);
			}

			try {
				KeyStore ks = CertificateUtils.getTrustStore();
				// Set the public keystore (trust store)
				session.setTrustedKeyStore(ks);
			} catch (KeyStoreException e) {
				DisplayUtils.displayWarning(act, act.getString(R.string.au_load_trust_store_failed_msg));
			} catch (IOException e) {
				DisplayUtils.displayWarning(act, act.getString(R.string.au_load_trust_store_failed_msg));
			} catch (NoSuchAlgorithmException e) {
				DisplayUtils.displayWarning(act, act.getString(R.string.au_load_trust_store_failed_msg));
			} catch (CertificateException e) {
				DisplayUtils.displayWarning(act, act.getString(R.string.au_load_trust_store_failed_msg));
			} catch (TrustStoreNotFoundException e) {
				DisplayUtils.displayWarning(act, act.getString(R.string.global_no_trust_store));
			} catch (TrustStoreOpenFailedException e) {
				Log.w(TAG, e);
				DisplayUtils.displayWarning(act, act.getString(R.string.global_internal_report_this_err_dlg_msg));
			}

			Log.i(TAG, "SUCCESSFULLY INITIALIZED PKSESSION");

			return session;
		}
	}

    /**
     * Extract & opens the supplied archive entry, e.g. A zipped image from an archive.
     * @param fragment The fragment used for context.
     * @param archive The archive containing the entry.
     * @param entry The archive entry to extract and open.
     */
	public static void extractAndOpen(final Fragment fragment, final ArchiveFile archive, final ArchiveEntry entry) {
		final Activity act = fragment.getActivity();
        //If the archive or selected entry is empty, something is partially wrong
        //with the selected path so no need to attempt extraction...
        if (archive == null || entry == null) {
            Log.w(TAG, "Cannot extract and open - either the containing archive or " +
                    "the selection path was empty.");
            DisplayUtils.displayWarning(act, fragment.getString(R.string.global_internal_err_dlg_msg));
            return;
        }

        try {
            // Create a temp file in the appropriate zip temp directory
	        File tempDir = ArchiveUtils.generateUniqueExtractDir(act);
	        ExtractionFinishedListener efl = new ExtractionFinishedListener() {
				public void onExtractFinished(File extractedDir,
					ArrayList<ArchiveEntry> extractedItems) {
					//Open the file...
					if (extractedItems == null || extractedItems.size() < 1) {
						if (!wasLastItemDeleted) {
							DisplayUtils.displayWarning(act,
									fragment.getString(R.string.au_extract_failed_msg));
							return;
						}
					} else {
						extractedDir.setReadOnly();

						//Then, open the read-only file
						String path = extractedDir.getPath() + "/" + ArchiveUtils.getEntryFileName(entry.getName());
						File fileToOpen = new File(path);
						fileToOpen.setReadOnly();
						Log.d(TAG, "Opening " + fileToOpen.getPath());
						try {
							ArchiveUtils.openTempFile(fragment, fileToOpen);
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "Failed to locate a suitable viewer for extracted " +
									"file: " + fileToOpen.getPath());
							DisplayUtils.displayWarning(act, fragment.getString(
									R.string.au_no_viewer_err_msg));


						} catch (FileNotFoundException e) {
							Log.w(TAG, "Could not find extracted file to open: " + fileToOpen.getPath());
							DisplayUtils.displayWarning(act, fragment.getString(
									R.string.global_internal_err_dlg_msg));
						}
					}
				}
			};

			ArchiveUtils.extract(act, efl, archive, new ArchiveEntry[]
					{ entry }, tempDir, true, true);

        } catch (ExtractDirCreationException e) {
            Log.w(TAG, "Failed to extract item.  Reason: " + e.getMessage());
            DisplayUtils.displayWarning(act, fragment.getString(
                    R.string.au_extract_failed_msg));
        }
    }

    /**
     * Wrapper for extracting the file path component of entries that contain
     * local embedded directories (such as the standard zip utility).
     * @param entryName A full path including directory name components.
     * @return Just the file name extracted from the given path.
     */
    public static String getEntryFileName(String entryName) {
        int slashIndex = entryName.lastIndexOf('/');
        return (slashIndex >= 0) ? entryName.substring(slashIndex + 1) : entryName;
    }

    /**
     * Extract an archive or zip file to the given destination, notifies caller of finished listener reference.
     * @param finishedListener Notified once the extraction is done.
     */
    public static void extract(final Activity act, final ExtractionFinishedListener finishedListener,
            final ArchiveFile archive, final ArchiveEntry[] entries, final File extractDir,
            final boolean isFlatExtraction, final boolean isTmpExtractDir) {

        Log.d(TAG, "Extracting " + (entries == null ? "<null>" : entries.length) +
                " entries from archive " + (archive != null ? archive : "<null>"));
		if (archive instanceof ZipFile) {
			dlgHandler.setActivity(act);
			final ZipFile zipFile = (ZipFile) archive;

			Thread th = new Thread(new Runnable() {
				public void run() {
					synchronized (this) {
						//Init the progress dialog and action listeners...
						synchronized (dlgHandler.synchObj) {
							//Send message requesting the main thread to initialize the dialog.
							dlgHandler.sendMessage(DialogHandler.getProgressDlgInitMsg(entries.length));
							try {
								dlgHandler.synchObj.wait();
							} catch (InterruptedException e) {
								Log.w(TAG, e);
								DisplayUtils.displayWarning(dlgHandler.getActivity(),
										dlgHandler.getActivity().getString(
												R.string.global_internal_err_dlg_msg));
							}
						}

						ArrayList<ArchiveEntry> extractedItems = new ArrayList<ArchiveEntry>(entries.length);
						try {
							//
							// check signature
							//
							if (checkZipSig(act, zipFile) == false) {
								return;
							}

							for (int i = 0; i < entries.length; i++) {
								wasLastItemDeleted = false;
								File diskExtractedFile = new File(extractDir.getPath() +
										"/" + (isFlatExtraction ?
										getArchiveEntryName(entries[i]) :
										entries[i].getName()));
								boolean exists = diskExtractedFile.exists();
								if (exists && !entries[i].isDirectory()) {
									synchronized (dlgHandler.synchObj) {
										dlgHandler.sendMessage(DialogHandler.getOverwriteConfirmMsg(
												diskExtractedFile.getPath()));
										try {
											dlgHandler.synchObj.wait();
										} catch (InterruptedException e) {
											Log.w(TAG, e);
											DisplayUtils.displayWarning(dlgHandler.getActivity(),
													dlgHandler.getActivity().getString(
															R.string.global_internal_err_dlg_msg));
										}
									}
								} else {
									// An existing folder needs no prompt and counts as extracted.
									doOverwrite = entries[i].isDirectory();
								}

								//Skip the item if its compression method is unsupported
								if (!isExtractableItem(entries[i])) {
									DisplayUtils.displayWarning(act,
											act.getString(R.string.au_unsupported_compression_err_dlg_msg1)
													+ " " +
													entries[i].getName() +
													act.getString(R.string.au_unsupported_compression_err_dlg_msg2),
											false, true);
									// otherwise, do overwrite or file does not exist, extract file
								} else if ((exists == false) || (doOverwrite == true)) {
									try {
										// 0: flat extraction, EXTRACT_FILE_FOLDER: keep the entry's directories
										if (zipFile.extractFile(entries[i], extractDir.getPath(), null,
												isFlatExtraction ? 0 : ArchiveFile.EXTRACT_FILE_FOLDER) && !wasLastItemDeleted) {
											extractedItems.add(entries[i]);
										}
									} catch (IOException e) {
										Log.w(TAG, "Failed to extract entry: " +
												entries[i].getName() + " Reason: " + e.getMessage());
										if (isTmpExtractDir) {
											// Delete the dir only if we just created it...
											try {
												CleanupService.recursiveDelete(extractDir);
											} catch (CleanupException e1) {
												Log.w(TAG, e1);
											}
										}
									}
								}
							}
						} finally {
							//Reset the cached list of passwords.
							passwordListener.resetPasswordCache();

							//Finally, dismiss the progress dialog...
							dlgHandler.getProgressDlg().dismiss();

							//Show a results dialog.
							if (!isFlatExtraction) {
								DisplayUtils.displayInfo(act, act.getString(dlgHandler.isCancelRequested ?
										R.string.au_extract_canceled_results_dlg_title :
										R.string.au_extract_results_dlg_title),
										act.getString(R.string.au_extract_results_dlg_msg1) + " " +
												extractedItems.size() + " " +
												act.getString(R.string.au_extract_results_dlg_msg2) + " " +
												entries.length + " " +
												act.getString(R.string.au_extract_results_dlg_msg3)
								);
							}
							if (finishedListener != null) {
								finishedListener.onExtractFinished(extractDir,
										extractedItems);
							}
						}
					}
				}
			});
			th.start();

		} else {
        	String message = "Internal error: Archive object was of an unexpected type.";

			Log.w(TAG, message);
			DisplayUtils.displayWarning(act, act.getString(R.string.global_internal_err_dlg_msg));
		}

	}

    /**
     * Utility function determining if the item can be extracted
     * or not depending on its supported compression method status.
     * @param item The item to check.
     * @return True if the file can be extracted, false otherwise.
     */
    private static boolean isExtractableItem(ArchiveEntry item) {
        int compressMethod = item.getCompressMethod();
        // LZMA and PPMd compression are not supported
        if (compressMethod == ArchiveEntry.COMPRESS_METHOD_LZMA ||
                compressMethod == ArchiveEntry.COMPRESS_METHOD_PPMD) {
            return false;
        }
        return true;
    }

    /**
     * Method handling activity results from a folder selection
     * and initiates the extraction of the selected archive.
     * @param fragment The Fragment instance that receives the resulting intent (and other relevant data).
     * @param data The result intent holding the directory into which we are to extract an archive.
     * @param sourceArchiveFile The extracted or opened archive file.
     */
	public static void handleExtractToFolderSelection(final Fragment fragment, final Intent data,
			File sourceArchiveFile) {
		//Nothing to open when the user canceled the folder selection...
		if (data == null || data.getStringExtra("selDir") == null) {
			return;
		}
		try {
			openZip(fragment.getActivity(), sourceArchiveFile, false, false, new ZipFileOpenedListener() {
				public void onZipFileOpened(ArchiveFile archive, File file, int code) {
					ArchiveUtils.handleExtractToFolderSelection(fragment, data, archive);
				}
			}
			);
		} catch (ArchiveOpenException e2) {
			DisplayUtils.displayWarning(fragment.getActivity(), fragment.getString(R.string.global_internal_err_dlg_msg));
		}
	}

	public static void handleExtractToFolderSelection(Fragment fragment, Intent data,
			ArchiveFile archive) {
		//Verify valid target folder selection...
		//Dir not found or null if user canceled the file selection process...
		if (data == null || data.getStringExtra("selDir") == null) {
			return;
		}

		File selectedDir = new File(data.getStringExtra("selDir"));
        if (!selectedDir.exists() == true) {
            return;
        }
		//Verify we can write to the dir...
		if (!FileUtils.isDirectoryWritable(selectedDir)) {
			DisplayUtils.displayWarning(fragment.getActivity(),
					fragment.getString(R.string.global_dir_not_writable_err_msg));
			return;
		}

		//OK, we're all set so get the extract started...
		if (archive == null) {
			//Something happened to the archive reference (i.e. closed or deleted...), so alert
			//the user in a dialog..
			DisplayUtils.displayWarning(fragment.getActivity(),
					fragment.getString(R.string.global_internal_err_dlg_msg));
			return;
		} else if (!archive.isOpen()) {
			handleExtractToFolderSelection(fragment, data, archive.getFile());
		} else {
			//All entries selected...
			ArchiveEntry[] toExtract = getAllEntries(archive);
			//extract() runs on a separate worker thread so submit this at your own peril 
			//(if you need the archive to be open).
			extract(fragment.getActivity(), null, archive, toExtract, selectedDir,
					false, false);
		}
	}

    /**
     * Utility method to extract an archive entry name.
     * @return The entry's name from its last '/' on, or the whole name if there is none.
     */
    public static String getArchiveEntryName(ArchiveEntry entry) {
        int idx = entry.getName().lastIndexOf('/');
        return entry.getName().substring((idx > 0) ? idx : 0);
    }

    /**
     * Observes progress changes as the extraction progresses and communicates those changes by updating
     * the current progress dialog.
     */
	private static class MyProgressListener implements ProgressListener {

		static final int CONTINUE = 1;
		static final int CANCEL = 2;
		int		action;
		final Object	progressSynch = new Object();
		DialogHandler dh;
		int	numFilesCompleted = 0;

        final int MIN_UPDATE_LATENCY_MS = 200;
        long lastUpdateMs = 0;

		/**
		 * Constructor
		 * @param dlgHandler The handler in charge of dealing with progress related messages.
		 */
		public MyProgressListener(DialogHandler dlgHandler) {
			this.dh = dlgHandler;
		}

        /**
         * Wrapper for updating the progress dialog with a new message/progress update.
         * @param entryName The entry's name, used as a status message.
         */
        private void updateProgressBar(String entryName) {
            long nowMs = System.currentTimeMillis();
            if ((nowMs - lastUpdateMs) > MIN_UPDATE_LATENCY_MS) {
                dh.sendMessage(DialogHandler.getProgressMsg(numFilesCompleted,
                        "Extracting: " + entryName));
				lastUpdateMs = nowMs;
            }
        }

		// Return codes: STATUS_OK continue, STATUS_ABORT cancel.
		public int onProgressBegin(Archive archive, ArchiveEntry entry, int progressType, Object param, long maxSize) {
            int ret = STATUS_OK;
			if( dlgHandler.isCancelRequested == true )
				ret = STATUS_ABORT;

			switch( progressType ) {

			//
			// extract file
			//
			case PROGRESS_EXTRACT_FILE:
				updateProgressBar(entry.getName());
				numFilesCompleted++;
				break;

			default:
				break;
			}

			return ret;
		}

		public int onProgress(Archive archive, ArchiveEntry entry, int progressType, Object param, long currentSize, long maxSize) {
            int ret = STATUS_OK;
			//
			// process
			//
			updateProgressBar(entry.getName());

			if( dlgHandler.isCancelRequested == true )
				ret = STATUS_ABORT;

			return ret;
		}

		public int onProgressEnd(Archive archive, ArchiveEntry entry, int progressType, Object param, int result) {
            int ret = STATUS_OK;
			if( dlgHandler.isCancelRequested == true )
				ret = STATUS_ABORT;

			if( result != STATUS_OK ) {
				switch( progressType ) {

				//
				// bad signature
				//
				case PROGRESS_CERT_AUTH_SIGNATURE:
					if (entry != null) {
						Log.w(TAG, "Cert authentication failed.");
						try {
							synchronized (progressSynch) {
								int fileType = (entry == null) ? FILETYPE_ARCH : FILETYPE_ARCH_ITEM;
								dlgHandler.sendMessage(DialogHandler.getBadSigMsg(entry.getName(),
										fileType, (X509Certificate)param ));
								progressSynch.wait();
								if (action != MyProgressListener.CONTINUE) {
									//In this case the user choose to not continue (i.e. Abort)
									ret = STATUS_ABORT;
								}
							}

						} catch (InterruptedException e) {
							Log.w(TAG, e);
							DisplayUtils.displayWarning(dlgHandler.getActivity(),
									dlgHandler.getActivity().getString(
											R.string.global_internal_err_dlg_msg));
						}
					}
					break;

				//
				// bad checksum
				//
				case PROGRESS_CHECK_SUM_CHECK:
					Log.w(TAG, "Checksum failed for " + entry.getName());
					try {
						synchronized (progressSynch) {
							String extractItemPath = (String)param;
							dlgHandler.sendMessage(DialogHandler.getBadChecksumMsg(entry.getName(), extractItemPath));
							progressSynch.wait();
						}
					} catch (InterruptedException e) {
						Log.w(TAG, e);
						DisplayUtils.displayWarning(dlgHandler.getActivity(),
							dlgHandler.getActivity().getString(R.string.global_internal_err_dlg_msg));
					}
					break;

				//
				// invalid certificate
				//
				case PROGRESS_CERT_CHECK:
					if (entry != null) {
						Log.w(TAG, "Cert authentication failed.");
						try {
							synchronized (progressSynch) {
								int fileType = (entry == null) ? FILETYPE_ARCH : FILETYPE_ARCH_ITEM;
								dlgHandler.sendMessage(DialogHandler.getInvalidCertMsg(entry.getName(),
										fileType, (X509Certificate) param));
								progressSynch.wait();
								if (action != MyProgressListener.CONTINUE) {
									//In this case the user choose to not continue (i.e. Abort)
									ret = STATUS_ABORT;
								}
							}

						} catch (InterruptedException e) {
							Log.w(TAG, e);
							DisplayUtils.displayWarning(dlgHandler.getActivity(),
									dlgHandler.getActivity().getString(R.string.global_internal_err_dlg_msg));
						}
					}
					break;

				default:
					break;
				}
			}
			return ret;
		}
	}

    /**
     * Prompts the user for passwords and caches the ones entered.
     */
    private static class MyPasswordListener implements PasswordListener {

        ArrayList<String> passCache;
        DialogHandler dlgHandler;

        /**
         * Standard constructor
         * @param dlgHandler The handler dealing with operations that require user notification.
         */
        public MyPasswordListener(DialogHandler dlgHandler) {
            this.dlgHandler = dlgHandler;
            resetPasswordCache();
        }

        /**
         * Utility for initializing or resetting the cached passwords list.
         */
        public void resetPasswordCache() {
            //We start with no passwords for any archive but add
            //any unique-to-the-archive password to this list as we fail...
            //because most likely, all of the protected items share the same password.
            passCache = new ArrayList<String>(1);
        	Log.d(TAG, "Password cache reset.");
        }

		/**
		 * Prompts the user for an archive or entry password.
		 * @param retry Index into the cached passwords; the user is prompted once it is past them.
		 * @return the password as an Archive instance expects for supplying to
		 * Archive.extractFile(...).
		 */
		public byte[] getPassword(Archive archive, ArchiveEntry entry, int flags, int retry) throws ArchiveException {
            String lp = null;
            //If we've already received this archive's password at some
            //previous point...
            if (retry < passCache.size()) {
                lp = passCache.get(retry);
            }
            //otherwise, get one and add it...
            if (lp == null) {
                try {
					dlgHandler.sendMessage(DialogHandler.getPasswordPromptMsg());
					synchronized(dlgHandler.synchObj) {
						dlgHandler.synchObj.wait();
					}
				} catch (InterruptedException e) {
					DisplayUtils.displayWarning(dlgHandler.getActivity(),
							dlgHandler.getActivity().getString(R.string.global_internal_err_dlg_msg));
				}
                //Set the last entered password and add it this archive's list
                //of cached passwords...
                lp = dlgHandler.getLastPassword();
                if (!passCache.contains(lp)) {
                    passCache.add(dlgHandler.getLastPassword());
                }
            }
            if (lp == null) {
                throw new ArchiveException();
            }

            try {
                return lp.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                DisplayUtils.displayWarning(dlgHandler.getActivity(),
                        dlgHandler.getActivity().getString(R.string.global_internal_err_dlg_msg));
            }
            throw new ArchiveException();
        }
    }

    /**
     * Private handler class used during dialog creation asynchronous dialog displays.
     */
    private static class DialogHandler extends Handler {

        boolean isCancelRequested;

        ProgressDialog progDlg;

        //Shared key for coordinating with spawned displays
		final Object synchObj = new Object();

		String lastPassword;

		static Activity activity;

        /**
         * Constructor
         */
        public DialogHandler() { }

		public static void setActivity(Activity activity) {
			DialogHandler.activity = activity;
		}

		protected static Activity getActivity() {
			return DialogHandler.activity;
		}

		public ProgressDialog getProgressDlg() {
			return this.progDlg;
		}

		/**
         * Construct a progress related message for communicating progress.
		 * @param progress
		 * @param message
		 * @return
		 */
		private static Message getProgressMsg(int progress, String message) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_PROGRESS_DLG_UPDATE);
            msg.getData().putInt(FIELD_PROGRESS_COUNT, progress);
            msg.getData().putString(FIELD_PROGRESS_MSG, message);
            return msg;
		}

		/**
         * Construct a checksum message
         * @param entryFilename The name of the checksum entry.
         * @param extractItemPath The path of the extracted item.
         * @return The constructed message.
         */
		private static Message getBadChecksumMsg(String entryFilename, String extractItemPath) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_BAD_CHECKSUM);
            msg.getData().putString(FIELD_ARCHIVE_ITEM, entryFilename);
            msg.getData().putString(FIELD_EXTRACTED_ITEM_PATH, extractItemPath);
            return msg;
		}

        /**
         * Construct a cert message
         * @param filename The name of the cert file.
         * @param fileType The provided constant indicating the source file type.
         * @param cert The returned x509 certificate.
         * @return The constructed message.
         */
        private static Message getInvalidCertMsg(String filename, int fileType, X509Certificate cert) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_INVALID_CERT);
            msg.getData().putString(FIELD_CERT_FILENAME, filename);
            msg.getData().putSerializable(FIELD_CERT_OBJ, cert);
            msg.getData().putInt(FIELD_FILETYPE, fileType);
            return msg;
        }

		/**
		 * Construct a signature failed message.
		 * @param filename The name of the cert file.
		 * @param fileType The provided constant indicating the source file type.
		 * @param cert The returned x509 certificate.
		 * @return The constructed message.
		 */
		private static Message getBadSigMsg(String filename, int fileType, X509Certificate cert) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_BAD_SIG);
            msg.getData().putString(FIELD_SIG_FILENAME, filename);
            msg.getData().putSerializable(FIELD_CERT_OBJ, cert);
            msg.getData().putInt(FIELD_FILETYPE, fileType);
            return msg;
		}

		/**
		 * Construct a confirm overwrite message.
		 * @param filename The name of the file to be overwritten.
		 * @return The constructed message.
		 */
		private static Message getOverwriteConfirmMsg(String filename) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_OVERWRITE_CONFIRM);
            msg.getData().putString(FIELD_OVERWRITE_FILE, filename);
            return msg;
		}

		/**
		 * Construct a building a progress dialog message.
		 * @param numFiles The number of files to extract.
		 * @return The constructed message.
		 */
		private static Message getProgressDlgInitMsg(int numFiles) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_PROGRESS_DLG_INIT);
            msg.getData().putInt(FIELD_PROGRESS_NUMFILES, numFiles);
            return msg;
		}

		/**
		 * Construct a building password prompt dialog message.
		 * @return The constructed message.
		 */
		private static Message getPasswordPromptMsg() {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_PASSWORD_PROMPT);
			return msg;
		}

		/**
         * Construct a warning message
		 * @param title The title of the warning.
		 * @param message The warning message.
		 * @return The constructed message.
		 */
		private static Message getDisplayWarningMsg(String title, String message) {
            Message msg = new Message();
            msg.getData().putInt(FIELD_MSG_ID, MSG_ID_DISPLAY_WARNING);
            msg.getData().putString(FIELD_WARNING_TITLE, title);
            msg.getData().putString(FIELD_WARNING_MSG, message);
            return msg;
		}

		/**
         * Handles the messaging generated during progress callbacks.
		 * @param msg
		 */
		public void handleMessage(Message msg) {
            AlertDialog.Builder b = null;
            switch(msg.getData().getInt(FIELD_MSG_ID)) {

                //Handle inbound messages from the worker thread(s)
                //indicating that progress has been made or that the
                //user needs to be notified (e.g. Unexpected password
                //request)
                case MSG_ID_PROGRESS_DLG_UPDATE:
                    if (progDlg != null) {
                        progDlg.setMessage(msg.getData().getString(
                                FIELD_PROGRESS_MSG));
                        progDlg.setProgress(msg.getData().getInt(
                                FIELD_PROGRESS_COUNT));
                    }
                    break;
                case MSG_ID_PROGRESS_DLG_INIT:
                    isCancelRequested = false;
                    progDlg = new ProgressDialog(activity);
                    progDlg.setTitle(R.string.au_extract_progress_dlg_title);
                    progDlg.setMessage("");
                    progDlg.setCancelable(false);
                    progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progDlg.setMax(msg.getData().getInt(FIELD_PROGRESS_NUMFILES));
                    progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
	                        isCancelRequested = true;
						}
                    });
                    progDlg.setCancelable(true);
                    progDlg.show();
                    synchronized(synchObj) {
                        synchObj.notify();
                    }
                    break;
                case MSG_ID_INVALID_CERT:
                    b = new AlertDialog.Builder(activity);
					b.setTitle(activity.getString(R.string.au_invalid_cert_dlg_title));
					b.setIcon(R.drawable.warning);
                    int msgResId = msg.getData().getInt(FIELD_FILETYPE) == FILETYPE_ARCH ? R.string.au_archive_cert_invalid_msg : R.string.au_archive_item_cert_invalid_msg;
                    String fname = msg.getData().getString(FIELD_CERT_FILENAME);
                    X509Certificate cert = (X509Certificate)msg.getData().getSerializable(FIELD_CERT_OBJ);
                    b.setMessage(activity.getString(msgResId) + "\nFile: " + fname + "\nCertificate: " +
                            CertificateUtils.getCN(cert));
                        b.setCancelable(false);
                        b.setPositiveButton(activity.getString(R.string.global_continue_button_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    synchronized (progressListener.progressSynch) {
                                        progressListener.action = MyProgressListener.CONTINUE;
                                        progressListener.progressSynch.notify();
                                    }
                                }
                        });
                        b.setNegativeButton(activity.getString(R.string.global_abort_button_label),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
                                    synchronized (progressListener.progressSynch) {
                                        progressListener.action = MyProgressListener.CANCEL;
                                        progressListener.progressSynch.notify();
                                    }
								}
                        });
                    AlertDialog ad = b.create();
    			    ad.show();
                    break;
                case MSG_ID_OVERWRITE_CONFIRM:
                    b = new AlertDialog.Builder(activity);
            	    b.setTitle(activity.getString(R.string.au_overwrite_dlg_title));
                    b.setMessage(msg.getData().getString(FIELD_OVERWRITE_FILE) + " " +
                        activity.getString(R.string.au_overwrite_prompt_msg));
	                b.setCancelable(false);
                    b.setPositiveButton(activity.getString(R.string.au_overwrite_confirm_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                synchronized(synchObj) {
                                    doOverwrite = true;
                                    synchObj.notify();
                                }
                            }
                    });
                    b.setNegativeButton(activity.getString(R.string.au_overwrite_skip_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                synchronized(synchObj) {
                                    doOverwrite = false;
                                    synchObj.notify();
                                }
                            }
                    });
                    ad = b.create();
                    ad.show();
                    break;
				case MSG_ID_BAD_SIG:
                    b = new AlertDialog.Builder(activity);
					b.setTitle(activity.getString(R.string.au_bad_sig_dlg_title));
					b.setIcon(R.drawable.warning);
                    msgResId = msg.getData().getInt(FIELD_FILETYPE) == FILETYPE_ARCH ? R.string.au_archive_bad_sig_msg : R.string.au_archive_item_bad_sig_msg;
                    fname = msg.getData().getString(FIELD_SIG_FILENAME);
                    cert = (X509Certificate)msg.getData().getSerializable(FIELD_CERT_OBJ);
                    b.setMessage(activity.getString(msgResId) + "\nFile: " + fname + "\nCertificate: " +
                            CertificateUtils.getCN(cert));
					    b.setCancelable(false);
                    b.setPositiveButton(activity.getString(R.string.global_continue_button_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                synchronized (progressListener.progressSynch) {
                                    progressListener.action = MyProgressListener.CONTINUE;
                                    progressListener.progressSynch.notify();
                                }
                            }
                    });
                    b.setNegativeButton(activity.getString(R.string.global_abort_button_label),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
                                synchronized (progressListener.progressSynch) {
                                    progressListener.action = MyProgressListener.CANCEL;
                                    progressListener.progressSynch.notify();
                                }
							}
                    });
                    ad = b.create();
                    ad.show();
                    break;
                case MSG_ID_BAD_CHECKSUM:
                        b = new AlertDialog.Builder(activity);
						b.setTitle(activity.getString(R.string.au_bad_checksum_dlg_title));
						b.setIcon(R.drawable.warning);
                        fname = msg.getData().getString(FIELD_ARCHIVE_ITEM);
                        final String path = msg.getData().getString(FIELD_EXTRACTED_ITEM_PATH);
                        b.setMessage(activity.getString(R.string.au_bad_checksum_msg) + "\n" + fname);
						b.setCancelable(false);
                        b.setPositiveButton(activity.getString(R.string.global_continue_button_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    synchronized (progressListener.progressSynch) {
                                        //Continue...
                                        progressListener.progressSynch.notify();
                                    }
                                }
                        });
                        b.setNegativeButton(activity.getString(R.string.global_skip_button_label),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        synchronized (progressListener.progressSynch) {
                                            //Notification from user to notify zip archive processing engine
                                            //to continue and to delete the extracted item.
                                            File tmpExtractedItem = new File(path);
                                            tmpExtractedItem.delete();
											wasLastItemDeleted = true;
                                            progressListener.progressSynch.notify();
                                        }
                                    }
                            });
                        ad = b.create();
                        ad.show();
                        break;
                case MSG_ID_PASSWORD_PROMPT:
                    //In this case, get user input prompt the user for an password.
                    b = new AlertDialog.Builder(activity);
					b.setTitle(activity.getString(R.string.au_pwd_protected_file_dlg_title));
                    b.setMessage(activity.getString(R.string.au_pwd_protected_file_dlg_msg));
                    final EditText input = new EditText(activity);
                    input.setSingleLine();
                    input.setTransformationMethod(new PasswordTransformationMethod());
                    input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    b.setView(input);
					b.setCancelable(false);
                    b.setPositiveButton(activity.getString(R.string.au_pwd_protected_file_dlg_ok_button_label),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onPasswordSubmit(input);
                            }
                    });
                    b.setNegativeButton(activity.getString(R.string.au_pwd_protected_file_dlg_cancel_button_label),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    synchronized(synchObj) {
                                        lastPassword = null;
                                        synchObj.notify();
                                    }
                                }
                        });
                    final AlertDialog ad2 = b.create();
                    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The Enter key of a keyboard comes as IME_NULL. Only a submitted password
                            // closes the prompt, since the worker waits for it.
                            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                                onPasswordSubmit(input);
                                ad2.dismiss();
                            }
                            return false;
                        }});
                    ad2.show();
                    break;
            }
		}

        private void onPasswordSubmit(EditText input) {
            if (input != null && input.getText() != null) {
                lastPassword = input.getText().toString();
            } else {
                lastPassword = "";
            }
            synchronized(synchObj) {
                synchObj.notify();
            }
        }

        /**
         * Gets the password the user submitted.
         * @return
         */
        public String getLastPassword() {
            return this.lastPassword;
        }

        public void setLastPassword(String lastPassword) {
            this.lastPassword = lastPassword;
        }
	}
}
