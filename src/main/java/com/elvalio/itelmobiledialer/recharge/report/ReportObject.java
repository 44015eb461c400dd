/*
 * Holds one recharge record and builds a list of them from the billing server's JSON reply.
 * processSecondUrl reads element 0 as a status object and each later element as a record, then
 * sorts the list newest first. Each record keeps its time twice: as an epoch-millisecond string
 * the adapter reads, and as a Date used for sorting.
 */
package com.elvalio.itelmobiledialer.recharge.report;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportObject  implements Comparable<ReportObject> {
	String date;
	String description;
	String amount;
	String addedBy;
	String gatewayType;
	String rechargeDescription;
	Date mDate;

	/**
	 * Compares the second argument's Date to the first's, so later records come first.
	 */
	public static Comparator<ReportObject> ReportDateComparator = new Comparator<ReportObject>() {

		@Override
		public int compare(ReportObject s1, ReportObject s2) {

			Date date1 = s1.getDateNEW();
			//newest first
			return s2.getDateNEW().compareTo(date1);
		}};

	/**
	 * Returns 1 when this record is earlier than the other and 0 otherwise, including when the
	 * other has no Date; it never returns a negative value.
	 */
	@Override
	public int compareTo(ReportObject another)
	{
		Date anotherDate = another.getDateNEW();
		if(anotherDate == null){
			return 0;
		}
		if(mDate.compareTo(anotherDate) < 0){
			return 1;
		}else{
			return 0;
		}
	}
	public static String processFirstUrl(){
		return "";
	}

	/**
	 * Appends without clearing the list. Returns false on a nonzero statusCode or on any parse
	 * failure, and records added before the failure stay in the list. An empty array returns true
	 * and adds nothing.
	 */
	public static boolean processSecondUrl(int requestActivity ,String secondResponse,ArrayList<ReportObject> list){
		Log.i("ReportObject","secondResponse " + secondResponse);

		try {
			JSONArray jRechargeArray = new JSONArray(secondResponse);
			if(jRechargeArray.length() > 0){
				JSONObject jsonObject = jRechargeArray.getJSONObject(0);
				if(jsonObject.getInt("statusCode") != 0){
					return false;
				}else{
					for(int i=1;i<jRechargeArray.length();i++){

						JSONObject json = jRechargeArray.getJSONObject(i);
						ReportObject ro = new ReportObject();
						ro.setDate(String.valueOf(json.getLong("time")));
						ro.setDateNEW(new Date(json.getLong("time")));
						ro.setDescription(json.getString("description"));
						// The amount passes through double, so a numeric 5 is stored as "5.0".
						ro.setAmount(String.valueOf(json.getDouble("amount")));
						ro.setGatewayType(json.getString("gatewayType"));
						ro.setAddedBy(json.getString("addedBy"));

						list.add(ro);
					}

					Collections.sort(list, ReportDateComparator);

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public String getAddedBy() {
		return addedBy;
	}
	public String getAmount() {
		return amount;
	}
	public String getDate() {
		return date;
	}
	public Date getDateNEW() {
		return mDate;
	}
	public String getDescription() {
		return description;
	}
	public String getGatewayType() {
		return gatewayType;
	}
	public String getRechargeDescription() {
		return rechargeDescription;
	}
	public void setAddedBy(String addedBy) {
		this.addedBy = addedBy;
	}
	public void setAmount(String amount) {
		this.amount = amount;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public void setDateNEW(Date DATE) {
		this.mDate = DATE;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setGatewayType(String gatewayType) {
		this.gatewayType = gatewayType;
	}
	public void setRechargeDescription(String rechargeDescription) {
		this.rechargeDescription = rechargeDescription;
	}
}
