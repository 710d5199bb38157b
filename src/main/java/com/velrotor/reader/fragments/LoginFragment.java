/*
 * Fills the four login fields from "user_preferences" when the view is created and writes them
 * back when the button is pressed. After saving, any catalog in the activity's "catalog_id_key"
 * extra is downloaded with the spinner on; without one, the activity finishes. The activity
 * enables or disables the whole form through toggleInterfaceEnabled.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Activity2Fragment;
import com.velrotor.reader.fragments.dialogs.SubscriptionPasswordDialogFragment.SubscriptionPasswordDialogCallback;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.OpenProvisional;

/**
 * Login form: stores email, password, subscription number and alternative input in
 * "user_preferences", then downloads the catalog the activity was started for, or finishes it.
 */
public class LoginFragment extends Fragment implements Activity2Fragment, SubscriptionPasswordDialogCallback {

	/**
	 * Must stay in the same order as the fields array: index 0 is email, 1 password, 2
	 * subscription number and 3 alternative input. Reordering one without the other swaps the
	 * stored values.
	 */
	private static final String[] KEYS = {"user_email", "user_password", "user_subscription_number", "user_alternative_input"};

	private final EditText[] fields = new EditText[KEYS.length];
	private View loginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_fragment, container, false);
		fields[0] = (EditText) view.findViewById(R.id.login_email);
		fields[1] = (EditText) view.findViewById(R.id.login_password);
		fields[2] = (EditText) view.findViewById(R.id.login_subscription_number);
		fields[3] = (EditText) view.findViewById(R.id.login_alternative_input);
		SharedPreferences preferences = getPreferences();
		for (int i = 0; i < KEYS.length; i++) {
			// A key with no stored value shows an empty field.
			fields[i].setText(preferences.getString(KEYS[i], ""));
		}
		loginButton = view.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		return view;
	}

	private SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
	}

	private void login() {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (int i = 0; i < KEYS.length; i++) {
			editor.putString(KEYS[i], fields[i].getText().toString());
		}
		// Committed synchronously, so the values are stored before the download starts or the
		// activity finishes below.
		editor.commit();
		// The host must be an AbstractServerActivity; with any other activity this cast fails.
		AbstractServerActivity activity = (AbstractServerActivity) getActivity();
		Provisional provisional = (Provisional) activity.getIntent().getSerializableExtra("catalog_id_key");
		if (provisional != null) {
			activity.setSpinnerState(true);
			OpenProvisional.startCatalogDownload(activity, provisional);
		} else {
			activity.finish();
		}
	}

	@Override
	public void toggleInterfaceEnabled(boolean enabled) {
		// Needs onCreateView to have run first, because the fields and the button are set there.
		for (EditText field : fields) {
			field.setEnabled(enabled);
		}
		loginButton.setEnabled(enabled);
	}

	@Override
	public void updateEmail(String email) {
		fields[0].setText(email);
	}

	/** Billing stand-in: nothing is bought. */
	@Override
	public boolean requestPurchase() {
		return false;
	}

	@Override
	public boolean requestPurchase(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
