package com.ralrizo.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;

/**
 * Caches icons so we are not continually going to PackageManager. Single use object, so that when it is passed out of scope, its cache
 * structure is completely freed.
 * 
 */
public class IconCache {

    /**
     * Keyed by extension. Only successful lookups are stored, so extensions with no handler are
     * queried every time. All names without an extension share the null key.
     */
    private HashMap<String, Pair<Drawable, String>> iconMap;

    /**
     * Constructor - Instantiates the internal HashMap.
     */
    public IconCache() {
        iconMap = new HashMap<String, Pair<Drawable, String>>();
    }

    /**
     * Returns the icon and app label for the particular file type.
     * 
     * @param filename
     *            - eg, /dir/sub/sheep.jpg
     * @param context
     *            - Application Context
     * @return Pair containing the Drawable (icon) and String (app label)
     */
    public Pair<Drawable, String> get(String filename, Context context) {
        // Remove the path and extract the extension
        final String extension = FileUtils.getFileExtension(filename);

        // See if the extension is in the Hash Map
        Pair<Drawable, String> app = iconMap.get(extension);

        if (app == null) {
            // Have not encountered this file type yet. Find any package capable of opening it.

            // The content type of the file
            final String mimeType = URLConnection.guessContentTypeFromName(filename);

            // Create an intent to resolve which installed application to use
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType(mimeType);

            // Retrieve list of all available applications
            final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);

            if (matches.size() > 0) {
                // The first match's icon and label are used, in the order PackageManager returns
                // them.
                final Drawable icon = matches.get(0).loadIcon(context.getPackageManager());
                final CharSequence label = matches.get(0).loadLabel(context.getPackageManager());
                app = new Pair<Drawable, String>(icon, label.toString());

                // Add the new app to the cache
                iconMap.put(extension, app);
            }
        }

        // Null when no installed activity handles the type.
        return app;
    }

}
