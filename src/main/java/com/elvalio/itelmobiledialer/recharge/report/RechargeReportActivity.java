/*
 * Shows the user's recharge history as a list. On creation it reads the history type and stored
 * credentials, and if any network is connected it starts a ReportThread on a background thread.
 * That thread fills the shared list and reports back through callback. The activity, its adapter
 * and the worker all hold the same ArrayList, so the worker's additions appear once callback(4)
 * posts notifyDataSetChanged to the main thread.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.customview.AvenirBoldTextView;
import com.elvalio.itelmobiledialer.dialer.UserActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.senatel.bbcall.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RechargeReportActivity extends Activity implements ReportInterface, View.OnClickListener
{

	/**
	 * Shared by reference with the adapter and ReportThread; the worker appends records and the UI
	 * only reads them.
	 */
	ArrayList<ReportObject> list = new ArrayList<ReportObject>();
	ReportAdapter adapter;
	ListView rechargeListView;
	/**
	 * Created while the activity is constructed on the main thread, so runnables the worker or
	 * callback post here run on the UI thread.
	 */
	Handler handler = new Handler();
	
	private SharedPreferences preferences;
	private String mPassword;
	private String mUser;

	LinearLayout noDataAvailable;
	
	/**
	 * Taken from the launching intent's "historyType" extra; stays 0 when the extra is absent, and
	 * is handed to the worker.
	 */
	int listType = 0;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// clear FLAG_TRANSLUCENT_STATUS flag:
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

		setContentView(R.layout.recharge_report_main);

		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			if (b.containsKey("historyType"))
			{
				listType = b.getInt("historyType");
			}
		}

		Log.i("saugatha", "listType = " + listType );

		noDataAvailable = (LinearLayout) findViewById(R.id.noDataAvailable);
		// Stays hidden unless callback(4) finds the list still empty after a finished load.
		noDataAvailable.setVisibility(View.GONE);

		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);

		// Both default to an empty string when nothing was stored, and are passed unchanged to the
		// worker for its requests.
		mUser = preferences.getString("username", "");
		mPassword = preferences.getString("password", "");

		adapter = new ReportAdapter(this, getLayoutInflater(), list);
		rechargeListView = (ListView) findViewById(android.R.id.list);

		// Without a connected network no thread starts, so only the toast appears, the list stays
		// empty and no callback arrives.
		if (checkInternetConnection(RechargeReportActivity.this))
		{
			Thread rechargeThread = new Thread(new ReportThread(RechargeReportActivity.this, handler, listType, mUser, mPassword, list,
					RechargeReportActivity.this));
			rechargeThread.start();
		}
		else
		{
			Toast.makeText(RechargeReportActivity.this, "No active internet connection", Toast.LENGTH_SHORT).show();
		}

		((AvenirBoldTextView) findViewById(R.id.info)).setText(UserActivity.getBalance());
		if (SIPProvider.registrationFlag)
		{
			ImageView im = (ImageView)findViewById(R.id.registration_status);
			im.setImageResource(R.drawable.active);
		}else{
			ImageView im = (ImageView)findViewById(R.id.registration_status);
			im.setImageResource(R.drawable.inactive);
		}

		rechargeListView.setAdapter(adapter);
		
	}

	/**
	 * Returns true at the first network whose state is CONNECTED, and false when the connectivity
	 * service or its network array is null or none is connected.
	 */
	private boolean checkInternetConnection(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
		{
			return false;
		}
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null)
		{
			for (int i = 0; i < info.length; i++)
			{
				if (info[i].getState() == NetworkInfo.State.CONNECTED)
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Redraws rows from whatever the shared list holds each time the activity returns to the
		// foreground.
		adapter.notifyDataSetChanged();

	}

	/**
	 * Runs on the worker thread, so each UI change is posted through the handler: 1 and 2 are
	 * failed first and second requests, 3 a rejected reply, 4 a filled list.
	 */
	@Override
	public void callback(int status)
	{

		switch (status)
		{
		case 1:
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
				}
			});
			Log.d("http", "First request failed");
			break;
		case 2:
			Log.d("http", "Second Request failed");
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
				}
			});
			break;
		case 3:
			// A rejected reply shows no message; the worker has already dismissed its dialog.
			Log.d("http", "Parse Failure");
			break;
		case 4:
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					adapter.notifyDataSetChanged();
					
					// Checked after notifying, so the empty-state layout shows only when a
					// completed load added no rows.
					if(list.size() == 0){
						noDataAvailable.setVisibility(View.VISIBLE);
					}
				}
			});
			break;
		default:
			break;
		}

	}

	/**
	 * Expects day-month-year with dashes and 24-hour time; returns null when the text does not
	 * match.
	 */
	public Date convertStringToDate(String s)
	{
		DateFormat date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date newDate = null;
		try
		{
			newDate = date.parse(s);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return newDate;
	}

	public void onBack(View view){
		finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()){
		}
	}
}
