/*
 * Presents three recharge buttons, each checking SIPProvider.registrationFlag at tap time and
 * showing a toast when it is false. In-app purchase opens InAppPurchaseActivity. Voucher opens
 * RechargeWEBActivity with two boolean extras. Online recharge builds the payment URL from the
 * stored username and hands it to an external browser.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

public class RechargeOptionMoreActivity extends Activity {
	static final String TAG = "Recharge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Status bar color
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// finally change the color
		window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

		// Reuses the activity_recharge_option layout, which must also contain
		// recharge_online_button for the lookup below.
		setContentView(R.layout.activity_recharge_option);

		RelativeLayout in_app = (RelativeLayout) findViewById(R.id.in_app_purchase_button);
		RelativeLayout voucher = (RelativeLayout) findViewById(R.id.recharge_cashu_button);
		RelativeLayout online_recharge_button = (RelativeLayout) findViewById(R.id.recharge_online_button);

		in_app.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SIPProvider.registrationFlag)
					startActivity(new Intent(
							RechargeOptionMoreActivity.this,
							com.elvalio.itelmobiledialer.dialer.InAppPurchaseActivity.class));
				else
					Toast.makeText(RechargeOptionMoreActivity.this, "Not registered!!!", Toast.LENGTH_SHORT)
							.show();

			}
		});

		voucher.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SIPProvider.registrationFlag) {
					Intent cashu = new Intent(RechargeOptionMoreActivity.this,
							RechargeWEBActivity.class);
					// Both the "cashu" and "online_payment" extras are passed as true.
					cashu.putExtra("cashu", true);
					cashu.putExtra("online_payment", true);
					startActivity(cashu);
				}
				else
					Toast.makeText(RechargeOptionMoreActivity.this, "Not registered!!!", Toast.LENGTH_SHORT)
							.show();

			}
		});

		online_recharge_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (SIPProvider.registrationFlag) {

					// Read at tap time, so the latest stored username is used. It is an empty
					// string if none is saved.
					String user_name = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE).getString("username", "");
					String recharge_url = "https://recharge.example/buy-credits/?account=" + user_name;

					try {
						// ACTION_VIEW passes the URL to whatever app handles it. If there is none,
						// ActivityNotFoundException is caught and a long toast asks for a browser.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recharge_url));
						startActivity(intent);

					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								RechargeOptionMoreActivity.this,
								"No application can handle this request. Please install a webbrowser",
								Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RechargeOptionMoreActivity.this, "Not registered!!!", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/**
	 * Called from the layout's back control and behaves exactly like the system back key.
	 */
	public void onBack(View v) {
		onBackPressed();
	}

}
