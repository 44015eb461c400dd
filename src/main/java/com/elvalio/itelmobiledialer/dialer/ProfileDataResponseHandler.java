/*
 * Runs a two-step form-POST exchange with a server: a first request sends an empty nonce and gets
 * back a status code and a nonce, and later requests send that nonce with the username and
 * password to fetch or update a profile. Server replies are plain text of comma-separated
 * key=value pairs; parseResponse keeps only the values, in order, and getStatusCode reads the
 * value of the first pair. createMD5Password turns the nonce, username and password into an MD5
 * hex string. A fetched profile is written into the static ProfileDataHolder, so the data is
 * shared across the process and each fetch overwrites only the keys it finds. Every network method
 * blocks until the reply has been read.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ProfileDataResponseHandler {
	/**
	 * Status used when no usable status could be read from a reply; every new ResponseHolder
	 * starts with it.
	 */
	public static final int OPERATION_FAILED = -1;
	private static final String TAG = "ProfileDataResponse";

	/**
	 * Result of one request: statusCode stays OPERATION_FAILED unless a reply was parsed, and
	 * nonce stays null when the reply carried only a status.
	 */
	public static class ResponseHolder {
		public int statusCode = OPERATION_FAILED;
		public String nonce;
	}


	/**
	 * Splits a reply such as "status=0,nonce=ab12" on commas, then each part on '=', and returns
	 * the values in order ({"0", "ab12"}). Keys are ignored, so callers rely on position alone.
	 * Returns null as soon as any part does not split into exactly two pieces, as with "a=b=c" or
	 * a part without '='. Because split drops trailing empty strings, "status=" splits into one
	 * piece and makes the whole result null, and an empty reply does the same.
	 */
	public static String[] parseResponse(String response) {
		Log.d(TAG, "Trying to parse server response");
		final String[] splittedResponse = response.split(",");
		final String[] splittedValues = new String[splittedResponse.length];
		for (int i = 0; i < splittedResponse.length; i++) {
			final String[] splittedResponseBody = splittedResponse[i].split("=");
			if(splittedResponseBody.length == 2) {
				Log.d(TAG, splittedResponse[i].trim());
				splittedValues[i] = splittedResponseBody[1];
			} else {
				return null;
			}
		}
		return splittedValues;
	}
	
	
	/**
	 * Returns the text after the first '=' of the first comma-separated part, so "status=0,name=x"
	 * gives "0" and "status=0=x" also gives "0". The "-1" default survives only when the split
	 * yields no parts, as for a string of commas only. The value is not trimmed, and the caller
	 * parses it.
	 */
	public static String getStatusCode(String response) {
		String[] temp;
		String delimeter = ",";
		String code = "-1";
		temp = response.split(delimeter);
		if (temp.length > 0) {
			final String[] statusSplitted = temp[0].split("=");
			code = statusSplitted[1];
		}
		return code;
	}

	/**
	 * Hashes the concatenation nonce + username + password, encoded as UTF-8, with MD5 and returns
	 * the 16-byte digest as 32 lowercase hex characters. An exception while getting the digest or
	 * encoding the string is only printed.
	 */
	public static String createMD5Password(String nonce, String username, String passwdTxt) {
		String genString = nonce + username + passwdTxt;

		Log.d(TAG, "Creating md5 password");
		MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(genString.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] digest = m.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// Adding 0x100 turns every byte into a three-digit hex number from 100 to 1ff, and
			// substring(1) drops the leading 1, so each byte gives exactly two digits with its
			// leading zero kept: byte 0x0a becomes 0x10a, then "10a", then "0a".
			hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}
		return hexString.toString();
	}
	
	/**
	 * First step of the exchange: POSTs requesttype and username, with an empty nonce, as a
	 * URL-encoded form to the given URL, then turns a reply of one value into statusCode alone and
	 * a reply of two values into statusCode and nonce. A null entity, a reply that parseResponse
	 * rejects, a reply of three or more values, or a read error each still return a holder whose
	 * statusCode is OPERATION_FAILED.
	 */
	public static ResponseHolder getNonceHttpPost(String getauthenticate, String requesttypevalue, String usernamevalue){
    	Log.d(TAG, "**********Inside get nonce new************");
    	HttpResponse response = null;
    	ResponseHolder holder = new ResponseHolder();

          try{
        	  HttpClient httpclient = new DefaultHttpClient();
              HttpPost httppost = new HttpPost(getauthenticate);
              
              // The argument is only the initial capacity; the list grows to hold all three
              // fields.
              List<NameValuePair> post = new ArrayList<NameValuePair>(1);
	            post.add(new BasicNameValuePair("requesttype", requesttypevalue));            
	            post.add(new BasicNameValuePair("username", usernamevalue));
	            post.add(new BasicNameValuePair("nonce", ""));
	            
	            httppost.setEntity(new UrlEncodedFormEntity(post));
	            response = httpclient.execute( httppost );

          }
          catch(Exception e){
        	 Log.e(TAG,"Exeption while http execute of get nonce - " +e);
  	         e.printStackTrace();
  	         // The null return is the only way this method reports that building or executing the
  	         // request threw; every other path returns a holder.
  	         return null;
          }
          
          if (response.getEntity() == null) {
              Log.d(TAG,"responseEntity is null");
          } else {
              try {
                  String responseString = EntityUtils.toString(response.getEntity());
                  Log.d(TAG,"Response before parsing " +responseString.trim());
                  final String[] responseValue = parseResponse(responseString.trim());
                  if (responseValue != null) {
                	  // One value means the reply had only a status; two mean status then nonce,
                	  // so "status=0,nonce=ab12" gives code 0 and nonce "ab12".
                	  if(responseValue.length == 1) {
                		  holder.statusCode = Integer.parseInt(responseValue[0]);
                		  holder.nonce = null;
                	  } else if(responseValue.length == 2) {
                		  holder.statusCode = Integer.parseInt(responseValue[0]);
                		  holder.nonce = responseValue[1];
                	  }
                  } else {
                      holder.statusCode = OPERATION_FAILED;
                      holder.nonce = null;
                      Log.d(TAG, "Response can not be parsed properly");
                  }
              } catch (ParseException e) {
                  e.printStackTrace();
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }

          return holder;
	}
	
	/**
	 * Fetches the profile: POSTs requesttype, username, nonce and password as a form to
	 * ProfileUrl, reads the status from the first pair of the reply, and on status 0 parses the
	 * whole body into ProfileDataHolder. Every exception, including a non-numeric status, is
	 * printed or logged, and the holder is returned with whatever statusCode had been set,
	 * OPERATION_FAILED if none was.
	 */
	public static ResponseHolder getProfileData(String requesttypevalue, String username, String nVal, String pass, String ProfileUrl){
		ResponseHolder holder = new ResponseHolder();
		try{
			  HttpClient httpclient = new DefaultHttpClient();
           HttpPost httppost = new HttpPost(ProfileUrl);
           
           List<NameValuePair> post = new ArrayList<NameValuePair>(1);
           post.add(new BasicNameValuePair("requesttype", requesttypevalue));
           post.add(new BasicNameValuePair("username", username));
           post.add(new BasicNameValuePair("nonce", nVal));
           post.add(new BasicNameValuePair("password", pass));
           
           httppost.setEntity(new UrlEncodedFormEntity(post));
           HttpResponse response = httpclient.execute( httppost );
           if (response.getEntity() == null) {
               Log.d(TAG,"responseEntity for Profile info fetch is null");
           } else {
               try {
                   String responseString = EntityUtils.toString(response.getEntity());
                   Log.v(TAG,"Response before parsing Profile info" +responseString.trim());
                   
                   String statuscode = getStatusCode(responseString.trim());
                   holder.statusCode = Integer.parseInt(statuscode);
                   Log.i(TAG, "***************statusHolder.statusCode = " + holder.statusCode);
                   // Only status 0 leads to parsing; any other status leaves ProfileDataHolder
                   // holding the values of earlier fetches.
                   if (holder.statusCode == 0) {
                       parseProfileDataNEW(responseString.trim());
                   }
                   
               } catch (ParseException e) {
                   e.printStackTrace();
               } catch (IOException e) {
                   e.printStackTrace();
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
			}
			catch(Exception e){
           Log.e(TAG,"Exeption during getting Profile info" +e);
     }
	 return holder;	
	}
	
    /**
     * Splits the body into lines on LF or CRLF, splits each line on the literal "<br>", and reads
     * name=value items for name, emailID, nationality, state and billingAddress, with keys matched
     * case-insensitively. An item that does not split into exactly two pieces is skipped, as is an
     * unknown key or a value equal to "null" in any letter case, so the holder keeps its earlier
     * value for that field. A value that itself contains '=' splits into more than two pieces and
     * is skipped too.
     */
    public static void parseProfileDataNEW (String messageBody) {
       String[] splittedResponse = messageBody.split("\\r?\\n");
         for (String line : splittedResponse) {
            final String[] splittedRequest = line.split("<br>");
            for (int i = 0; i < splittedRequest.length; i++){     
             String[] ProfileInfoSplitted = splittedRequest[i].split("=");
               if (ProfileInfoSplitted.length == 2) {
                  if (ProfileInfoSplitted[0].equalsIgnoreCase("name")) {
                      if(!ProfileInfoSplitted[1].equalsIgnoreCase("null")) {
                          ProfileDataHolder.fullName = ProfileInfoSplitted[1];
                          // fullName keeps the raw value, and parseName fills firstName and
                          // lastName only when that value has at least two ';'-separated parts.
                          parseName(ProfileInfoSplitted[1]);
                      }
                   } else if (ProfileInfoSplitted[0].equalsIgnoreCase("emailID")) {
                      if(!ProfileInfoSplitted[1].equalsIgnoreCase("null")) {
                         ProfileDataHolder.email = ProfileInfoSplitted[1];
                      }
                   } else if (ProfileInfoSplitted[0].equalsIgnoreCase("nationality")) {
                      if(!ProfileInfoSplitted[1].equalsIgnoreCase("null")) {
                         ProfileDataHolder.country = ProfileInfoSplitted[1];
                      }
                   } else if (ProfileInfoSplitted[0].equalsIgnoreCase("state")) {
                       if(!ProfileInfoSplitted[1].equalsIgnoreCase("null")) {
                          ProfileDataHolder.state = ProfileInfoSplitted[1];
                       }
                    } else if (ProfileInfoSplitted[0].equalsIgnoreCase("billingAddress")) {
                       if(!ProfileInfoSplitted[1].equalsIgnoreCase("null")) {
                             ProfileDataHolder.billingAddress = ProfileInfoSplitted[1];
                             // parseBillingAddress also writes state, so a billingAddress with
                             // four or more parts replaces a state read from an earlier "state"
                             // item, while a "state" item that comes after billingAddress wins
                             // instead.
                             parseBillingAddress(ProfileDataHolder.billingAddress);
                       }
                     }
                }
             }
          }
          Log.i(TAG, "ProfileDataHolder.fullName = " + ProfileDataHolder.fullName);
          Log.i(TAG, "ProfileDataHolder.email = " + ProfileDataHolder.email);
          Log.i(TAG, "ProfileDataHolder.country = " + ProfileDataHolder.country);
          Log.i(TAG, "ProfileDataHolder.billingAddress = " + ProfileDataHolder.billingAddress);
    }

    /**
     * Takes the first two ';'-separated parts as first and last name, so "Ann;Lee" gives "Ann" and
     * "Lee", and any parts after the second are ignored. With fewer than two parts both fields
     * keep their earlier values; because split drops trailing empty strings, "Ann;" also counts as
     * a single part.
     */
    public static void parseName (String name) {
      String[] nameSplitted = name.split(";");
      if(nameSplitted.length < 2) {
        return; // error case
      }
      ProfileDataHolder.firstName = nameSplitted[0];
      ProfileDataHolder.lastName = nameSplitted[1];
      Log.i(TAG, "ProfileDataHolder.firstName = " + ProfileDataHolder.firstName);
      Log.i(TAG, "ProfileDataHolder.lastName = " + ProfileDataHolder.lastName);
    }
    
    /**
     * Reads address, zip code, state and city from the first four ';'-separated parts, so "Road
     * 1;1000;North;Town" gives those four values in that order. With fewer than four parts nothing
     * is written, and any parts after the fourth are ignored.
     */
    public static void parseBillingAddress (String billingAddress) {
       String[] billingAddressSplitted = billingAddress.split(";");
       if(billingAddressSplitted.length < 4) {
         return; // error case
       }
       ProfileDataHolder.address = billingAddressSplitted[0];
       ProfileDataHolder.zipCode = billingAddressSplitted[1];
       ProfileDataHolder.state = billingAddressSplitted[2]; 
       ProfileDataHolder.city = billingAddressSplitted[3];
       Log.i(TAG, "ProfileDataHolder.address = " + ProfileDataHolder.address);
       Log.i(TAG, "ProfileDataHolder.zipCode = " + ProfileDataHolder.zipCode);
       Log.i(TAG, "ProfileDataHolder.state = " + ProfileDataHolder.state);
       Log.i(TAG, "ProfileDataHolder.city = " + ProfileDataHolder.city);
    }
    
    /**
     * Sends a full profile update as a form: requesttypevalue goes under the updateData key,
     * followed by username, nonce, password and every profile field, including dateOfBirth. The
     * reply is read the same way as the nonce reply: one value gives the status, and two give the
     * status and a new nonce. A null entity, a reply that parseResponse rejects, or an exception
     * leaves statusCode at OPERATION_FAILED. ProfileDataHolder is not changed here.
     */
    public static ResponseHolder updateProfileInfo(String updateUrl, String requesttypevalue, String username, String nVal, String pass,
    		String fullName, String country, String emailID, String state, String billingAddress, String dateofbirth) {
    	ResponseHolder holder = new ResponseHolder();
    	// The log line includes the submitted profile fields but not the password or nonce.
    	Log.i(TAG, "Requesting for Profile update name = " + fullName + " nationality = " + country + " state = " + state + " emailID = " + emailID
    			+ " billingAddress =" + billingAddress);
    	try {
    		HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(updateUrl);
			
			List<NameValuePair> post = new ArrayList<NameValuePair>(1);
			post.add(new BasicNameValuePair("updateData", requesttypevalue));
			post.add(new BasicNameValuePair("username", username));
			post.add(new BasicNameValuePair("nonce", nVal));
			post.add(new BasicNameValuePair("password", pass));
			post.add(new BasicNameValuePair("name", fullName));
			post.add(new BasicNameValuePair("nationality", country));
			post.add(new BasicNameValuePair("state", state));
			post.add(new BasicNameValuePair("emailID", emailID));
			post.add(new BasicNameValuePair("billingAddress", billingAddress));
			post.add(new BasicNameValuePair("dateOfBirth", dateofbirth));
			
			httppost.setEntity(new UrlEncodedFormEntity(post));
			HttpResponse response = httpclient.execute( httppost );
			if (response.getEntity() == null) {
			    Log.d(TAG,"responseEntity is null");
			} else {
			    try {
			        String responseString = EntityUtils.toString(response.getEntity());
		                Log.v(TAG,"Response before parsing at 2nd Request" +responseString.trim());
		                final String[] responseValue = parseResponse(responseString.trim());	          
		                if (responseValue != null) {
		                	if(responseValue.length == 1) {
		                		holder.statusCode = Integer.parseInt(responseValue[0]);
		                	} else if(responseValue.length == 2) {
		                		holder.statusCode = Integer.parseInt(responseValue[0]);
		                		holder.nonce = responseValue[1];
		                	}
		                }
		                Log.v(TAG, "Splited Response Status Code: " + holder.statusCode + " Nonce: " + holder.nonce);		                		              
			    } catch (ParseException e) {
			       e.printStackTrace();
			    } catch (IOException e) {
			       e.printStackTrace();
			    } catch (Exception e) {
			     e.printStackTrace();
			    }
			}
    	} catch(Exception e1) {
    	
    	}
		return holder;
    }
    
    /**
     * Shorter update that sends only name, emailID and dateOfBirth along with the updateData,
     * username, nonce and password fields, and takes the URL as its last argument rather than its
     * first. The reply is handled the same way as in the other overload, and a request that throws
     * is logged before the holder is returned.
     */
    public static ResponseHolder updateProfileInfo(String requesttypevalue, String username, String nVal, String pass,
                String fullName, String email, String dOfBirth, String updateDataUrl) {
        ResponseHolder holder = new ResponseHolder();
        Log.v(TAG,"Requesting for Update Info");
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(updateDataUrl);
           
           List<NameValuePair> post = new ArrayList<NameValuePair>(1);
            post.add(new BasicNameValuePair("updateData", requesttypevalue));
           post.add(new BasicNameValuePair("username", username));
           post.add(new BasicNameValuePair("nonce", nVal));
           post.add(new BasicNameValuePair("password", pass));
           post.add(new BasicNameValuePair("name", fullName));
           post.add(new BasicNameValuePair("emailID", email));
           post.add(new BasicNameValuePair("dateOfBirth", dOfBirth));
           
           httppost.setEntity(new UrlEncodedFormEntity(post));
           HttpResponse response = httpclient.execute( httppost );
           if (response.getEntity() == null) {
               Log.d(TAG,"responseEntity is null");
           } else {
               try {
                   String responseString = EntityUtils.toString(response.getEntity());
                  Log.v(TAG,"Response before parsing at 2nd Request" +responseString.trim());
                  final String[] responseValue = parseResponse(responseString.trim());              
                  if (responseValue != null) {
                     if(responseValue.length == 1) {
                        holder.statusCode = Integer.parseInt(responseValue[0]);
                     } else if(responseValue.length == 2) {
                        holder.statusCode = Integer.parseInt(responseValue[0]);
                        holder.nonce = responseValue[1];
                     }
                  }
                  Log.v(TAG, "Splited Response Status Code: " + holder.statusCode + " Nonce: " + holder.nonce);                                           
               } catch (ParseException e) {
                  e.printStackTrace();
               } catch (IOException e) {
                  e.printStackTrace();
               } catch (Exception e) {
                e.printStackTrace();
               }
           }
           }
           catch(Exception e){
           Log.e(TAG,"Exeption during Change Password" +e);
     }
    
    
     return holder;
    }
    
    
	
    /**
     * Process-wide static store filled by parseProfileDataNEW, parseName and parseBillingAddress.
     * The string fields start empty, and year, month and day start at 1980, 1 and 1. Nothing here
     * resets the store, so values from an earlier fetch remain until a later one overwrites them.
     */
    public static class ProfileDataHolder {
        public static String fullName = "";
        public static String firstName = "";
        public static String lastName = "";
        public static String email = "";
        public static String DateOfBirth = "";
        public static int year = 1980;
        public static int month = 1;
        public static int day = 1;
        public static String country = "";
        public static String state = "";
        public static String address = "";
        public static String zipCode = "";
        public static String city = "";
        public static String billingAddress = "";
    }
	
}
