/*
 * Fetches recharge history with two HTTP GETs to the billing URL and reports the outcome to a
 * ReportInterface. The first request sends the user name and stored password and reads a nonce
 * from the reply. The second sends an MD5 of nonce, user name and password, plus a window from one
 * month ago to now in epoch milliseconds. Its reply is parsed into the shared list. All dialog
 * work is posted to the handler, and each of the four outcomes dismisses the dialog before calling
 * callback.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.dialer.BlockDialog;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportThread implements Runnable
{
	ReportInterface obj;
	ArrayList<ReportObject> list;
	Handler handler;
	String userName;
	String password;
	Context context;
	BlockDialog dialog;
	private final static String TAG = "ReportThread";
	private int currentDay;
	private int currentMonth;
	private int currentYear;
	private String currentTime;
	private String fromTime;
	private String toTime;
	int requestActivity;

	public ReportThread(Context context, Handler handler, int requestActivity,String userName, String password, ArrayList<ReportObject> list, ReportInterface obj) {
		this.list = list;
		this.obj = obj;
		this.userName = userName;
		this.password = password;
		this.handler = handler;
		this.context = context;
		this.requestActivity = requestActivity;

		// Posted so the dialog is built on the handler's thread. It is queued before run() posts
		// show(), so the dialog exists when show() runs.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog = new BlockDialog(context,"Please Wait...");				
			}
		});
	} 

	@Override
	public void run() {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.show();
			
			}
		});

		setFromAndToTimeDate();
		//convert the current time, to time, and from time to millis

		String millisCurrentTime = String.valueOf(convertDateToUrlFormat(currentTime));
		String millisFromTime = String.valueOf(convertDateToUrlFormat(fromTime));
		String millisToTime = String.valueOf(convertDateToUrlFormat(toTime));

		String md5 = "";
		
		//connection and read timeouts of 10 seconds each
		
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connect and read timeouts of 10 seconds each; a timeout raises an exception, reported as
		// callback 1 or 2.
		HttpConnectionParams.setConnectionTimeout(httpParams,10*1000);
		HttpConnectionParams.setSoTimeout(httpParams,10*1000); 
		String url = SIPProvider.getStunInfo().billingUrl.toString()+"api/rechargeHistoryAPINew.jsp?user="+userName+"&password="+password;
		// The logged URL stops before the password parameter.
		Log.e("ReportThread", "first Url = " + url.substring(0, url.indexOf("&password=")));
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		HttpGet get= new HttpGet(url);

		String responseNew = "";
		try {
			responseNew = "";
			HttpResponse response = client.execute(get);
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = "";
			// Lines are joined without their line breaks before the JSON parse.
			while((line = bufferedReader.readLine()) != null){
				responseNew += line;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			dismissDialog();
			obj.callback(1);
			return;
		}

		String nonce = "";
		try {
			JSONArray jsonArray = new JSONArray(responseNew);
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			nonce = jsonObject.getString("nonce");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.e("ReportThread", "Nonce= "+nonce);

		md5 = createMD5Password(nonce,userName, password);

		Log.e("ReportThread", "md5= "+md5);
		String requestType = "BOTH";
		String url2 = SIPProvider.getStunInfo().billingUrl.toString()+"api/rechargeHistoryAPINew.jsp?user="+userName+"&password="+md5+"&nonce="+nonce+"&fromTime="+millisFromTime+"&toTime="+millisToTime+"&currentTime="+millisCurrentTime+"&requestType="+requestType;
		Log.e("ReportThread", "second url is " + url2);

		get= new HttpGet(url2);

		String secondResponse = "";

		try{
			secondResponse = "";
			HttpResponse response = client.execute(get);		
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream));
			String line = "";
			while((line = bufferedReader.readLine()) != null){
				secondResponse += line;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			dismissDialog();
			obj.callback(2);

			return;
		}

		Log.e("ReportThread", "second response is" + secondResponse);

		// Status and parse failures both become callback 3; true means records were added and
		// sorted.
		if(!ReportObject.processSecondUrl(requestActivity,secondResponse,list)){
			dismissDialog();
			obj.callback(3);
			return;
		}

		dismissDialog();	
		obj.callback(4);
	}


	/**
	 * Reads back the text written by setFromAndToTimeDate, so both must use the same pattern.
	 */
	private String convertDateToUrlFormat(String date){
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");//format HH:mm:ss
		
		Calendar cal = Calendar.getInstance();
		try {
			Date myDate = sdf.parse(date);
			cal.setTime(myDate);
		} catch (ParseException e) {
			return "";
		}
		long millis = cal.getTimeInMillis();
		return String.valueOf(millis);
	}

	/**
	 * Sets currentTime and toTime to the same moment and fromTime to one calendar month earlier;
	 * Calendar clamps a day the earlier month lacks to that month's last day.
	 */
	private void setFromAndToTimeDate(){
		
		long currMillis = System.currentTimeMillis();
		Log.d(TAG, "setFromAndToTimeDate: "+currMillis);
		
		//get now's date
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		Date now = cal.getTime();
		currentYear = cal.get(Calendar.YEAR);
		currentMonth = cal.get(Calendar.MONTH);
		currentDay = cal.get(Calendar.DAY_OF_MONTH);
		toTime =  sdf.format(now);
		currentTime = sdf.format(now);
		Log.d(TAG, "setFromAndToTimeDate: now " + toTime);

		//get one month earlier's date
		cal.add(Calendar.MONTH, -1);
		Date onemonthago = cal.getTime();
		fromTime = sdf.format(onemonthago);

		Log.d(TAG, "setFromAndToTimeDate: one month ago " + fromTime);
	}
	
	/**
	 * Hashes nonce, user name and password joined in that order as UTF-8 into 32 lowercase hex
	 * characters. Adding 0x100 and dropping the first digit keeps leading zeros, so byte 0x0a
	 * gives "10a", then "0a".
	 */
	private String createMD5Password(String nonce, String userLoginId,String postsystemid) {
		
		String concat = nonce + userLoginId + postsystemid;
		
		Log.d(TAG, "String to be md5 prepared, length " + concat.length());
		MessageDigest mdigest = null;
		try {
			mdigest = MessageDigest.getInstance("MD5");
			byte[] input = concat.getBytes("UTF-8");
			mdigest.update(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] md5digest = mdigest.digest();
		StringBuffer hexString = new StringBuffer();
		for ( int i = 0; i < md5digest.length; i++)
			hexString.append(Integer.toString((md5digest[i] & 0xff) + 0x100, 16).substring(1));

		String password = hexString.toString();

		return password;
	}

	/**
	 * Posting queues the dismissal behind the earlier create and show on the handler's thread.
	 */
	public void dismissDialog(){
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				dialog.dismiss();
			}
		});
	}
}
