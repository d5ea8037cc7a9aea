package com.ralrizo.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.R;
import com.ralrizo.android.adapters.CertificateAdapter;

/**
 * Custom view for displaying certificates in a list.
 */
public class CertificateListLayout extends LinearLayout {

    private ListView listView;

    private TextView emptyView;

    private View progressView;

    /**
     * Instantiates a new {@code CertificateListLayout}.
     *
     * @param context The context in which to instantiate the view.
     */
    public CertificateListLayout(Context context) {
        super(context);
        initViews();
    }

    /**
     * Instantiates a new {@code CertificateListLayout}.
     *
     * @param context The context in which to instantiate the view.
     * @param attrs The attrs to set on the view.
     */
    public CertificateListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Both constructors inflate the same layout into this view. The layout must contain
     * android.R.id.list, android.R.id.empty and R.id.list_view_progress, or the casts and calls
     * below fail.
     */
    private void initViews() {
        View.inflate(getContext(), R.layout.certificate_list_layout, this);

        emptyView = (TextView) findViewById(android.R.id.empty);

        progressView = findViewById(R.id.list_view_progress);

        listView = (ListView) findViewById(android.R.id.list);
        // From here on, the ListView shows or hides the empty view depending on whether the
        // adapter is empty.
        listView.setEmptyView(emptyView);
    }

    /**
     * Set the OnItemClickListener for this view.
     *
     * @param listener The listener to set.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * Sets the certificate list adapter for this view.
     *
     * @param adapter The adapter to set on the contained view.
     */
    public void setAdapter(CertificateAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Sets the text shown when the list is empty.
     *
     * @param id The string resource id of the empty text message.
     */
    public void setEmptyText(int id) {
        emptyView.setText(id);
    }

    /**
     * Sets the view to the "loading..." state.
     */
    public void showProgress() {
        // The empty view is hidden as well, so the empty message and the spinner never show at the
        // same time.
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the view to the default state.
     */
    public void showList() {
        // The empty view's visibility is not set here; the ListView updates it when the adapter's
        // data changes.
        listView.setVisibility(View.VISIBLE);

        progressView.setVisibility(View.GONE);
    }
}
