/*
 * Shows the recharge amounts the billing server offers and sells them as in-app purchases that are
 * then credited to the user's account. On create, a background task posts a request to the billing
 * server and parses its "sku,amount" entries into the shared amounts list. It then sorts that list
 * by amount, shows it in the list view and sets up the billing data source with the parsed SKUs.
 * Tapping a row launches the billing flow for that SKU; when a purchase is consumed,
 * handleConsumptionFinished looks up the amount in the same list, stores the purchase in
 * preferences and a local log, and asks the recharge helper to credit the account. A preference
 * flag gates the back key, and a local broadcast receiver refreshes the shown balance while the
 * activity lives.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.senatel.bbcall.R;
import com.elvalio.itelmobiledialer.customview.AvenirBoldTextView;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.InAppPurchaseLogEntry;
import com.elvalio.itelmobiledialer.inappbilling.BillingDataSource;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

public class InAppPurchaseActivity extends Activity {

	private static final int CONNECTION_TIMEOUT_IN_MILLS = 15000;
	Context mContext;
	/**
	 * Rows of the price list, each a map with "sku" and "amount" strings. ConnectionTask fills and
	 * sorts it, CustomAdapter draws it, and handleConsumptionFinished searches it to turn a
	 * purchased SKU back into an amount.
	 */
	ArrayList<HashMap<String, Object>> amounts;
	private SharedPreferences preferences;
	LayoutInflater inflater;
	ListView listView;
	CustomAdapter adapter;
	HashMap<String, Object> temp;
	/**
	 * Random 36-character string drawn in onCreate; verifyDeveloperPayload compares a purchase's
	 * payload against it.
	 */
	String payload = "";

	String amountResult = "";
	ProgressDialog dialog;

	/**
	 * Set by the list's click handler from the tapped row.
	 */
	String currentSKU = "";
	String currentAmount = "";
	/**
	 * Built when the activity is created. ConnectionTask reads the URL again on each run and leaves
	 * off the trailing "?".
	 */
	final String mRechargeServerUri = SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeByAPI.jsp?";
	private String mUser;
	private String mPassword;
	/**
	 * Alphabet for RandomString: after the static block, slots 0 to 9 hold '0' to '9' and slots 10
	 * to 35 hold 'a' to 'z', so slot 10 is 'a' and slot 35 is 'z'.
	 */
	private static final char[] symbols = new char[36];

	static
	{
		for (int idx = 0; idx < 10; ++idx)
			symbols[idx] = (char)('0' + idx);
		for (int idx = 10; idx < 36; ++idx)
			symbols[idx] = (char)('a' + idx - 10);
	}

	static final String keyA = "IBIIM";
	static final String keyB = "i@MAf";
	static final String keyC = "lrilj";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Window window = getWindow();
		// clear FLAG_TRANSLUCENT_STATUS flag:
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.setStatusBarColor(this.getResources().getColor(com.senatel.bbcall.R.color.status_bar_color));
		setContentView(com.senatel.bbcall.R.layout.in_app_purchase_new);
		// Mode 0 is MODE_PRIVATE; onBackPressed reads this same "MobileDialer" file and
		// handleConsumptionFinished writes to it.
		preferences = this.getApplicationContext().getSharedPreferences("MobileDialer", 0);
		// Stored credentials are sent with each recharge request; both default to an empty string
		// when absent.
		mUser = preferences.getString("username", "");
		mPassword = preferences.getString("password", "");
		inflater = this.getLayoutInflater();
		listView = (ListView) findViewById(com.senatel.bbcall.R.id.listView);
		amounts = new ArrayList<HashMap<String, Object>>();

		// Clicks can only arrive once the list is shown in ConnectionTask.onPostExecute, just
		// before the billing data source is set up. The null check covers a setup that did not
		// complete.
		listView.setOnItemClickListener((adapterView, view, i, l) -> {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> object = (HashMap<String, Object>) adapterView.getItemAtPosition(i);
			Log.d("InAppPurchaseActivity", object.get("amount").toString());
			Log.d("InAppPurchaseActivity", object.get("sku").toString());
			currentSKU = object.get("sku").toString().trim();
			currentAmount = object.get("amount").toString().trim();
			Log.d("TAG", "CurrentSKU: " + currentSKU + " currentAmount: " + currentAmount);

			Log.d(TAG, "Launching purchase flow for credit " + currentAmount);
			if(billingDataSource != null) {
				billingDataSource.launchBillingFlow(InAppPurchaseActivity.this, currentSKU);
			}

		});
		AvenirBoldTextView tvInfo = (AvenirBoldTextView) findViewById(R.id.info);
		tvInfo.setText(UserActivity.getBalance());

		if (SIPProvider.registrationFlag) {
			((ImageView) findViewById(com.senatel.bbcall.R.id.registration_status)).setImageResource(com.senatel.bbcall.R.drawable.active);
		} else {
			((ImageView) findViewById(com.senatel.bbcall.R.id.registration_status)).setImageResource(com.senatel.bbcall.R.drawable.inactive);
		}
		// Hidden until ConnectionTask gets a non-empty response, so no row can be tapped before
		// the SKUs are known.
		listView.setVisibility(View.GONE);
		mContext = this;
		// Each nextString call draws new characters, so the printed string and the stored payload
		// are separate draws.
		RandomString randomString = new RandomString(36);
		System.out.println("RandomString>>>>" + randomString.nextString());
		payload = randomString.nextString();
		Log.e(TAG, "Payload:" + payload);

		dialog = new ProgressDialog(this);
		// Runs the price-list fetch off the main thread; its pre and post steps show and dismiss
		// the dialog, so dialog must be created first.
		new ConnectionTask().execute();
		// Registered here and removed in onDestroy, so balance updates are taken only while the
		// activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}

	/**
	 * Null until setUpIabHelper runs after a successful price-list load.
	 */
	BillingDataSource billingDataSource;

	/**
	 * Called with the SKUs parsed from the server and a base64 public key. It throws a
	 * RuntimeException if the key still holds a placeholder or the package name is a sample one;
	 * otherwise it creates the billing data source and hands it the key.
	 */
	private void setUpIabHelper(String[] skuList, String key) {
		// Some sanity checks to see if the developer really followed the
		// instructions to run this sample
		if (key.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}
		if (getPackageName().startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}
		// skuList fills two of the argument slots and null a third; consumed purchases are
		// reported to handleConsumptionFinished.
		billingDataSource = BillingDataSource.getInstance(getApplication(),
				skuList, null, skuList, this::handleConsumptionFinished);

		billingDataSource.setBase64EncodedPublicKey(key);

	}

	/**
	 * Runs for each consumed purchase. It takes the purchase token as the order id and the first
	 * SKU as the product, and maps that SKU back to a price through amounts. It then records the
	 * purchase in preferences and the local purchase log and asks the recharge helper to credit
	 * the account in USD.
	 */
	private void handleConsumptionFinished(Purchase purchase) {

		Timber.d("Consumption finished. Purchase: " + purchase);

		String orderId = purchase.getPurchaseToken();
		String productId = purchase.getSkus().get(0);
		String productSku = purchase.getSkus().get(0);
		SharedPreferences userPreference = getSharedPreferences("MobileDialer", 0);
		// Back is disabled while the recharge is started and enabled again at the end; commit
		// writes synchronously, so onBackPressed sees the flag at once.
		userPreference.edit().putBoolean("isBackEnabledIap", false).commit();
		String finalAmount = "";
		// Linear search over the price list; if the SKU is missing, finalAmount stays empty and is
		// still stored and sent. For example, SKU "credit_5" with the row {sku=credit_5,
		// amount=4.99} gives "4.99".
		for (int j = 0; j < amounts.size(); j++) {
			if (amounts.get(j).get("sku").toString().equals(productSku)) {
				finalAmount = amounts.get(j).get("amount").toString();
				break;
			}
		}

		userPreference.edit().putString("PurchaseToken", orderId).commit();
		userPreference.edit().putString("ProductID", productId).commit();
		userPreference.edit().putBoolean("isIapConsume", true).commit();
		userPreference.edit().putString("billingRechargeAmount", finalAmount).commit();
		Log.d(TAG, "Billing starts for amount: " + finalAmount);
		Log.d(TAG, "purchaseToken:" + orderId);
		InAppPurchaseLogEntry inAppPurchaseLogEntry = new InAppPurchaseLogEntry();
		inAppPurchaseLogEntry.amount = finalAmount;
		inAppPurchaseLogEntry.product_id = productId;
		inAppPurchaseLogEntry.token = orderId;
		DataHelper.getInstance(this).createInappLog(inAppPurchaseLogEntry);

		// The response callback does nothing, so the outcome of the recharge request is not shown
		// here.
		GoogleInAppPurchaseRechargeHelper googleInAppPurchaseRechargeHelper = new GoogleInAppPurchaseRechargeHelper(response -> {});
		googleInAppPurchaseRechargeHelper.rechargeAccountWithInAppPurchase(mRechargeServerUri, mUser,
				mPassword, finalAmount, orderId, productId, "USD", true, this);

		userPreference.edit().putBoolean("isBackEnabledIap", true).commit();
		Log.d(TAG, "End consumption flow.");

	}

	/**
	 * Loads the price list: onPreExecute shows a blocking spinner, doInBackground posts the query,
	 * and onPostExecute fills the list on the main thread and then sets up billing.
	 */
	private class ConnectionTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Loading Recharge data..");
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				// Same endpoint as mRechargeServerUri but without the trailing "?", since the
				// query travels in the POST body.
				String url = SIPProvider.getStunInfo().billingUrl.toString() + "api/rechargeByAPI.jsp";
				String urlParams = "paymentType=getPossibleAmount";
				result = doHttpUrlConnectionAction(url, urlParams);
				Log.i("Response", "Response: " + result);
			} catch (Exception ignored) {
			}
			// Stays empty when any network or read step throws, and onPostExecute reports an empty
			// result as a fetch failure.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing, so the spinner closes whether or not the data is usable.
			dialog.dismiss();

			if ("".equals(result)) {
				Toast.makeText(getApplicationContext(), "Could not Fetch recharge data", Toast.LENGTH_LONG).show();
			} else {
				amountResult = result;
				Log.d(TAG, amountResult);

				List<String> skuList = new ArrayList<>();

				// Expected body: "sku,amount" entries separated by "<br/>". For example,
				// "credit_5,4.99<br/>credit_10,9.99" yields two rows and skuList [credit_5,
				// credit_10]. A blank entry stops parsing with a toast, and rows parsed before it
				// are kept.
				String[] amountlist = amountResult.split("<br/>");
				for (String anAmountlist : amountlist) {
					if (anAmountlist.trim().equalsIgnoreCase("")) {
						Toast.makeText(getApplicationContext(), "Could not Fetch recharge data", Toast.LENGTH_LONG).show();
						break;
					}
					// This local array shadows the field, which is why the row is added through
					// InAppPurchaseActivity.this.amounts.
					String[] amounts = anAmountlist.trim().split(",");
					Log.d(TAG, amounts[1]);
					// Skips an entry whose second field contains "amount", such as a header row.
					if (!amounts[1].contains("amount")) {
						temp = new HashMap<>();
						temp.put("sku", amounts[0]);
						temp.put("amount", amounts[1]);
						InAppPurchaseActivity.this.amounts.add(temp);
						skuList.add(amounts[0]);
					}
				}

				Timber.i("amounts: %s", amounts);

				// Sorts ascending by numeric amount, so 4.99 comes before 9.99; if either amount
				// does not parse, that pair compares equal. Sorting before the adapter is built
				// keeps row positions in step with the list the adapter reads.
				Collections.sort(amounts, (lhs, rhs) -> {
					float l, r;

					try {
						l = Float.parseFloat(lhs.get("amount").toString());
						r = Float.parseFloat(rhs.get("amount").toString());
					} catch (NumberFormatException e) {
						return 0;
					}
					if (l < r) {
						return -1;
					} else if (l > r) {
						return 1;
					} else {
						return 0;
					}
				});
				CustomAdapter adapter = new CustomAdapter(InAppPurchaseActivity.this, com.senatel.bbcall.R.layout.row_layout,
						amounts);
				listView.setAdapter(adapter);
				listView.setVisibility(View.VISIBLE);

				// RSA key from the developer console

				// Create the helper, passing it our context and the public key to verify
				// signatures with
				if (getPackageName().startsWith("com.example")) {
					throw new RuntimeException("Please change the sample's package name! See README.");
				}
				Log.d(TAG, "Creating IAB helper.");

				// Reached only after parsing finishes; billing is set up for exactly the SKUs that
				// made it into the list.
				setUpIabHelper(skuList.toArray(new String[0]), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzhZ/94fSEgIoa8S6C63g04rm04zkDZXJ6hq7wCPtqsaMVzclxhCjnnh8ZAJepc0QIVaY6E1FrQyyVqdJj2XiBLiKC2uwnldolVS8/evTURFHra1dwVPx8CQewx1s4VCQPWU9n3dyM5lygbF0vFljiqM0XMoP+VSA36mcuSzf0uBAyazGhVE0g3+4evbl0kCLNJJHO/NgfZ9s1gCEGqTjAs/pI9zF24AqkBPTO5TGy0PUlgEVInA+cbhuPuQX4jZLL5gN3pmJzQHrgVHHE3PMZ2ta3SR55Mn0pttq6b8zF5PF8h16CWVUI7/Pp5RkI+vEZL7TKab2xDDY7rZmX+1kJQIDAQAB");


			}
		}

		/**
		 * Sends parameters as the raw POST body and returns the response lines joined without
		 * separators, so line breaks vanish and entries must be split on the "<br/>" marker.
		 * Errors are printed and rethrown to the caller.
		 */
		private String doHttpUrlConnectionAction(String urlString, String parameters) throws Exception {

			URL url;
			HttpURLConnection connection;

			BufferedReader br;
			StringBuffer result = new StringBuffer();

			try {
				url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();

				connection.setRequestMethod("POST");
				connection.setRequestProperty("User-Agent", "ANDROID");

				connection.setDoOutput(true);
				// writeBytes writes the low byte of each char, which suits the ASCII form
				// parameters sent here.
				DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				os.writeBytes(parameters);
				os.flush();

				os.close();

				Log.i("Response", "Response: " + connection.getResponseCode());
				// getInputStream throws for an error status, and doInBackground turns that into an
				// empty result.
				br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String line;

				while ((line = br.readLine()) != null) {

					result.append(line);
				}
				br.close();

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			return result.toString();
		}

	}

	/**
	 * Draws each price row as "$<amount>" with a credit line, backed by the same amounts list the
	 * activity holds.
	 */
	private class CustomAdapter extends ArrayAdapter<HashMap<String, Object>> {


		ViewHolder viewHolder;

		public CustomAdapter(Context context, int textViewResourceId,
													ArrayList<HashMap<String, Object>> charSeqList) {
			super(context, textViewResourceId, charSeqList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates and caches the two text views only for new rows; recycled rows reuse the
			// holder from their tag.
			if (convertView == null) {
				convertView = inflater.inflate(com.senatel.bbcall.R.layout.row_layout, null);
				viewHolder = new ViewHolder();
				viewHolder.amount = (TextView) convertView.findViewById(com.senatel.bbcall.R.id.tvamount);
				viewHolder.creditText = (TextView) convertView.findViewById(com.senatel.bbcall.R.id.creditText);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			String nextAmount = "";
			String previeousamount = "";
			nextAmount = amounts.get(position).get("amount").toString();

			if (position != 0) {
				previeousamount = amounts.get(position - 1).get("amount").toString();
			}
			viewHolder.amount.setText("$" + amounts.get(position).get("amount").toString());
			// For example, amount "4.99" shows "$4.99" and "$5 Credits".
			viewHolder.creditText.setText("$" +getNextAmount(amounts.get(position).get("amount").toString())+" Credits");
			return convertView;
		}


		/**
		 * Floors the amount and adds one: "4.99" becomes 4.0, then 5.0, then "5", and "10" gives
		 * "11". A non-numeric string returns an empty string, so the row reads "$ Credits".
		 */
		private String getNextAmount(String str) {
			String strFull = "";
			try {
				Double doubleVal = Double.valueOf(str);
				doubleVal = Math.floor(doubleVal);
				Double toDouble = doubleVal + 1;
				strFull = Integer.valueOf(toDouble.intValue()).toString();
			} catch (Exception ex) {
				strFull = "";
			}
			return strFull;
		}

		private class ViewHolder {
			public TextView amount, creditText;
		}

	}

	@Override
	public void onBackPressed() {
		// Defaults to true, so back works unless handleConsumptionFinished has set the flag to
		// false.
		boolean isbEnableBack = preferences.getBoolean("isBackEnabledIap", true);
		if (isbEnableBack) {
			super.onBackPressed();
		}
	}

	@SuppressWarnings("unused")
	static final int RC_REQUEST = 10001;
	static final String TAG = "InAppPurchaseActivity";

	/**
	 * Compares the purchase's developer payload with the one generated in onCreate, ignoring case.
	 */
	boolean verifyDeveloperPayload(com.elvalio.itelmobiledialer.util.Purchase p) {
		String payload = p.getDeveloperPayload();
		if (payload.equalsIgnoreCase(this.payload)) {
			Log.e(TAG, "Payload matched");
			return true;
		}
		Log.e(TAG, "Payload did not match");
		return false;
	}

	/**
	 * Listens on the local filter registered in onCreate. Only intents carrying the update-balance
	 * extra refresh the balance text; others are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle dataBundle = intent.getExtras();

			if (dataBundle != null && dataBundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				String message = dataBundle.getString("com.elvalio.itelmobiledialer.message.update_balance");

				Timber.d("onReceive: " + message);
				((AvenirBoldTextView) findViewById(R.id.info)).setText(UserActivity.getBalance());
			}
		}
	};

	/**
	 * Produces 130 random bits written in base 32, at most 26 characters since each digit carries
	 * 5 bits.
	 */
	public final class SessionIdentifierGenerator {
		private SecureRandom random = new SecureRandom();

		public String nextSessionId() {
			return new BigInteger(130, random).toString(32);
		}
	}

	/**
	 * Fills a fixed-length buffer with characters drawn uniformly from symbols by a SecureRandom,
	 * and rejects a length below 1. The buffer is reused across calls; the returned String is a
	 * copy of it.
	 */
	public class RandomString {

		private final char[] buf;

		public RandomString(int length) {
			if (length < 1)
				throw new IllegalArgumentException("length < 1: " + length);
			buf = new char[length];
		}

		private final Random random = new SecureRandom();

		public String nextString() {
			for (int idx = 0; idx < buf.length; ++idx)
				buf[idx] = symbols[random.nextInt(symbols.length)];
			return new String(buf);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Takes a View so it can serve as a click handler, and goes through onBackPressed so the
	 * isBackEnabledIap gate still applies.
	 */
	public void onBack(View view) {
		onBackPressed();
	}

	String decrementAllChar(String str) {
		StringBuilder newString = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			newString.append((char) ((int) str.charAt(i) - 1));
			i++;
		}
		return newString.toString();
	}

	/**
	 * Inverse of decrementAllChar: shifts every char code up by one, so "abc" becomes "bcd".
	 */
	String incrementAllChar(String str) {
		StringBuilder newString = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			newString.append((char) ((int) str.charAt(i) + 1));
			i++;
		}
		return newString.toString();
	}

	/**
	 * Builds the string back to front, so "abc" gives "cba"; empty input gives empty output.
	 */
	String reverseString(String str) {
		StringBuilder newString = new StringBuilder();
		int i = str.length() - 1;
		while (i >= 0) {
			newString.append(str.charAt(i));
			i--;
		}
		return newString.toString();
	}
}
