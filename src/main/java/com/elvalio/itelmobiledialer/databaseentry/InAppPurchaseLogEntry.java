package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A store purchase kept until the billing server has credited it.
 */
public class InAppPurchaseLogEntry {
    public String amount;
    public String token;
    public String product_id;
}
