/*
 * Entry screen for mobile top-up with two actions, both allowed only while SIPProvider reports
 * registration. Starting a top-up first checks for internet, then connects the shared Connector in
 * a background task. MobileTopUpActivity opens only once the socket is up. The report action opens
 * TopUpLogReportActivity directly.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Util;
import com.senatel.bbcall.R;

public class MobileTopUpMainActivity extends Activity {

	static final String TAG="MobileTopUpMainActivity";

	private Connector connector;
	private Handler handler;

	private void startNewTopup() {
		if(!Util.isInternetAvailable(this)){
			Util.showNoInternetDialog(this);
			return;
		}

		// The socket connect blocks, so it runs in doInBackground, and the next screen is started
		// from there.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(!connector.isConnected()){
					connector.createConnection();
				}
				if(connector.isConnected()){
					Intent intent=new Intent(MobileTopUpMainActivity.this,MobileTopUpActivity.class);
					startActivity(intent);
				}else{
					// On failure the shared dialog is dismissed and the toast is posted to the
					// main looper, because doInBackground runs off the UI thread.
					Connector.dialog.dismiss();
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MobileTopUpMainActivity.this, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
						}
					});
				}
				return null;
			}
		}.execute();

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// Drawing system bar backgrounds and clearing translucency are both needed for
		// setStatusBarColor to take effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

		setContentView(R.layout.activity_mobile_topup_main);

		// Rebinds the shared connector's context to this activity, which its broadcasts and
		// network checks then use.
		connector=Connector.getInstance(this);
		handler = new Handler(getMainLooper());

		
		RelativeLayout requestTopupButton=(RelativeLayout)this.findViewById(R.id.request_topup_layout);
		requestTopupButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (SIPProvider.registrationFlag) {
				startNewTopup();
				}else {
					Toast.makeText(MobileTopUpMainActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		RelativeLayout topUpReportButton=(RelativeLayout)this.findViewById(R.id.topup_report_layout);
		topUpReportButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (SIPProvider.registrationFlag) {
				Intent intent=new Intent(MobileTopUpMainActivity.this,TopUpLogReportActivity.class);
				startActivity(intent);
				}else {
					Toast.makeText(MobileTopUpMainActivity.this, "Not registered!!!", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	public void onBack(View view){
		onBackPressed();
	}
	
}
