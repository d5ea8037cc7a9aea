/*
 * Displays a set of X.509 certificates in a fragment and returns RESULT_OK to the caller once the
 * fragment reports it is done. launch packs the certificates as a serializable list, adds an
 * "isInstalledPk" flag, and starts this screen from a fragment with request code 103. onStart
 * unpacks the list and rebuilds each certificate from its encoded bytes through a "BC" provider
 * X.509 CertificateFactory before handing the array to the fragment.
 */
package com.ralrizo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ralrizo.android.AppComponent;
import com.ralrizo.android.R;
import com.ralrizo.android.events.CertificateEvent;
import com.ralrizo.android.fragments.CertificateInfoFragment;
import com.ralrizo.android.listeners.CertificateListener;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertificateInfoActivity extends AppCompatActivity implements CertificateListener {

	private X509Certificate[] certificates;
	/**
	 * Set from the intent extra in onStart.
	 */
	private boolean installedPk = false;

	public static void launch(Fragment from, X509Certificate[] certificates, boolean isInstalledPk) {
		Intent intent = new Intent(from.i(), CertificateInfoActivity.class);

		putCertificates(intent, certificates, isInstalledPk);
		from.startActivityForResult(intent, 103);
	}

	/**
	 * Copies the array into an ArrayList, keeping the input order, so it can travel as a
	 * serializable intent extra. A null array throws NullPointerException when its length is read.
	 */
	private static void putCertificates(Intent intent, X509Certificate[] x509Certificates, boolean isInstalledPk) {
		ArrayList<Certificate> invalidCerts = new ArrayList<>(x509Certificates.length);

		for (X509Certificate x509Certificate : x509Certificates) {
			invalidCerts.add(x509Certificate);
		}

		intent.putExtra("certificate", invalidCerts);
		intent.putExtra("isInstalledPk", isInstalledPk);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.certificate_info_activity);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		AppComponent.getInstance().inject(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		installedPk = getIntent().getExtras().getBoolean("isInstalledPk");

		CertificateInfoFragment infoFragment = (CertificateInfoFragment)getSupportFragmentManager().findFragmentById(R.id.ciFrag);

		// Read back as the ArrayList that launch stored under "certificate". The cast is
		// unchecked.
		ArrayList<Certificate> invalidCerts = (ArrayList<Certificate>)getIntent().getExtras().getSerializable(
				"certificate"
		);

		// The array has the same size as the list, so a list of two certificates gives two slots,
		// which the loop fills in order.
		certificates = new X509Certificate[invalidCerts.size()];

		try {
			// getInstance asks for the "BC" provider by name, so the rebuilt certificates come
			// from that provider's X.509 factory.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");

			for (int i = 0; i < invalidCerts.size(); i++) {
				certificates[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(invalidCerts.get(i)
						.getEncoded()));
			}
		} catch (Exception ce) {
		}

		// Registering this activity lets the fragment's done event reach onDone.
		infoFragment.setListener(this);

		if (certificates != null && certificates.length > 0) {
			infoFragment.showCertificates(certificates, true);
		}

	}

	@Override
	public void onDone(CertificateEvent event) {
		// The launching intent is returned unchanged as the result data.
		Intent intent = getIntent();

		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
