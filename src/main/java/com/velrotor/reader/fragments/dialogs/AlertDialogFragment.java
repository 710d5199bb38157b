package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Alert dialog whose buttons are reported to the activity, which must implement
 * {@link AlertDialog2Activity}, with the tag the dialog was shown with.
 */
public class AlertDialogFragment extends DialogFragment {

	public interface AlertDialog2Activity {
		void onPositiveClick(String tag);

		void onNegativeClick(String tag);
	}

	/** Only an ok button, which reports positive. */
	public static AlertDialogFragment newInstance(String tag, int title, int message, int ok) {
		// No negative button, cancelable, no icon.
		return newInstance(title, message, null, true, 0, ok, 0);
	}

	/** Only an ok button, which reports positive. */
	public static AlertDialogFragment newInstance(String tag, int title, String message, int ok) {
		// The message text is shown; the message resource 0 is never read.
		return newInstance(title, 0, message, true, 0, ok, 0);
	}

	/** icon 0: none. */
	public static AlertDialogFragment newInstance(String tag, int title, int message, boolean cancelable, int icon,
			int positive, int negative) {
		return newInstance(title, message, null, cancelable, icon, positive, negative);
	}

	// The tag reported is the one given to show(), which callers pass as tag too.
	private static AlertDialogFragment newInstance(int title, int message, String messageText, boolean cancelable,
			int icon, int positive, int negative) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putInt("message", message);
		args.putString("message_text", messageText);
		args.putInt("icon", icon);
		args.putInt("positive", positive);
		args.putInt("negative", negative);
		fragment.setArguments(args);
		fragment.setCancelable(cancelable);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The text wins over the resource; the resource is read only when the text is null.
		String message = args.getString("message_text");
		DialogInterface.OnClickListener listener = reporter(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt("title"))
				.setMessage(message != null ? message : getString(args.getInt("message")))
				.setPositiveButton(args.getInt("positive"), listener);
		// 0 means no icon.
		if (args.getInt("icon") != 0) {
			builder.setIcon(args.getInt("icon"));
		}
		// 0 means only the positive button.
		if (args.getInt("negative") != 0) {
			builder.setNegativeButton(args.getInt("negative"), listener);
		}
		return builder.create();
	}

	/** Reports the positive button as positive and any other as negative, with the fragment's tag. */
	static DialogInterface.OnClickListener reporter(final DialogFragment fragment) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The activity must implement AlertDialog2Activity, or the cast fails on the
				// click.
				AlertDialog2Activity activity = (AlertDialog2Activity) fragment.getActivity();
				// Any button other than positive, neutral included, counts as negative.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					activity.onPositiveClick(fragment.getTag());
				} else {
					activity.onNegativeClick(fragment.getTag());
				}
			}
		};
	}
}
