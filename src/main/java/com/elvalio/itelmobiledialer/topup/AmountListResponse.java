package com.elvalio.itelmobiledialer.topup;

import java.util.ArrayList;

/**
 * The amounts one operator can be topped up with.
 */
public class AmountListResponse {
    public ArrayList<String> amounts;
}
