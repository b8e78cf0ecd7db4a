/*
 * Password gate of the privacy album. The no-photo flag travels in the fragment arguments, and
 * onCreate reads it before onCreateView builds the matching view. Results go to the host activity
 * through PrivacyPwdCheckFragmentCallback. A right password hides the keyboard and reports
 * success; a wrong one clears the input and shows an error tip.
 */
package com.yy.yyalbum.privacy;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.yy.yyalbum.R;
import com.yy.yyalbum.YYAlbumBaseFragment;

/**
 * Password screen of the privacy album: the user types the login password and confirms with the
 * keyboard's done key. In no-photo mode (already checked, but the album is empty) the input is
 * hidden and a link leads back to the other photos.
 */
public class PrivacyPwdCheckFragment extends YYAlbumBaseFragment implements TextView.OnEditorActionListener,
		View.OnClickListener {

	public interface PrivacyPwdCheckFragmentCallback {
		void onPwdConfirmSuccess();

		void onQuitWithPwdConfirmSuccess();
	}

	private static final String KEY_NO_PHOTO = "noPhoto";

	private PrivacyPwdCheckFragmentCallback mCallback;
	private boolean mNoPhoto;
	private EditText mPwdInput;
	private TextView mTip;

	/**
	 * The flag is put in the arguments because the system restores them when it recreates the
	 * fragment.
	 */
	public static PrivacyPwdCheckFragment newInstance(boolean noPhoto) {
		PrivacyPwdCheckFragment fragment = new PrivacyPwdCheckFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_NO_PHOTO, noPhoto);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement the interface leaves the callback null; each call on it
		// is guarded, so such a host simply gets no reports.
		if (activity instanceof PrivacyPwdCheckFragmentCallback) {
			mCallback = (PrivacyPwdCheckFragmentCallback) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment without arguments runs in password mode.
		mNoPhoto = getArguments() != null && getArguments().getBoolean(KEY_NO_PHOTO);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_privacypwdcheck, container, false);
		mTip = (TextView) v.findViewById(R.id.privacytiptextview);
		mPwdInput = (EditText) v.findViewById(R.id.privacypwdinputview);
		mPwdInput.setOnEditorActionListener(this);
		View lookFor = v.findViewById(R.id.lookforunprivacytxt);
		lookFor.setOnClickListener(this);
		if (mNoPhoto) {
			v.findViewById(R.id.privacypwdview).setVisibility(View.GONE);
			mTip.setText(R.string.empty_view_tip);
			lookFor.setVisibility(View.VISIBLE);
		} else {
			mTip.setText(R.string.input_password_tip);
			lookFor.setVisibility(View.GONE);
		}
		return v;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// An enter key may arrive as a KeyEvent with another action id instead of the done action.
		// Only the key-down counts, so one press checks the password once rather than twice.
		boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
			// Other editor actions are left to the EditText's default handling.
			return false;
		}
		if (getModel(PrivacyModel.class).checkPassword(mPwdInput.getText().toString())) {
			hideKeyboard();
			if (mCallback != null) {
				mCallback.onPwdConfirmSuccess();
			}
		} else {
			// The input is cleared, so the password must be typed again in full.
			mPwdInput.setText("");
			mTip.setText(R.string.password_error);
		}
		// Consuming the action skips the default done handling, so the keyboard stays up after a
		// wrong password.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lookforunprivacytxt) {
			if (mCallback != null) {
				mCallback.onQuitWithPwdConfirmSuccess();
			}
			// getActivity() is null when the fragment is not attached.
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}
}
