/*
 * Asks for a password in an alert dialog; a match notifies a host activity implementing
 * PasswordCallback or, if the host does not implement it, opens ConfigActivity, and a mismatch
 * shows a short toast.
 */
package com.cynovik.museum.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.museum.ConfigActivity;

public final class PasswordDialog extends DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final EditText password = new EditText(getActivity());
    return new AlertDialog.Builder(getActivity())
        .setTitle("Password")
        .setView(password)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The entry is compared exactly as typed, so surrounding spaces make it fail.
            if ("2009".equals(password.getText().toString())) {
              if (requireActivity() instanceof PasswordCallback) {
                ((PasswordCallback) requireActivity()).onPasswordValid();
              } else {
                startActivity(new Intent(getActivity(), ConfigActivity.class));
              }
            } else {
              Toast.makeText(getActivity(), "Wrong Password", Toast.LENGTH_SHORT).show();
            }
          }
        }).create();
  }

  /**
   * A host activity implements this to take over what happens after a correct entry, replacing the
   * default ConfigActivity launch.
   */
  public interface PasswordCallback {
    void onPasswordValid();
  }
}
