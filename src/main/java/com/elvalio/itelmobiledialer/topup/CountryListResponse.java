package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * The reply to a successful login: the countries served and the session's new challenge.
 */
public class CountryListResponse {
    public String password;
    public ArrayList<String> countryIds;
    public ArrayList<String> countryNames;
}
