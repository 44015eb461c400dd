/*
 * Shows a searchable list of countries with their flags and dialing codes. Tapping a row maps the
 * chosen name back to the full CountryCodes arrays and opens RateDetailsActivity with that
 * country's name and code. Typing in the search box rebuilds the list from the countries whose
 * names start with the typed text. A background HTTP GET task hands its response to a parser,
 * which splits out a country name and a rate and writes them into two text fields. A broadcast
 * receiver updates the balance text and the registration icon. Every handler-posted update goes
 * through one main-looper Handler.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.senatel.bbcall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RateListActivity extends Activity {

	/**
	 * Optional custom country set: when names has entries, setupCountryAdapter pairs each names[i]
	 * with codes[i], so codes must be at least as long as names.
	 */
	private String[] names, codes;
	private int[] flags;
	private EditText inputSearch, call_Rate, country_Name;
	private ListView countryList;
	private CountryAdapter adapter;
	private ImageView flag;
	/**
	 * Both are set on each row tap from the same CountryCodes index, and processRateAPIResponse
	 * checks that code is non-null before it shows a parsed rate.
	 */
	String countryName;
	String code;
	/**
	 * Created on the main looper near the end of onCreate, so the Runnables posted by the setters
	 * and the parser always touch views on the UI thread.
	 */
	private Handler handler;
	private SharedPreferences pref;
	String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Status bar color
		Window window = this.getWindow();
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared, or
		// setStatusBarColor has no visible effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

		setContentView(R.layout.rate_list);

		pref = getSharedPreferences("MobileDialer", Activity.MODE_PRIVATE);
		userName = pref.getString("username", "");

		flag = (ImageView) findViewById(R.id.flag);
		call_Rate = (EditText) findViewById(R.id.call_rate);
		country_Name = (EditText) findViewById(R.id.country_name);
		inputSearch = (EditText) findViewById(R.id.country_search_edittext);
		countryList = (ListView) findViewById(R.id.country_list);

		// Returning false leaves the event unconsumed, so the list's own scrolling and item clicks
		// still happen.
		countryList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		// Must run before setAdapter, because it is what creates the adapter field.
		setupCountryAdapter();

		countryList.setAdapter(adapter);

		countryList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parentView, View itemView,
							int position, long id) {

						// The item is read through the list's current adapter, not the field.
						// After a search the list shows a filtered adapter, so position 0 may be a
						// different country than in the full list.
						countryName = (String) countryList
								.getAdapter().getItem(
										position);
						// The name is mapped back to its index in the full parallel arrays, so the
						// flag, dialing code and canonical name all come from one entry.
						int index = CountryCodes
								.getIndexOfArrayFromCountryName(countryName);
						flag.setImageResource(CountryCodes.countryFlags[index]);

						code = CountryCodes.countryDialingCodes[index];
						countryName = CountryCodes.countryNames[index];

						// Clears any rate shown for an earlier country before moving on to the
						// details screen.
						call_Rate.setText("");
						country_Name.setText("");

						Log.i("jorvik-test", "RateListActivity code " + code);

						startActivity(new Intent(RateListActivity.this, RateDetailsActivity.class)
								.putExtra("countryName", countryName)
								.putExtra("countryCode", code));
					}
				});

		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {

				// Case-insensitive prefix match. For "in", textLength is 2, and
				// "India".subSequence(0, 2) is "In", which matches. Names shorter than the query
				// are skipped, which also keeps subSequence in range. Empty text matches every
				// country, so clearing the box restores the full list.
				int textLength = inputSearch.getText().length();

				// Three parallel lists filled in the same order, so the adapter's list constructor
				// can join them by index.
				ArrayList<String> str = new ArrayList<String>();
				ArrayList<Integer> intArrayFlag = new ArrayList<Integer>();
				ArrayList<String> strtArrayCode = new ArrayList<String>();

				str.clear();
				intArrayFlag.clear();
				strtArrayCode.clear();

				for (int i = 0; i < CountryCodes.countryNames.length; i++) {

					if (textLength <= CountryCodes.countryNames[i].length()) {
						if (inputSearch.getText().toString()
								.equalsIgnoreCase(

								(String) CountryCodes.countryNames[i]
										.subSequence(0, textLength))) {

							Log.d("marlo", "marlo in rate" + i);
							str.add(CountryCodes.countryNames[i]);
							intArrayFlag.add(CountryCodes.countryFlags[i]);
							strtArrayCode.add(CountryCodes.countryDialingCodes[i]);
						}
					}
				}

				// A new adapter is installed on every text change. The adapter field keeps the
				// unfiltered list.
				countryList.setAdapter(new CountryAdapter(str, intArrayFlag,
						strtArrayCode));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		handler = new Handler(getMainLooper());

		// Setting even an empty listener makes the layout clickable, so it consumes taps that land
		// on its empty areas.
		findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}

		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("marlo", "age");

		// Only request code 1 with RESULT_OK reaches the read of the "switch" extra.
		if (requestCode == 1) {
			Log.d("marlo", "majhe");

			if (resultCode == Activity.RESULT_OK) {
				Log.d("marlo", "majhe");

				data.getStringExtra("switch");

			}
		}
	}

	/**
	 * Expects text of the form "code, country, rate</br>…". For "93, Afghanistan, 0.25</br>",
	 * subStr becomes "Afghanistan, 0.25</br>", country_name becomes "Afghanistan" and rate becomes
	 * "0.25$". With no "</br>" the rate runs to the end of the text.
	 */
	protected void processRateAPIResponse(final String response) {
		Log.i("jorvik", "callratecountry = " + response);

		String country_name = "";
		String rate = "";
		int index = response.indexOf(",");
		String subStr = "";
		if (index != -1) {

			// If there is a first comma but no second one, country_name and rate stay empty
			// strings and are still posted.
			subStr = response.substring(index + 1).trim();
			index = subStr.indexOf(",");
			if (index != -1) {
				country_name = subStr.substring(0, index).trim();

				int end = subStr.indexOf("</br>");
				if (end != -1)
					rate = subStr.substring(index + 1, end).trim() + "$";
				else
					rate = subStr.substring(index + 1).trim() + "$";
			}

			// Parsed values are shown only after a country has been picked, since code is set only
			// by a row tap.
			if (code != null) {
				final String rate1 = rate;
				final String country_name1 = country_name;

				handler.post(new Runnable() {

					@Override
					public void run() {
						country_Name.setText(country_name1);
						call_Rate.setText(rate1);
					}
				});
			}
		} else {

			// With no comma at all, the rate field is cleared, the last tapped country name is
			// restored and a toast is shown. These view calls run directly, so this branch must
			// run on the UI thread, as onPostExecute does.
			call_Rate.setText("");
			country_Name.setText(countryName);
			Toast.makeText(this, "Rate not found", Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * uri[0] is the URL to fetch. The result is the trimmed body on HTTP 200 and null on any
	 * handled failure.
	 */
	class RequestCallRateTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				String url = uri[0];
				HttpResponse responsePOST = httpclient
						.execute(new HttpGet(url));
				StatusLine statusLine = responsePOST.getStatusLine();

				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

					String responseString = "";
					InputStream inputStream = responsePOST.getEntity()
							.getContent();
					BufferedReader bfrd = new BufferedReader(
							new InputStreamReader(inputStream));
					String line;
					while ((line = bfrd.readLine()) != null) {
						// Each line is re-joined with "\n". The trim on return removes the final
						// trailing newline.
						responseString += line + "\n";
					}
					bfrd.close();
					httpclient.getConnectionManager().shutdown();

					return responseString.trim();

				} else {
					Log.d("Debug", "error in status code");
					responsePOST.getEntity().getContent().close();
					// Caught by the IOException handler below, so a non-200 status ends with a
					// null result like any other failure.
					throw new IOException(statusLine.getReasonPhrase());
				}

			} catch (ClientProtocolException e) {
				Log.e("Error", e.getMessage());
			} catch (IOException e) {
			} catch (NullPointerException e) {

			} catch (IndexOutOfBoundsException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String responseString) {
			super.onPostExecute(responseString);
			// A null result means the request failed, so nothing on screen changes.
			if (responseString == null) {
				return;
			}

			processRateAPIResponse(responseString);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Removes the receiver from LocalBroadcastManager before the activity is torn down.
		LocalBroadcastManager.getInstance(RateListActivity.this)
				.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * If both keys are present, only the balance update is applied, because it is checked first.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle
						.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					setBalance(bundle
							.getString("com.elvalio.itelmobiledialer.message.update_balance"));
				} else if (bundle
						.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
					setRegistrationButton(bundle
							.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
				}

			}

		}
	};

	/**
	 * Posting through the handler lets the receiver or any thread call this. The info view is
	 * looked up when the Runnable runs.
	 */
	public void setBalance(String balance) {
		final CharSequence text = balance;
		handler.post(new Runnable() {

			@Override
			public void run() {
				final TextView info = (TextView) findViewById(R.id.info);
				info.setText(text);
			}
		});
	}

	// used to handle the setRegistration Button
	public void setRegistrationButton(boolean regestration_status) {
		// true selects the active drawable and false selects the inactive one. It is applied as
		// the view's background, not its image source.
		final int image_id = regestration_status ? R.drawable.active
				: R.drawable.inactive;
		handler.post(new Runnable() {

			@Override
			public void run() {
				final ImageView image = (ImageView) findViewById(R.id.registration_status);
				image.setBackgroundResource(image_id);

			}
		});
	}

	/**
	 * Uses the custom names/codes pair when names is non-empty, deriving each flag from its
	 * dialing code. Otherwise it falls back to the full CountryCodes arrays.
	 */
	private void setupCountryAdapter() {
		if (names != null && names.length != 0) {
			flags = new int[names.length];

			for (int i = 0; i < this.names.length; i++) {
				flags[i] = CountryCodes
						.getCountryFlagFromCountryDialingCode(this.codes[i]);
			}
			adapter = new CountryAdapter(this.names,
					this.flags, this.codes);
		} else {
			adapter = new CountryAdapter(CountryCodes.countryNames,
					CountryCodes.countryFlags, CountryCodes.countryDialingCodes);
		}
	}

	/**
	 * Serves rows from three parallel arrays indexed by position. getCount follows countryNames,
	 * so the flag and code arrays must be at least as long.
	 */
	private class CountryAdapter extends BaseAdapter {
		private String[] countryNames, countryDialingCodes;
		private int[] countryImageResources;

		public CountryAdapter(String[] countryNames,
				int[] countryImageResources, String[] countryDialingCodes) {
			super();
			this.countryNames = countryNames;
			this.countryImageResources = countryImageResources;
			this.countryDialingCodes = countryDialingCodes;
		}

		/**
		 * Copies the lists index by index up to str.size(), so the flag and code lists must hold
		 * at least that many entries.
		 */
		public CountryAdapter(ArrayList<String> str,
				ArrayList<Integer> intArrayFlag, ArrayList<String> strtArrayCode) {

			this.countryNames = new String[str.size()];
			this.countryImageResources = new int[intArrayFlag.size()];
			this.countryDialingCodes = new String[strtArrayCode.size()];

			for (int i = 0; i < str.size(); i++) {
				this.countryNames[i] = str.get(i);
				this.countryImageResources[i] = intArrayFlag.get(i);
				this.countryDialingCodes[i] = strtArrayCode.get(i);
			}

		}

		// Whether this country name is the first one of its initial letter
		public boolean isHeader(int pos) {
			if (pos == 0) {
				return true;
			} else {
				String thisCode = this.countryNames[pos];
				String lastCode = this.countryNames[pos - 1];
				return (lastCode.equalsIgnoreCase(""))
						|| ((Character.isLetter(thisCode.toUpperCase(
								Locale.ENGLISH).charAt(0))) && (!thisCode
								.toUpperCase(Locale.ENGLISH).substring(0, 1)
								.equalsIgnoreCase(lastCode.toUpperCase(
										Locale.ENGLISH).substring(0, 1))));
			}
		}

		/**
		 * Mirror of isHeader, comparing with the next name instead. "Australia" followed by
		 * "Bahamas" is the last item of the A group.
		 */
		public boolean isLastItem(int pos) {
			if (pos == countryNames.length - 1) {
				return true;
			} else {
				String thisCode = this.countryNames[pos];
				String nextCode = this.countryNames[pos + 1];
				return (nextCode.equalsIgnoreCase(""))
						|| ((Character.isLetter(thisCode.toUpperCase(
								Locale.ENGLISH).charAt(0))) && (!thisCode
								.toUpperCase(Locale.ENGLISH).substring(0, 1)
								.equalsIgnoreCase(nextCode.toUpperCase(
										Locale.ENGLISH).substring(0, 1))));
			}
		}

		@Override
		public int getCount() {
			return countryNames.length;
		}

		@Override
		public String getItem(int position) {
			return countryNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Views are inflated once per recycled row, and their child lookups are cached in a
			// ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.rate_country_list_row_layout, null);

				holder = new ViewHolder();

				holder.countryNameTextView = (TextView) convertView
						.findViewById(R.id.country_name_textview);
				holder.countryFlagImageView = (ImageView) convertView
						.findViewById(R.id.country_flag_imageview);
				holder.countryCodeTextView = (TextView) convertView
						.findViewById(R.id.country_code_textview);

				convertView.setTag(holder);

				holder.header = (TextView) convertView
						.findViewById(R.id.header);

				holder.head = (LinearLayout) convertView.findViewById(R.id.head);
				holder.bottomBar = convertView.findViewById(R.id.bottom_bar);
				holder.normalBar = convertView.findViewById(R.id.normal_bar);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.viewType = isHeader(position);

			String countryName = this.countryNames[position];
			holder.countryNameTextView.setText(countryName);

			int imageID = this.countryImageResources[position];
			holder.countryFlagImageView.setImageResource(imageID);

			String countryCode = this.countryDialingCodes[position];
			// Shown with a leading plus, so a stored code of 44 reads +44.
			holder.countryCodeTextView.setText("+" + countryCode);

			// Both header views are reset to GONE on every bind, so a recycled row never keeps a
			// header from earlier use.
			holder.header.setVisibility(View.GONE);
			holder.head.setVisibility(View.GONE);

			// Both bars are set on every bind, because recycled rows may carry the other state.
			if (isLastItem(position)) {
				holder.bottomBar.setVisibility(View.VISIBLE);
				holder.normalBar.setVisibility(View.GONE);

			} else {
				holder.normalBar.setVisibility(View.VISIBLE);
				holder.bottomBar.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Static, so a holder keeps no reference to the activity.
	 */
	private static class ViewHolder {
		public ImageView countryFlagImageView;
		public TextView countryCodeTextView;
		public TextView countryNameTextView;
		boolean viewType;
		TextView header;
		LinearLayout head;
		View bottomBar, normalBar;
	}

	/**
	 * Back to the dial pad inside a RootActivity; started on its own, it finishes.
	 */
	public void onBack(View v) {
		// getParent is non-null only when this activity is hosted as a child, and the cast assumes
		// that host is a RootActivity.
		RootActivity parent = (RootActivity) getParent();
		if (parent != null) {
			parent.changeTabToDialPad();
		} else {
			finish();
		}
	}
}
