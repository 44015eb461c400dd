/*
 * Recharges the account with a voucher card. onCreate reads the saved username and password. On
 * confirm, the typed card number is sent with them to RechargeHelper.rechargeAccountByCard at the
 * addFundAPI.jsp URL.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeHelper;
import com.senatel.bbcall.R;

public class RechargeVoucherActivity extends Activity implements View.OnClickListener
{
	private String mUser;
	private String mPassword;
	private String mServeruri;
	private SharedPreferences preferences;
	EditText cardNo, cardSerial;

	/**
	 * As on the share-credit screen, the URL is built at construction, so SIPProvider's stun info
	 * must already exist before onCreate.
	 */
	public RechargeVoucherActivity()
	{
		mServeruri = SIPProvider.getStunInfo().billingUrl.toString()+"api/addFundAPI.jsp?";
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_voucher_layout);

		cardNo = (EditText) findViewById(R.id.cardNumber);
		cardSerial = (EditText) findViewById(R.id.cardSerial);

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		mUser = preferences.getString("username", "");
		mPassword = preferences.getString("password", "");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.backBtn:
				onBackPressed();
				break;

			case R.id.confirm:
				String cNo = cardNo.getText().toString();
				String cSer = cardSerial.getText().toString();

				// The card number is the only field checked. An empty entry shows a toast and
				// leaves the switch without sending a request.
				if (cNo.length() == 0)
				{
					Toast.makeText(RechargeVoucherActivity.this, getString(R.string.fill_out_all_info),Toast.LENGTH_SHORT).show();
					break;
				}

				RechargeHelper rechargeHelper = new RechargeHelper(this);
				// Unlike the share-credit screen, the inputs are left filled after the request.
				rechargeHelper.rechargeAccountByCard(mServeruri, mUser, mPassword, cNo, "");

				break;
		}
	}
}
