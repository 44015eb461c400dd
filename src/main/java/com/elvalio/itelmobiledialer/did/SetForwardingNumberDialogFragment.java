/*
 * Dialog that collects a forwarding phone number and hands it, prefixed with the chosen country
 * dialing code, to a listener. Tapping the country row opens CountrySelectionActivity, and its
 * result fills in the code, name and flag views. OK passes the combined number to onOk, Cancel
 * calls onCancel, and any dismissal then calls onDismiss. Callbacks are skipped unless
 * setForwardedNumberDialogListener was called first.
 */
package com.elvalio.itelmobiledialer.did;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.senatel.bbcall.R;

public class SetForwardingNumberDialogFragment extends DialogFragment {
    private EditText number;
    private TextView countryCodeTv;
    private TextView countryTv;

    private ImageView countryImage;
    private RelativeLayout countryLayout;

    /**
     * Optional; while it is null the buttons only close the dialog.
     */
    private GlobalNumberSettingsFragment.ForwardedNumberDialogListener forwardedNumberDialogListener;


    //Country selection code
    public static final int COUNTRY_SELECTION_CODE = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back press and outside taps are disabled, so in this code the dialog closes only through
        // the OK and Cancel buttons.
        getDialog().setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.set_forwarded_number_dialog, container, false);
        initView(view);
        return view;
    }

    private void initView(final View view) {
        number = view.findViewById(R.id.number);

        countryCodeTv = view.findViewById(R.id.country_code);
        countryTv = view.findViewById(R.id.country_name);
        countryImage = view.findViewById(R.id.flag);
        countryLayout = view.findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), CountrySelectionActivity.class);
                // Started from the fragment rather than the activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(intent, COUNTRY_SELECTION_CODE);
            }
        });

        view.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input that is empty after trimming shows a toast and leaves the dialog open.
                if(!number.getText().toString().trim().isEmpty()) {
                    if (forwardedNumberDialogListener != null) {
                        String rawNum = number.getText().toString().trim();
                        String num;
                        // Drops a single leading zero, e.g. code "+44" and input "07700900" give
                        // "+447700900"; input "0044…" keeps one zero.
                        if(rawNum.startsWith("0")){
                            num = rawNum.substring(1);
                        }else {
                            num = rawNum;
                        }

                        // Uses the code text exactly as displayed, which is the layout's initial
                        // text if no country was picked.
                        rawNum = countryCodeTv.getText().toString()+num;

                        Log.d("ForwardingNumber", "onClick: " + rawNum);
                        forwardedNumberDialogListener.onOk(rawNum);
                    }
                    // Closes the dialog even when no listener is set.
                    dismiss();
                } else {
                    Toast.makeText(getActivity(), "Number cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardedNumberDialogListener != null) {
                    forwardedNumberDialogListener.onCancel();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Intent data is read only on RESULT_OK. The one index from the country name selects both
        // the dialing code and the flag, so the two CountryCodes arrays must stay aligned.
        if(requestCode == COUNTRY_SELECTION_CODE &&  resultCode == Activity.RESULT_OK){
            String countryName = data.getStringExtra("CountryName");

            int countryPos = CountryCodes.getIndexOfArrayFromCountryName(countryName);
            String countryCode = "+"+CountryCodes.countryDialingCodes[countryPos];

            int countryFlagID = CountryCodes.countryFlags[countryPos];

            countryCodeTv.setText(countryCode);
            countryTv.setText(countryName);
            countryImage.setImageResource(countryFlagID);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after onOk or onCancel, because both button handlers call their callback before
        // dismiss().
        if (forwardedNumberDialogListener != null){
            forwardedNumberDialogListener.onDismiss();

        }
    }

    public void setForwardedNumberDialogListener(GlobalNumberSettingsFragment.ForwardedNumberDialogListener forwardedNumberDialogListener) {
        this.forwardedNumberDialogListener = forwardedNumberDialogListener;
    }


}
