/*
 * Immutable value holder for one DID record as the DID API returns it; every field is a string set
 * once in the constructor and read through a getter.
 */
package com.elvalio.itelmobiledialer.did;

/**
 * One of the user's DIDs (extra numbers): its id, owner, number, forwarding number and expiry.
 */
public class DID {
    /**
     * There is no equals override, so two DIDs with equal fields are still different objects in
     * list lookups.
     */
    private final String didID, didOwner, didNumber, forwardedNumber, expireDate;

    public DID(String didID, String didOwner, String didNumber, String forwardedNumber, String expireDate) {
        this.didID = didID;
        this.didOwner = didOwner;
        this.didNumber = didNumber;
        this.forwardedNumber = forwardedNumber;
        this.expireDate = expireDate;
    }

    public String getDidID() {
        return didID;
    }

    public String getDidOwner() {
        return didOwner;
    }

    public String getDidNumber() {
        return didNumber;
    }

    public String getForwardedNumber() {
        return forwardedNumber;
    }

    public String getExpireDate() {
        return expireDate;
    }
}
