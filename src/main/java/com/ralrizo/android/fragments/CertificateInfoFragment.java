/*
 * Displays an X.509 certificate with its trust status, validity dates, names, serial number and
 * usage, and offers issuer and remove buttons. showCertificates completes a lone certificate from
 * RootCertificateStore when it can, builds a CertificatePath with the trust stores, and passes it
 * to displayCertificate, which fills the views cached in onCreateView. showIssuer re-enters
 * showCertificates with a shorter chain, and confirmRemove shows a confirmation dialog.
 * onCreateView must run before a certificate is shown, because it caches the views and opens the
 * cacerts.bks store used there.
 */
package com.ralrizo.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrizo.android.R;
import com.ralrizo.android.certstore.RootCertificateStore;
import com.ralrizo.android.certstore.TrustStore;
import com.ralrizo.android.exceptions.TrustStoreNotFoundException;
import com.ralrizo.android.exceptions.TrustStoreOpenException;
import com.ralrizo.android.listeners.CertificateListener;
import com.ralrizo.android.util.CertificateUtils;
import com.ralrizo.android.util.DialogUtils;
import com.ralrizo.security.cert.CertificatePath;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

public class CertificateInfoFragment extends Fragment {
	public void setListener(final CertificateListener listener) {
		this.listener = listener;
	}

	public void showCertificates(final X509Certificate[] certChain, final boolean isPrivateKey) {
		// Null or empty chains are rejected before any lookup; element 0 is the certificate the
		// path is built for.
		if (certChain == null || certChain.length < 1) throw new IllegalArgumentException("Cannot display a certificate that has no path.");
		try {
			X509Certificate[] displayCertChain = certChain;
			if (displayCertChain.length == 1) {
				// Only a one-element chain is looked up. A stored chain of length 2 or more
				// replaces it, while a null or one-element result keeps the original chain.
				final X509Certificate[] storedCertChain = RootCertificateStore.getInstance(this.getActivity()).findChain(displayCertChain[0]);
				if (storedCertChain != null && storedCertChain.length > 1) displayCertChain = storedCertChain;
			}

			final KeyStore[] trustStores = CertificateUtils.getTrustStores(this.getActivity());
			// Built for element 0 of the chosen chain, with that chain and all trust stores from
			// CertificateUtils passed in and null as the second argument.
			final CertificatePath certPath = CertificatePath.build(displayCertChain[0], null, displayCertChain, trustStores);

			this.displayCertificate(certPath, isPrivateKey);
		}
		catch (final GeneralSecurityException | IOException exception) {
			// Each failure is logged and turned into an error dialog; the views keep whatever
			// certificate they showed before.
			b.a.a_2.b(exception, "Unknown error");
			DialogUtils.showError(this.getActivity(), this.getString(R.string.error_internal));
		}
		catch (final TrustStoreNotFoundException exception) {
			b.a.a_2.b(exception, "Could not find trust store");
			DialogUtils.showError(this.getActivity(), this.getString(R.string.error_no_trust_store));
		}
		catch (final TrustStoreOpenException exception) {
			b.a.a_2.b(exception, "Could not open trust store");
			DialogUtils.showError(this.getActivity(), this.getString(R.string.error_internal_report));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View res = inflater.inflate(R.layout.certificate_info_fragment, container, false);

		this.validFromView = (TextView) res.findViewById(R.id.cert_valid_from);
		this.validUntilView = (TextView) res.findViewById(R.id.cert_valid_until);
		this.issuedToView = (TextView) res.findViewById(R.id.cert_issued_to);
		this.issuedByView = (TextView) res.findViewById(R.id.cert_issued_by);
		this.issuedToDetailsView = (TextView) res.findViewById(R.id.cert_issued_to_details);
		this.issuerDetailsView = (TextView) res.findViewById(R.id.cert_issuer_details);
		this.trustedView = (TextView) res.findViewById(R.id.cert_trusted);
		this.usageView = (TextView) res.findViewById(R.id.cert_usage);
		this.serialView = (TextView) res.findViewById(R.id.cert_sn);

		this.removeButton = (Button) res.findViewById(R.id.remove_button);
		this.issuerButton = (Button) res.findViewById(R.id.view_issuer);

		this.removeButton.setOnClickListener(new RemoveClickListener(this));

		// open the trust store
		try {
			// A failed open leaves keyStore null, which only narrows the remove check in
			// displayCertificate; the screen itself still builds.
			this.keyStore = TrustStore.open(this.getActivity(), "cacerts.bks");
		}
		catch (final Exception exception) {
			this.keyStore = null;
			b.a.a_2.b(exception, "Error getting certificate store");
		}

		return res;
	}

	private void displayCertificate(final CertificatePath certPath, final boolean isPrivateKey) {
		boolean enableRemove = false;
		this.certPath = certPath;

		// display the trust status.
		if (certPath != null) {
			final int trustState = certPath.getStatus();
			boolean isTrusted = false;
			// Bit 0x10000000 is masked out and every other status bit must be clear for the
			// trusted label. For example, status 0x10000000 gives 0 and counts as trusted, while
			// 0x10000001 gives 1 and does not.
			final int baseState = trustState & 0xefffffff;
			if (baseState == 0) isTrusted = true;
			if (isTrusted) {
				this.trustedView.setTextColor(Color.GREEN);
				this.trustedView.setText(this.getString(R.string.cif_cert_is_trusted_status));
			}
			else {
				this.trustedView.setTextColor(Color.RED);
				this.trustedView.setText(this.getString(R.string.cif_cert_untrusted_status));
			}

			// display the valid until and valid from
			final X509Certificate cert = certPath.getCertificate();
			try {
				// checkValidity tests against the current time. Only the colour of the failing
				// side is changed, so the other view keeps the colour it had from earlier.
				cert.checkValidity();
				this.validFromView.setTextColor(Color.GREEN);
				this.validUntilView.setTextColor(Color.GREEN);
			}
			catch (final CertificateExpiredException exception) {
				this.validUntilView.setTextColor(Color.RED);
			}
			catch (final CertificateNotYetValidException exception) {
				this.validFromView.setTextColor(Color.RED);
			}

			// The serial is shown as lower-case hexadecimal without leading zeros, e.g. 255
			// becomes ff.
			this.serialView.setText(cert.getSerialNumber().toString(16));
			this.usageView.setText(CertificateUtils.getUsageDescription(this.getActivity(), cert));

			// format the dates
			final DateFormat dateFormat = DateFormat.getDateTimeInstance();
			final String validFrom = dateFormat.format(cert.getNotBefore());
			this.validFromView.setText(validFrom);
			final String validUntil = dateFormat.format(cert.getNotAfter());
			this.validUntilView.setText(validUntil);

			final String issuedBy = CertificateUtils.getDisplayName(cert.getIssuerDN().getName());
			final String issuedTo = CertificateUtils.getSubjectDisplayName(cert);
			this.issuedByView.setText(issuedBy);
			this.issuedToView.setText(issuedTo);

			final Map<String, String> nameMap = new HashMap<>();
			nameMap.put("1.2.840.113549.1.9.1", "E");


			this.issuedToDetailsView.setText(CertificateInfoFragment.formatNames(cert.getSubjectDN().getName()));
			this.issuerDetailsView.setText(CertificateInfoFragment.formatNames(cert.getIssuerDN().getName()));

			// If there is a certificate chain, allow the users to see the issuing certificate and display it.
			final X509Certificate[] certArray = certPath.getChain();
			// A chain of one has no issuer to step to, so the button is disabled; the listener is
			// given the full chain.
			if (certArray != null && certArray.length > 1) {
				this.issuerButton.setOnClickListener(new IssuerClickListener(this, certArray));
				this.issuerButton.setEnabled(true);
			}
			else this.issuerButton.setEnabled(false);

			// Removal is only offered for certificates found in one of the stores.
			try {
				final RootCertificateStore systemStore = new RootCertificateStore();
				systemStore.load(this.getActivity());
				// Removal is enabled when either RootCertificateStore or the opened cacerts.bks
				// store holds this certificate. A load or lookup failure before any match is
				// printed, and the finally block then leaves the button disabled.
				enableRemove = systemStore.contains(cert);
				if (this.keyStore != null && this.keyStore.contains(cert)) enableRemove = true;
			}
			catch (final IOException exception) {
				exception.printStackTrace();
			}
			catch (final GeneralSecurityException exception) {
				exception.printStackTrace();
			}
			finally {
				this.removeButton.setEnabled(enableRemove);
			}
		}
		else {
			// With no path only the trust line changes; dates, names and buttons keep the values
			// of the previous certificate.
			this.trustedView.setTextColor(Color.YELLOW);
			this.trustedView.setText(this.getString(R.string.cif_cert_unknown_trust_status));
		}
	}

	private void showIssuer(final X509Certificate[] certChain) {
		// Clicks too close together, as judged by DialogUtils.isClickAllowed, are dropped.
		if (!DialogUtils.isClickAllowed(System.currentTimeMillis())) return;
		if (certChain != null && certChain.length > 1) {
			// Create a new array with 1 less element and pass it to the fragment for display.
			final X509Certificate[] issuerChain = new X509Certificate[certChain.length - 1];
			// Copies elements 1 to n-1 down by one, e.g. [leaf, ca, root] becomes [ca, root],
			// which showCertificates shows with isPrivateKey false. A result of length 1 triggers
			// the store lookup there.
			for (int i = 1; i < certChain.length; i++)
				issuerChain[i - 1] = certChain[i];

			this.showCertificates(issuerChain, false);
		}
		else throw new RuntimeException("Self signed certs do not have issuers.");
	}

	private void confirmRemove() {
		// Throttled like showIssuer; the OK choice goes to ConfirmRemoveListener, given this
		// fragment and the host activity, and cancel goes to CancelRemoveListener.
		if (!DialogUtils.isClickAllowed(System.currentTimeMillis())) return;
		final FragmentActivity host = this.getActivity();
		final android.support.v7.app.n builder = new android.support.v7.app.n(host);
		builder.b(this.getString(R.string.cif_cert_remove_prompt_msg))
				.a(false)
				.a(this.getString(R.string.dialog_ok), new ConfirmRemoveListener(this, host))
				.b(this.getString(R.string.dialog_cancel), new CancelRemoveListener(this));
		builder.c();
	}

	private static String formatNames(final String commaSeparatedNames) {
		// Splits on every comma and joins with newlines, keeping spaces, so "CN=A, O=B" becomes
		// "CN=A" and " O=B" on two lines. A comma escaped inside a value splits too, and an empty
		// string stays empty.
		final String[] names = commaSeparatedNames.split(",");
		String res = "";

		for (int i = 0; i < names.length; i++) {
			res += names[i];
			if (i < names.length - 1) res += "\n";
		}

		return res;
	}

	private TextView validFromView;
	private TextView validUntilView;
	private TextView issuedToView;
	private TextView issuedByView;
	private TextView serialView;
	private TextView usageView;
	private TextView trustedView;
	private TextView issuedToDetailsView;
	private TextView issuerDetailsView;
	private Button removeButton;
	private Button issuerButton;

	/** The full certificate information. */
	CertificatePath certPath;

	/** Trust store opened from cacerts.bks, or null if it could not be opened. */
	TrustStore keyStore;
	CertificateListener listener;
}
