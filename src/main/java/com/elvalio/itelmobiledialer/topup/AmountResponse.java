package com.elvalio.itelmobiledialer.topup;

/**
 * What a chosen top-up amount costs the account.
 */
public class AmountResponse {
    public String topUpAmount;
}
