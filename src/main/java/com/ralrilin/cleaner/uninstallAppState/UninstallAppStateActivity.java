/*
 * Hosts a dialog about an uninstalled package named by the intent extra and acts on the user's
 * answer. Confirming restarts the app at SplashScreen in a fresh task with a fixed action;
 * cancelling just closes this activity. Back presses are ignored, and the dialog is not
 * cancellable, so its buttons are the way out.
 */
package com.ralrilin.cleaner.uninstallAppState;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.ralrilin.cleaner.main.SplashScreen;
import com.ralrilin.cleaner.uninstallAppState.UninstallDialogFragment.UninstallDialogListener;
import com.ralrilin.cleaner.utils.LocaleHelper;

public class UninstallAppStateActivity
    extends AppCompatActivity
    implements UninstallDialogListener {

  @Override
  public void onBackPressed() {
    // Do nothing
  }

  @Override
  public void onDialogConfirmed(DialogFragment dialog) {
    Intent intent = new Intent(this, SplashScreen.class);
    // NEW_TASK with CLEAR_TASK clears the existing task, so SplashScreen starts as its root.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.setAction("procleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE");
    startActivity(intent);
    finish();
  }

  @Override
  public void onDialogCancelled(DialogFragment dialog) {
    dialog.dismiss();
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // LocaleHelper runs before super.onCreate so its setup comes before the activity's own.
    LocaleHelper.onAttach(this);
    super.onCreate(savedInstanceState);

    if (getIntent() != null) {
      String packageName = getIntent().getStringExtra("extra_uninstall_package_name");
      // A missing or empty extra shows no dialog.
      if (!TextUtils.isEmpty(packageName)) {
        showUninstallDialog(packageName);
      }
    }
  }

  private void showUninstallDialog(String packageName) {
    DialogFragment uninstallDialog = UninstallDialogFragment.newInstance(packageName);
    uninstallDialog.setCancelable(false);
    uninstallDialog.show(getSupportFragmentManager(), "UninstallAppMainDialogFragment");
  }
}
