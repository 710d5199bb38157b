package com.velrotor.reader.fragments.dialogs;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

/** Holds the callback of the login's subscription and purchase parts. */
public class SubscriptionPasswordDialogFragment extends DialogFragment {

	/**
	 * LoginFragment implements this; its purchase methods always return false.
	 */
	public interface SubscriptionPasswordDialogCallback {
		void updateEmail(String email);

		boolean requestPurchase();

		boolean requestPurchase(int requestCode, int resultCode, Intent data);
	}
}
