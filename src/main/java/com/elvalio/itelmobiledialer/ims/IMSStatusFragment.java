/*
 * Lets the user pick one of four presence states and edit a free-text status note, next to the
 * owner's contact photo. onCreateView inflates the layout and reads the "MobileDialer"
 * preferences. It then restores the saved state through loadCheckedViewControl, which relies on
 * currentPresenceText already being found because CheckedViewControl writes to it. Choosing a
 * state, or confirming the note dialog, calls setStatus, which sends a local broadcast, saves both
 * values and shows a toast. The static presence_status and presence_note fields hold the current
 * values and are shared by every instance.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.senatel.bbcall.R;

public class IMSStatusFragment extends Fragment implements View.OnClickListener {
	/**
	 * Applied as a length filter in the edit dialog, so pasting 600 characters keeps only the
	 * first 500.
	 */
	private static final int STATUS_MAX_LENGTH = 500;
	private SharedPreferences pref;
	private ViewGroup layout = null;
	private LinearLayout statusLayout;
	/**
	 * checkedItem remembers which option is currently checked, so selecting it again does not
	 * toggle it off.
	 */
	private CheckedTextView checkAvailable, checkBusy, checkOffline,
			checkAway, checkedItem = null;
	private TextView currentPresenceText, statusText;
	private ImageButton setStatusButton;
	/**
	 * Static, so the value last set here is visible to any code in the process; CheckedViewControl
	 * and loadCheckedViewControl write it.
	 */
	public static String presence_status = "";
	public static String presence_note = "";
	private ImageView ownerImage;

	public static Fragment newInstance(Context context) {
		IMSStatusFragment f = new IMSStatusFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = (ViewGroup) inflater.inflate(
				R.layout.ims_status_change_new_layout, null);

		// Must be assigned before loadCheckedViewControl, which reads the saved status and note
		// from it.
		pref = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		statusText = (TextView) layout.findViewById(R.id.ims_status_textview);
		currentPresenceText = (TextView) layout.findViewById(R.id.ims_status_current_state);
		
		// Runs after currentPresenceText is found, because CheckedViewControl sets that label's
		// text and icon.
		loadCheckedViewControl();
		
		statusLayout = (LinearLayout) layout.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		statusText.setText(SmiledText.getSmiledText(getActivity(),
				pref.getString("presence_note", "")));

		ownerImage = (ImageView) layout.findViewById(R.id.ownerImage);

		// A null URI means no owner photo was found, so the placeholder drawable is shown instead.
		Uri ownerPhotouri = ContactEngine.getOwnerPhotouri(getActivity());
		if (ownerPhotouri != null) {
			ownerImage.setImageURI(ownerPhotouri);

		} else {
			ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		
		return layout;

	}

	public void setStatus() {
		final Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
    	intent.setPackage(requireActivity().getPackageName());
		// The note is read from the label before broadcasting, so the static presence_note is
		// already current when the intent goes out.
		presence_note = statusText.getText().toString();
		intent.putExtra("changestatus", new String[] {});

		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		// Both keys are saved so that loadCheckedViewControl restores the same state the next time
		// the view is created; commit() writes synchronously.
		pref.edit().putString("presence_note", presence_note)
				.putString("presence_status", presence_status).commit();
		statusText.setTextKeepState(SmiledText.getSmiledText(getActivity(),
				presence_note));

		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG)
				.show();
		
	}

	@Override
	public void onClick(View view) {
		// Only the four check views and statusLayout register this listener, so any other id here
		// is a presence option.
		int id = view.getId();
		if (id != R.id.ims_status_layout) {
			CheckedViewControl(view.getId());
			setStatus();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_status);
			final EditText dialogEditText = new EditText(getActivity());
			// The dialog starts with the current note and puts the cursor at its end.
			dialogEditText.setText(statusText.getText().toString());
			dialogEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(STATUS_MAX_LENGTH) });
			dialogEditText.setSelection(dialogEditText.getText().toString().length());
			builder.setView(dialogEditText);
			builder.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// setStatus reads the note back from statusText, so the label must be
							// updated first.
							statusText.setText(dialogEditText.getText()
									.toString());
							setStatus();
						}
					});
			// Cancel leaves the note and the saved preferences unchanged.
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
			
		}

	}
	
	
	private void loadCheckedViewControl(){
		checkAvailable = (CheckedTextView) layout.findViewById(R.id.ims_status_available_chek);
		checkAvailable.setOnClickListener(this);
		checkBusy = (CheckedTextView) layout.findViewById(R.id.ims_status_busy_chek);
		checkBusy.setOnClickListener(this);
		checkAway = (CheckedTextView) layout.findViewById(R.id.ims_status_away_chek);
		checkAway.setOnClickListener(this);
		checkOffline = (CheckedTextView) layout.findViewById(R.id.ims_status_offline_chek);
		checkOffline.setOnClickListener(this);
		// Defaults to "available" when nothing is saved. A saved value matching none of the four
		// leaves every option unchecked and the label unset.
		presence_status = pref.getString("presence_status", "available");
		presence_note = pref.getString("presence_note", "");
		if(presence_status.equals("available")){
			CheckedViewControl(R.id.ims_status_available_chek);
		}else if(presence_status.equals("busy")){
			CheckedViewControl(R.id.ims_status_busy_chek);
		}else if(presence_status.equals("away")){
			CheckedViewControl(R.id.ims_status_away_chek);
		}else if(presence_status.equals("closed")){
			CheckedViewControl(R.id.ims_status_offline_chek);
		}
	}
	
	// Checks the chosen presence option, unchecks the others and updates the current presence label
	private void CheckedViewControl(int id){
		// An id outside the four cases leaves selectedCheckedTextView null, so nothing is changed.
		CheckedTextView [] views = {checkAvailable,checkBusy,checkAway,checkOffline}; 
		CheckedTextView selectedCheckedTextView = null;
		int drawableLeft = 0;
		switch(id){
			case R.id.ims_status_available_chek:
				selectedCheckedTextView = checkAvailable;
				presence_status = "available";
				drawableLeft = android.R.drawable.presence_online;
				break;
			
			case R.id.ims_status_busy_chek:
				selectedCheckedTextView = checkBusy;
				presence_status = "busy";
				drawableLeft = android.R.drawable.presence_busy;
				break;
			
			case R.id.ims_status_away_chek:
				selectedCheckedTextView = checkAway;
				presence_status = "away";
				drawableLeft = android.R.drawable.presence_away;
				break;
			
			case R.id.ims_status_offline_chek:
				selectedCheckedTextView = checkOffline;
				presence_status = "closed";
				drawableLeft = android.R.drawable.presence_offline;
				break;	
			}
			
			if(selectedCheckedTextView != null){
				// Unchecks every option other than the selected one.
				for (int i = 0; i < views.length; i++) {
					if(views[i] != selectedCheckedTextView){
						if(selectedCheckedTextView.getId() != views[i].getId()){
							if(views[i].isChecked()){
								views[i].toggle();
							}
						}
					}
				}
				// Example: with busy checked, tapping busy again finds checkedItem equal to
				// checkBusy and skips the toggle, so it stays checked. Tapping away instead
				// unchecks busy in the loop, toggles away on and records it.
				if(checkedItem != selectedCheckedTextView){
					selectedCheckedTextView.toggle();
					checkedItem = selectedCheckedTextView;
				}
				currentPresenceText.setText(selectedCheckedTextView.getText().toString());
				// The third argument places the presence icon on the right side of the label.
				currentPresenceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableLeft, 0);
			}	
			
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hideKeypad();
	}
	private void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the fragment's view to dismiss the keyboard that the note
		// dialog may have opened, so it does not stay up after leaving.
		imm.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}
	
	
	

}
