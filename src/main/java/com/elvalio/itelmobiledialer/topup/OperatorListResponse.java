package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * The operators of one country.
 */
public class OperatorListResponse {
    public ArrayList<String> operatorIds;
    public ArrayList<String> operatorNames;
}
