/*
 * Builds a non-cancellable custom alert dialog that names an app by its shortened package name and
 * reports OK or cancel to the hosting activity. newInstance stores the package name in the
 * arguments, and onAttach casts the host to UninstallDialogListener. onCreateDialog renders the
 * name in a colored span, and each button notifies the listener before dismissing.
 */
package com.ralrilin.cleaner.uninstallAppState;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ralrilin.cleaner.R;

public class UninstallDialogFragment
    extends DialogFragment {

  private UninstallDialogListener listener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host must implement the listener; otherwise attaching fails with a ClassCastException
      // that names the context.
      listener = (UninstallDialogListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement UninstallAppMainDialogListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View customView = getActivity().getLayoutInflater()
                         .inflate(R.layout.uninstall_dialog_main_fragment, null);
    builder.setView(customView);

    if (getArguments() != null) {
      // The unknown-app text is used when the argument is missing or null, and either value is
      // then shortened by trimPackageName.
      String packageName = trimPackageName(getArguments().getString("package_name", getString(R.string.unknownAppName)));
      timber.log.Timber.tag("QWERTY").d(packageName);
      // color as hex without the alpha part
      String bodyTextColor = String.format("%x", getResources().getColor(R.color.lightTextColor12))
                                   .substring(2);
      TextView text = customView.findViewById(R.id.tvMessage);
      // The shortened name is wrapped in a font tag with that color and substituted into the
      // message, and Html.fromHtml turns the markup into styled text.
      text.setText(Html.fromHtml(getString(R.string.uninstallMainDialogText,
                                           String.format("<font color=\"#%s\">%s</font>", bodyTextColor, packageName))), TextView.BufferType.SPANNABLE);
    }

    // Set ok button click listener
    Button okButton = customView.findViewById(R.id.btnOk);
    okButton.setText(R.string.oopsJunkCleanerButtonOk);
    okButton.setOnClickListener(this::onOkClicked);
    // Set cancel button click listener
    Button cancelButton = customView.findViewById(R.id.btnCancel);
    cancelButton.setText(R.string.dialogCancelButton);
    cancelButton.setOnClickListener(this::onCancelClicked);
    builder.setCancelable(false);

    AlertDialog dialog = builder.create();
    if (dialog.getWindow() != null) {
      // A transparent window background leaves only the custom layout's own background visible.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    return dialog;
  }

  @Override
  public void onDetach() {
    // With the listener cleared, later button clicks neither notify nor dismiss.
    listener = null;
    super.onDetach();
  }

  private void onOkClicked(View v) {
    if (listener != null) {
      listener.onDialogConfirmed(this);
      dismiss();
    }
  }

  private void onCancelClicked(View v) {
    if (listener != null) {
      listener.onDialogCancelled(this);
      dismiss();
    }
  }

  public static UninstallDialogFragment newInstance(String packageName) {
    UninstallDialogFragment f = new UninstallDialogFragment();
    Bundle args = new Bundle();
    args.putString("package_name", packageName);
    f.setArguments(args);
    return f;
  }

  // keeps at most the first three non-empty parts of the package name
  private String trimPackageName(String packageName) {
    // Limit 4 leaves any remainder, dots included, in the fourth part, e.g.
    // "com.example.app.feature.x" splits into com, example, app and feature.x, and the loop stops
    // after app, giving "com.example.app". Empty parts are skipped and a trailing dot is removed,
    // so "a..b" gives "a.b".
    String[] split = packageName.split("\\.", 4);
    StringBuilder sb = new StringBuilder();
    short level = 0;
    for (String chunk : split) {
      if (!chunk.isEmpty()) {
        sb.append(chunk);
        // level++ compares the old value, so the loop breaks right after the third part, before
        // its dot is added.
        if (level++ == 2) {
          break;
        }
        sb.append('.');
      }
    }
    if (sb.length() != 0 && sb.charAt(sb.length() - 1) == '.') {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }

  public interface UninstallDialogListener {

    void onDialogConfirmed(DialogFragment dialog);

    void onDialogCancelled(DialogFragment dialog);
  }
}
