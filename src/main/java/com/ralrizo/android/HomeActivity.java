package com.ralrizo.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;
import com.ralrizo.android.util.OptionsMgr;
import com.ralrizo.android.util.TabFactory;
import com.ralrizo.android.util.TabInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The main activity of the application with the fragments for Recent Archives, File Explorer
 * and archive information.
 *
 */
public class HomeActivity extends FragmentActivity implements TabHost.OnTabChangeListener, 
                                                              RecentArchivesSelectionListener,
                                                              FileDeleteResultListener
{
    /**
     * The tab whose fragment is currently shown. It is null until the first onTabChanged call.
     */
    private TabInfo           lastTab   = null;
    /**
     * Keyed by tab label, which is also the tab tag that onTabChanged receives as tabId.
     */
    private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();

    //The tabs and their contents
    private ArchiveInfoFragment     archiveInfoFragment;
    private RecentArchivesFragment  recentArchivesFragment;
    private FileExplorerFragment    fileExplorerFragment;
    
    TabHost tabHost;

    private static final String TAG = "HomeActivity";

    /**
     * This is called whenever a Recent Archive is selected in the RecentArchivesFragment. We
     * then notify the ArchiveInfoFragment to display the selected archive.
     * 
     * @param recentArchive
     */
    public void onRecentArchiveSelected(RecentArchive recentArchive)
    {
        // The info fragment may be absent from the layout.
        if (archiveInfoFragment != null)
        {
            archiveInfoFragment.displayInfo(recentArchive.getArchive());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        //Freeze the orientation; the tabs are only set up when this returns false.
        if (!DisplayUtils.setAndFreezeOrientation(this))
        {
            tabHost = (TabHost)findViewById(android.R.id.tabhost);
            tabHost.setup();

            String recent_archives_label = getString(R.string.ha_recent_archives_tab_label);
            String file_explorer_label = getString(R.string.ha_recent_file_explorer_tab_label);

            // Tab for Recent Archives
            final TabHost.TabSpec recentTabspec = tabHost.newTabSpec(recent_archives_label).setIndicator(recent_archives_label, getResources().getDrawable(R.drawable.tab_selected));
            // savedInstanceState becomes the argument bundle passed to Fragment.instantiate when
            // the tab is first shown.
            final TabInfo recentTabInfo = new TabInfo(recent_archives_label, RecentArchivesFragment.class, savedInstanceState);
            addTab(this, tabHost, recentTabspec, recentTabInfo);
            mapTabInfo.put(recentTabInfo.tag, recentTabInfo);

            // Tab for File Explorer
            final TabHost.TabSpec explorerTabspec = tabHost.newTabSpec(file_explorer_label).setIndicator(file_explorer_label, getResources().getDrawable(R.drawable.tab_selected));
            final TabInfo explorerTabInfo = new TabInfo(file_explorer_label, FileExplorerFragment.class, savedInstanceState);
            addTab(this, tabHost, explorerTabspec, explorerTabInfo);
            mapTabInfo.put(explorerTabInfo.tag, explorerTabInfo);

            // Setup our tab changed listener (calls onTabChanged when tab selection is changed)
            tabHost.setOnTabChangedListener(this);

            // The info fragment comes from the layout and may be absent, so every use of it checks
            // for null first.
            archiveInfoFragment = (ArchiveInfoFragment)getSupportFragmentManager().findFragmentById(R.id.aiFrag);

            // Initialize the delete file listener
            if (archiveInfoFragment != null)
            {
                archiveInfoFragment.setDeleteListener(this);
            }

            // Add the first fragment by default
            onTabChanged(recent_archives_label);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.recent_archives_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return OptionsMgr.onOptionsItemSelected(this, item);
    }
    
    /**
     * Adds the tabs
     * 
     * @param activity
     * @param tabHost
     * @param tabSpec
     * @param tabInfo
     */
    private static void addTab(HomeActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
    {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(new TabFactory(activity));
        String tag = tabSpec.getTag();
    
        // Check to see if we already have a fragment
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found under this tag is removed at once; executePendingTransactions applies
        // the removal before the tab is added.
        if (tabInfo.fragment != null)
        {
            // If there is a fragment, let's remove it (so we don't use the old one)
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(tabInfo.fragment);
            ft.commit();     
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    
        tabHost.addTab(tabSpec);
    }

    /**
     * Called when a tab is changed and shows and/or creates the proper fragment when the 
     * fragment is selected.
     */
    public void onTabChanged(String tabId)
    {
        TabInfo newTab = mapTabInfo.get(tabId);
        // Selecting the tab that is already shown does nothing, so reselecting never rebuilds or
        // re-adds a fragment.
        if (lastTab != newTab)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (lastTab != null && lastTab.fragment != null)
            {
                // Hide the previous tab
                ft.hide(lastTab.fragment);
            }
            if (newTab != null)
            {
                if (newTab.fragment == null)
                {
                    // Create the tab
                    if (newTab.clss == RecentArchivesFragment.class)
                    {
                        // Check to see if it's been created already
                        if (recentArchivesFragment == null)
                        {
                            // Instantiate the fragment
                            recentArchivesFragment = (RecentArchivesFragment)Fragment.instantiate(this,
                                    newTab.clss.getName(), newTab.args);
                            recentArchivesFragment.setFileDeleteListener(this);
                        }
                        newTab.fragment = recentArchivesFragment;
                    }
                    else if (newTab.clss == FileExplorerFragment.class)
                    {
                        // Check to see if it's been created already
                        if (fileExplorerFragment == null)
                        {
                            // Instantiate the fragment
                            fileExplorerFragment = (FileExplorerFragment)Fragment.instantiate(this,
                                    newTab.clss.getName(), newTab.args);
                            fileExplorerFragment.setFileDeleteListener(this);
                        }
                        newTab.fragment = fileExplorerFragment;
                    }
                }

                // Show the tab
                if (newTab.fragment.isAdded()) //If the tab is already added, just show it
                {
                    ft.show(newTab.fragment);
                }
                else //Otherwise add the new tab
                {
                    // The fragment is added under the tab's tag, which is the same label addTab
                    // passes to findFragmentByTag.
                    ft.add(android.R.id.tabcontent, newTab.fragment, newTab.tag);
                }                   
            }

            lastTab = newTab;
            ft.commit();
            // This runs the hide/show/add at once, so the fragment is attached before its
            // listeners, filter and button are set below.
            getSupportFragmentManager().executePendingTransactions();

            if (archiveInfoFragment != null)
            {
                if (newTab.fragment instanceof RecentArchivesFragment)
                {
                    RecentArchivesFragment raf = (RecentArchivesFragment)newTab.fragment;
                    raf.setRecentArchiveSelectionListener(this);
                }
                else
                {
                    FileExplorerFragment fef = (FileExplorerFragment)newTab.fragment;
                    fef.setFileExplorerListener(archiveInfoFragment);
                }
                // Every tab switch clears the archive info pane.
                archiveInfoFragment.displayInfo(null);
            }
            
            if (newTab.fragment instanceof FileExplorerFragment)
            {
                FileExplorerFragment fef = (FileExplorerFragment)newTab.fragment;
                // This runs on every switch to the explorer tab, not only on first creation, so
                // the explorer always lists zip files and has no create-directory button.
                fef.setFileFilter(new ZipFileFilter());
                fef.removeCreateDirButton();
            }
        }
    }
    /**
     * Refresh the contents of active components
     */
    private void refresh()
    {
        if (fileExplorerFragment != null)
        {
            fileExplorerFragment.repopulate();
        }
        if (recentArchivesFragment != null)
        {
            // An IOException from the recent list is logged, and the info pane is still cleared
            // below.
            try
            {
                recentArchivesFragment.repopulate();
            }
            catch (IOException e)
            {
                Log.w(TAG, e);
            }
        }
        if (archiveInfoFragment != null)
        {
            archiveInfoFragment.displayInfo(null);
        }
    }
    
    /**
     * This is called when an activity returns. For ARC_ARCHIVE_INFO with an
     * "actionId" extra of 1, the components are refreshed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // ARC_ARCHIVE_INFO with an actionId of 1 is handled as a successful delete. The file
            // is passed as null because onFileDeleted does not use it.
            case Defs.ARC_ARCHIVE_INFO:
                // data may be null when the returned activity set no result intent.
                if (data != null && data.getIntExtra(ArchiveInfoActivity.EXTRA_ACTION_ID, 0) == ArchiveInfoActivity.EXTRA_ACTION_FILE_DELETED)
                {
                    onFileDeleted(null, FileDeleteResult.SUCCESS);
                }
            break;
            default:
            break;
        }
    }

    /**
     * Called by fragments when the user deletes an archive and we want to refresh.
     */
    public void onFileDeleted(File deletedFile, FileDeleteResult result)
    {
        // Only a SUCCESS result triggers a refresh; any other result is ignored.
        if (result == FileDeleteResult.SUCCESS)
        {
            refresh();
        }
    }
}
