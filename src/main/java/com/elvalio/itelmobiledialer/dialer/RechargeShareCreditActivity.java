/*
 * Lets the user transfer credit. onCreate loads the saved username and the PIN, amount and
 * password inputs. On confirm, onClick checks that all three are filled and the amount is not "0",
 * then passes them with the addFundAPI.jsp URL to RechargeHelper.transferBalance and clears the
 * fields.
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

public class RechargeShareCreditActivity extends Activity implements View.OnClickListener
{
	private String mUser;
	private String mServeruri;
	EditText pin, amount, pass;
	private SharedPreferences preferences;

	/**
	 * This runs when the framework instantiates the activity, before onCreate.
	 * SIPProvider.getStunInfo() must already return stun info with a billingUrl, or construction
	 * throws.
	 */
	public RechargeShareCreditActivity()
	{
		mServeruri = SIPProvider.getStunInfo().billingUrl.toString()+"api/addFundAPI.jsp?";
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_share_credit_layout);

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		mUser = preferences.getString("username", "");

		pin = (EditText) findViewById(R.id.pin);
		amount = (EditText) findViewById(R.id.amount);
		pass = (EditText) findViewById(R.id.pass);
	}

	@Override
	public void onClick(View v)
	{
		// Only the back and confirm ids are handled; any other view id passes through the switch
		// with no effect.
		switch (v.getId())
		{
			case R.id.backBtn:
				onBackPressed();
				break;

			case R.id.confirm:
				String tmppin = pin.getText().toString();
				String tmpamount = amount.getText().toString();
				String tmppass = pass.getText().toString();

				if(tmppin.length() == 0 || tmpamount.length() == 0 || tmppass.length() == 0)
				{
					Toast toast = Toast.makeText(RechargeShareCreditActivity.this, "Please fill out all the information needed", Toast.LENGTH_SHORT);
					toast.show();
				}
				else {
					// This is a text comparison: only the exact entry "0" is refused here, and any
					// other non-empty amount, such as "5", goes on to RechargeHelper.
					if(tmpamount.equalsIgnoreCase("0"))
					{
						Toast toast = Toast.makeText(RechargeShareCreditActivity.this, "Amount must be greater than 0", Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						RechargeHelper rechargeHelper = new RechargeHelper(this);
						rechargeHelper.transferBalance(mServeruri, mUser, tmppass, tmppin, tmpamount);
						// The fields are emptied as soon as transferBalance returns.
						resetFields();
					}
				}
				break;
		}
	}

	private void resetFields()
	{
		pin.setText("");
		amount.setText("");
		pass.setText("");
	}
}
