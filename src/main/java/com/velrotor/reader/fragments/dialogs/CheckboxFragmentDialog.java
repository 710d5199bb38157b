/*
 * Builds a yes/no dialog with a custom title layout and a check box whose text comes from the
 * arguments. Both buttons go through AlertDialogFragment.reporter, so yes reaches onPositiveClick
 * and no reaches onNegativeClick, each with the dialog's tag. The handler can then read the box
 * with isChecked.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.velrotor.reader.R;

/**
 * Yes/no dialog with a custom title and a check box; the answer goes to the activity's
 * {@link AlertDialogFragment.AlertDialog2Activity} with the dialog's tag.
 */
public class CheckboxFragmentDialog extends DialogFragment {

	/**
	 * Set only in onCreateDialog, so isChecked works only once the dialog has been created.
	 */
	private CheckBox checkBox;

	public static CheckboxFragmentDialog newInstance(int titleLayout, int checkboxText) {
		CheckboxFragmentDialog fragment = new CheckboxFragmentDialog();
		Bundle args = new Bundle();
		args.putInt("title_layout", titleLayout);
		args.putInt("checkbox_text", checkboxText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.checkbox, null);
		checkBox = (CheckBox) view.findViewById(R.id.skip);
		checkBox.setText(getArguments().getInt("checkbox_text"));
		DialogInterface.OnClickListener listener = AlertDialogFragment.reporter(this);
		return new AlertDialog.Builder(getActivity())
				.setCustomTitle(inflater.inflate(getArguments().getInt("title_layout"), null))
				.setView(view)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.create();
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}
}
