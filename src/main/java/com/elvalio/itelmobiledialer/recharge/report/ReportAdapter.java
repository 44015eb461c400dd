/*
 * Turns each ReportObject into a history row with a signed, colored USD amount, the gateway, who
 * added the credit and a formatted time. It puts a day header above the first row of each calendar
 * day. Rows are recycled through a ViewHolder kept in the view's tag, so every field and the
 * header's visibility are set on each call. The grouping compares each row's day with the row
 * above, which relies on the list being sorted by time.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.senatel.bbcall.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportAdapter extends ArrayAdapter<ReportObject>{

	Context context;
	LayoutInflater inflater;
	List<ReportObject> list;
	private static final String TAG = "ReportAdapter";

	/**
	 * Keeps one row's child views so a recycled row needs no further findViewById lookups.
	 */
	private class ViewHolder{
		TextView amountValue,description;
		TextView rechargeBy,addedBy,time,date;

		LinearLayout content;
		TextView header;
		LinearLayout headerLayout;
	}
	
	public ReportAdapter(Context context,LayoutInflater inflater,List<ReportObject> list) {
		super(context,R.layout.recharge_share_report_item, list);
		
		this.context = context;
		this.inflater = inflater;
		this.list=list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		ViewHolder holder;
		// A null convertView means no row can be reused, so one is inflated and its holder
		// attached as the tag.
		if(convertView == null)
		{
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.recharge_share_report_item, null);
			holder.content = v.findViewById(R.id.content);
			holder.headerLayout = v.findViewById(R.id.header_layout);
			holder.header = v.findViewById(R.id.header);

			holder.amountValue = v.findViewById(R.id.amount_value);
			holder.rechargeBy = v.findViewById(R.id.rechargeBy);
			holder.addedBy = v.findViewById(R.id.addedBy);
			holder.time = v.findViewById(R.id.time);
			holder.date = v.findViewById(R.id.date);
			holder.description =v.findViewById(R.id.description);

			v.setTag(holder);
		}
		else
		{
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}

		ReportObject ro = list.get(position);

		// The amount text carries its own minus sign, so a negative amount is shown as-is in red.
		// Any other amount gets a plus sign in green, e.g. "5.0" becomes "+5.0 USD".
		if(ro.getAmount().startsWith("-")){
			holder.amountValue.setText(ro.getAmount()+" USD");
			holder.amountValue.setTextColor(context.getResources().getColor(R.color.red));
		}else{
			holder.amountValue.setText("+" + ro.getAmount()+" USD");
			holder.amountValue.setTextColor(context.getResources().getColor(R.color.text_green));
		}


		holder.rechargeBy.setText("Recharge By:" +ro.getGatewayType());
		holder.description.setText(ro.getDescription());

		// For sent shared credit, the name is cut from the description. The first 16 characters
		// are dropped and the rest is cut at the first slash, so this branch expects at least 16
		// characters.
		if(ro.getGatewayType().contains("Share-Credit Sent")){
			String temp = ro.getDescription();

			Log.i(TAG, "temp " + temp);

			temp = temp.substring(16);

			int index = temp.indexOf("/");
			if(index!=-1){
				temp = temp.substring(0,index);
			}
			holder.addedBy.setText(temp);
		}else{
			holder.addedBy.setText(ro.getAddedBy());
		}

		Timestamp stamp;
		String[] parts =  ro.getDate().split(" ");
		try {
			// The date string holds epoch milliseconds; non-numeric text falls back to 0, the
			// start of the epoch.
			stamp = new Timestamp(Long.valueOf(ro.getDate()));
		} catch (NumberFormatException e) {
			stamp = new Timestamp(0);
		}

		Date date = new Date(stamp.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
		String mDate = sdf.format(date);
		holder.date.setText(mDate);

		//handle header

		SimpleDateFormat sdfDateOnly = new SimpleDateFormat("dd-MM-yyyy");
		// The first row always gets a header. A later row gets one only when its day differs from
		// the row above. Otherwise the header is hidden, because a recycled row may still show an
		// old one.
		if (position == 0) {
			setDateHeader(holder, null, date, sdfDateOnly);
		} else {
			String previousDateStr = getDateStrFromTimeStamp(list.get(position - 1).getDate());

			String currentDateStr = getDateStrFromTimeStamp(list.get(position).getDate());
			if (currentDateStr.equals(previousDateStr)) {
				holder.headerLayout.setVisibility(View.GONE);
			} else {
				setDateHeader(holder, null, date, sdfDateOnly);
			}
		}



		return v;
	}
	/**
	 * Reduces an epoch-millisecond string to day/month/year for comparing neighbouring rows,
	 * falling back to 0 for non-numeric text.
	 */
	private String getDateStrFromTimeStamp(String date){
		Timestamp stamp;
		try {
			stamp = new Timestamp(Long.valueOf(date));
		} catch (NumberFormatException e) {
			stamp = new Timestamp(0);
		}

		Date date1 = new Date(stamp.getTime());
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String sDate = sdf.format(date1);
		return sDate;
	}

	/**
	 * Labels the header TODAY or YESTERDAY when the day matches now or exactly 24 hours ago, and
	 * otherwise shows the plain date. The string argument is only logged, and an exception leaves
	 * the header unchanged.
	 */
	private void setDateHeader(ViewHolder holder, String date, Date originalDate, DateFormat sdfDateOnly) {
		try {
			Log.d(TAG, "getView: date: " + date);
			Log.d(TAG, "getView:originalDate " + originalDate);

			String formattedDate = sdfDateOnly.format(originalDate);
			Log.d(TAG, "getView: formattedDate " + formattedDate);

			Date today = new Date();
			Log.d(TAG, "getView: today " + sdfDateOnly.format(today));

			if (formattedDate.equals(sdfDateOnly.format(today))) {
				formattedDate = "TODAY";

			} else if (formattedDate.equals(sdfDateOnly.format(new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24)))) {
				formattedDate = "YESTERDAY";
			}
			holder.header.setText(formattedDate);
			holder.headerLayout.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
