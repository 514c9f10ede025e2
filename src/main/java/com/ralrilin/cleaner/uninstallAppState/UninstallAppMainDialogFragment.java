/*
 * Shows a confirmation dialog about uninstalling an app that the user cannot cancel. Its message
 * names the app by the last segment of its package name, drawn in a theme color. The host activity
 * must implement UninstallAppMainDialogListener: onAttach captures it, onDetach clears it, and the
 * OK and Cancel buttons forward clicks to it with this fragment. Build instances through
 * newInstance so that the package name arrives in the arguments bundle.
 */
package com.ralrilin.cleaner.uninstallAppState;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ralrilin.cleaner.R;

public class UninstallAppMainDialogFragment extends DialogFragment
{
	public interface UninstallAppMainDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);
		void onDialogNegativeClick(DialogFragment dialog);
	}
	/**
	 * Bundle key under which newInstance stores the package name and onCreateDialog reads it back.
	 */
	private static final String PACKAGE_NAME = "package_name";

	public static UninstallAppMainDialogFragment newInstance(String pkgName) {
		UninstallAppMainDialogFragment result = new UninstallAppMainDialogFragment();
		Bundle args = new Bundle();
		args.putString(PACKAGE_NAME, pkgName);
		result.setArguments(args);
		return result;
	}

	/**
	 * Host callback, set in onAttach and nulled in onDetach, so clicks are checked against null
	 * before being forwarded.
	 */
	private UninstallAppMainDialogListener listener;
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.uninstall_dialog_main_fragment, null);
		builder.setView(view);
		if (getArguments() != null) {
			// Falls back to the unknown-app string when the key is missing or maps to null.
			String pkgName = getArguments().getString(PACKAGE_NAME, getString(R.string.unknownAppName));
			// Picks the segment after the last dot, e.g. "com.example.notes" has its last dot at
			// 11, so the name starts at 12 and gives "notes"; with no dot, -1 becomes 0 and the
			// whole string is kept.
			int nameIndex = pkgName.lastIndexOf(".");
			nameIndex = nameIndex == -1 ? 0 : nameIndex + 1;
			String appName = pkgName.substring(nameIndex);
			// Upper-cases the first character only, so "notes" becomes "Notes".
			appName = appName.substring(0, 1).toUpperCase() + appName.substring(1);
			int color = getResources().getColor(R.color.lightTextColor12);
			// The color int is ARGB, and "%x" prints it as hex, so dropping the first two digits
			// removes the alpha byte, e.g. 0xFF336699 becomes "ff336699" and then "336699".
			String hex = String.format("%x", color).substring(2);
			String formattedAppName = String.format("<font color=\"#%s\">%s</font>", hex, appName);
			TextView tvMessage = view.findViewById(R.id.tvMessage);
			// The resource string gets the font-tagged name as its argument, and Html.fromHtml
			// turns the tag into a colored span.
			tvMessage.setText(Html.fromHtml(getString(R.string.uninstallMainDialogText, formattedAppName)),
					TextView.BufferType.SPANNABLE);
		}

		Button btnOk = view.findViewById(R.id.btnOk);
		btnOk.setText(R.string.oopsJunkCleanerButtonOk);
		btnOk.setOnClickListener(view1 -> {
			if (listener != null) {
				listener.onDialogPositiveClick(UninstallAppMainDialogFragment.this);
			}
		});

		Button btnCancel = view.findViewById(R.id.btnCancel);
		btnCancel.setText(R.string.dialogCancelButton);
		btnCancel.setOnClickListener(view1 -> {
			if (listener != null) {
				listener.onDialogNegativeClick(UninstallAppMainDialogFragment.this);
			}
		});

		// Only the two buttons can end the dialog; back presses and outside taps do not dismiss
		// it.
		builder.setCancelable(false);
		AlertDialog result = builder.create();
		if (result.getWindow() != null) {
			// Makes the window transparent so that only the inflated layout's own background
			// shows.
			result.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return result;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the callback interface fails here at attach time,
			// with a message naming the required interface.
			listener = (UninstallAppMainDialogListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement UninstallAppMainDialogListener");
		}
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}
}
