/*
 * Offers two recharge paths, in-app purchase and voucher, each opening its screen only while
 * SIPProvider.registrationFlag is set. Taps made while unregistered do nothing. The back key goes
 * to the dial pad of a RootActivity host, or finishes when there is none.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

public class RechargeOptionActivity extends Activity {
	static final String TAG = "Recharge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_option);
		RelativeLayout in_app = (RelativeLayout) findViewById(R.id.in_app_purchase_button);
		RelativeLayout voucher = (RelativeLayout) findViewById(R.id.recharge_cashu_button);

		in_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the flag is false, the tap is silently ignored.
				if (SIPProvider.registrationFlag)
					startActivity(new Intent(RechargeOptionActivity.this, com.elvalio.itelmobiledialer.dialer.InAppPurchaseActivity.class));

			}
		});

		voucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SIPProvider.registrationFlag)
					startActivity(new Intent(RechargeOptionActivity.this, com.elvalio.itelmobiledialer.dialer.RechargeVoucherActivity.class));

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes back, so the default finish does not run as well. Every other
		// key returns false, marking it as not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switchToDialPad();
			return true;
		}

		return false;
	}

	private void switchToDialPad() {

		RootActivity parent = (RootActivity) getParent();
		if (parent != null)
			parent.switchToDialPad();
		else
			finish();
	}
}
