package com.ralrizo.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrizo.android.util.Defs;
import com.ralrizo.android.util.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * This fragment is used to display a list of private key certificates that were
 * imported by the app and to allow the user to import more private key certificates.
 */
public class CertificateSettingsFragment extends Fragment implements CertificateRemovedListener {

  private final static String TAG = "CertificateSettingsFragment";

  // the list view to display the private keys
  private CertificateListView certsLv;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "CertificateSettingsFragment created.");
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.certificate_settings_fragment, container, false);

    // The list view is built before refresh() so that setModel() has a target. The keystore is
    // reloaded every time the view is created.
    certsLv = new CertificateListView(this, (ListView) v.findViewById(android.R.id.list), null, true);
    refresh();

    return v;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstance) {
    // The add button is looked up in the activity's layout, not in this fragment's view, so it
    // must exist once the activity is created.
    final Button addButton = (Button) getActivity().findViewById(R.id.add_button);
    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onAddButtonClicked();
      }
    });
    super.onActivityCreated(savedInstance);
  }

  private void onAddButtonClicked() {
    // display a file browser dialog and request selection of a private key
    DisplayUtils.displayPrivateKeySelect(this);
  }

  public CertificateSelectionChangedListener getCertificateSelectionChangedListener() {
    return certsLv.getCertificateSelectionChangedListener();
  }

  public void setCertificateSelectionChangedListener(CertificateSelectionChangedListener certificateSelectionChangedListener) {
    certsLv.setCertificateSelectionChangedListener(certificateSelectionChangedListener);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      // ARC_PRIVATE_KEY_SELECTION carries the chosen path in the "selDir" extra. A path that no
      // longer exists is ignored silently; only a missing extra shows the import warning.
      case Defs.ARC_PRIVATE_KEY_SELECTION:
        if (data != null) { // data is null if user hits back or cancel
          String selection = data.getExtras().getString(FileSelectionActivity.EXTRA_SELECTED_ITEM);
          if (selection != null) { // not sure if we need this precaution
            final File file = new File(selection);
            if (file.exists()) {
              // display the dialog to import a private key
              displayPrivateKeyImport(file);
            }
          } else {
            DisplayUtils.displayWarning(getActivity(), getString(R.string.csf_pk_import_failed_dlg_msg));
          }
        }
        break;
      // ARC_CERTIFICATE_INFO only reloads the list from the keystore.
      case Defs.ARC_CERTIFICATE_INFO:
        // certificate removed, update ui
        refresh();
        break;
      default:
        break;
    }
  }

  /**
   * Displays a password dialog so to import the private key
   *
   * @param p12File    PKCS#12 keystore from which to read the private key
   */
  public void displayPrivateKeyImport(final File p12File) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(getString(R.string.csf_pk_import_dlg_title));
    builder.setMessage(getString(R.string.csf_pk_import_dlg_pwd_prompt_msg));

    // this input field is used to collect the certificate password from the user
    final EditText input = new EditText(getActivity());
    // Single line, so Enter does not add a newline to the password.
    input.setSingleLine();
    input.setTransformationMethod(new PasswordTransformationMethod());
    input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    builder.setView(input);

    // suppress the ability to cancel (hit back or outside) this dialog.
    // the user must click on either submit or cancel
    builder.setCancelable(false);

    builder.setPositiveButton(this.getString(R.string.csf_pk_import_dlg_confirm_button_label), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onPasswordSubmit(input, p12File);
      }
    });

    // Cancel only hides the keyboard; the builder's button closes the dialog and nothing is
    // imported.
    builder.setNegativeButton(this.getString(R.string.csf_pk_import_dlg_cancel_button_label), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // hide the soft keyboard manually
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
      }
    });

    builder.create();

    final AlertDialog dlg = builder.create();

    input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard submits like the positive button. The dialog is dismissed here
        // because no button click closes it on this path.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          onPasswordSubmit(input, p12File);
          dlg.dismiss();
        }

        // Returning false leaves the key event to the default handling.
        return false;
      }
    });

    dlg.show();
  }

  /**
   * Import the private key using the password entered by the user and
   * display a message telling whether the import succeeded.
   */
  private void onPasswordSubmit(final EditText password, final File p12File) {
    // This early return happens before the try, so the finally block does not run and the keyboard
    // stays open.
    if (password.getText() == null) {
      return;
    }

    try {
      // The list is refreshed and success is reported only if addKey() throws nothing. Every
      // checked failure shows the same warning.
      PrivateKeyMgr.addKey(getActivity(), p12File, password.getText().toString().toCharArray());
      // update the application state by updating the ui
      refresh();
      DisplayUtils.displayInfo(getActivity(), getString(R.string.csf_pk_import_success_dlg_title), getString(R.string.csf_pk_import_success_dlg_msg));
    } catch (KeyStoreException e) {
      DisplayUtils.displayWarning(getActivity(), getString(R.string.csf_pk_import_failed_dlg_msg));
    } catch (IOException e) {
      DisplayUtils.displayWarning(getActivity(), getString(R.string.csf_pk_import_failed_dlg_msg));
    } catch (NoSuchAlgorithmException e) {
      DisplayUtils.displayWarning(getActivity(), getString(R.string.csf_pk_import_failed_dlg_msg));
    } catch (CertificateException e) {
      DisplayUtils.displayWarning(getActivity(), getString(R.string.csf_pk_import_failed_dlg_msg));
    } catch (UnrecoverableKeyException e) {
      DisplayUtils.displayWarning(getActivity(), getString(R.string.csf_pk_import_failed_dlg_msg));
    } finally {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
    }
  }

  /**
   * Reloads the stored private keys into the list. On any load failure the error is logged, a
   * warning is shown and the list keeps its previous model.
   */
  private void refresh() {
    try {
      KeyStore privateKeys = PrivateKeyMgr.load(getActivity());
      certsLv.setModel(privateKeys);
    } catch (CertificateException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg), true);
    } catch (IOException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg), true);
    } catch (KeyStoreException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg), true);
    } catch (NoSuchAlgorithmException e) {
      Log.w(TAG, e);
      DisplayUtils.displayWarning(getActivity(), getString(R.string.global_internal_err_dlg_msg), true);
    }

  }

  /**
   * Removing a certificate from the list reloads the whole keystore.
   */
  @Override
  public void onCertificateRemoved(CertificateRemovedEvt evt) {
    refresh();
  }
}
