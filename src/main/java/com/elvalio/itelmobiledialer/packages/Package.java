/*
 * Plain data holder for one package, with a getter and a setter for each of its twenty string
 * fields and no logic of its own. Every value, including counts, amounts and dates, is kept as the
 * string it was set to, so callers parse or compare it themselves. For example,
 * AvailablePackageAdapter treats a packageMins of "0" or empty as no minutes, and joins
 * currencySymbol and totalPackageValue as text. Every field is null until set.
 */
package com.elvalio.itelmobiledialer.packages;

public class Package {
    private String activationDate;
    private String autoRenew;
    private String availableMins;
    private String currencySymbol;
    private String deActivationDate;
    private String destinationCodes;
    private String groupID;
    private String groupName;
    private String packageID;
    /**
     * The adapter compares this as text, not as a number, so "00" counts as nonzero and would
     * display as "00 min".
     */
    private String packageMins;
    private String packageName;
    private String packageType;
    private String packageValueInClientCurrency;
    /**
     * When null or empty, the adapter leaves the row description blank; otherwise it is shown
     * after "* ".
     */
    private String subtitle;
    /**
     * Passed directly to Glide as the load source; a value Glide cannot load makes the row show
     * the adapter's fallback drawable.
     */
    private String thumbnail;
    /**
     * Appended after currencySymbol with no separator, so any formatting it carries, such as
     * decimal places, is shown exactly as stored.
     */
    private String totalPackageValue;
    private String unUsedBalance;
    private String unUsedMin;
    private String validTill;
    /**
     * Inserted into "* Valid for N days", so "30" reads "* Valid for 30 days"; a value that is not
     * a day count shows as is.
     */
    private String validityPeriod;

    public String getActivationDate() {
        return activationDate;
    }

    public String getAutoRenew() {
        return autoRenew;
    }

    public String getAvailableMins() {
        return availableMins;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDeActivationDate() {
        return deActivationDate;
    }

    public String getDestinationCodes() {
        return destinationCodes;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPackageID() {
        return packageID;
    }

    public String getPackageMins() {
        return packageMins;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getPackageValueInClientCurrency() {
        return packageValueInClientCurrency;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTotalPackageValue() {
        return totalPackageValue;
    }

    public String getUnUsedBalance() {
        return unUsedBalance;
    }

    public String getUnUsedMin() {
        return unUsedMin;
    }

    public String getValidTill() {
        return validTill;
    }

    public String getValidityPeriod() {
        return validityPeriod;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public void setAutoRenew(String autoRenew) {
        this.autoRenew = autoRenew;
    }

    public void setAvailableMins(String availableMins) {
        this.availableMins = availableMins;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public void setDeActivationDate(String deActivationDate) {
        this.deActivationDate = deActivationDate;
    }

    public void setDestinationCodes(String destinationCodes) {
        this.destinationCodes = destinationCodes;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    public void setPackageMins(String packageMins) {
        this.packageMins = packageMins;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setPackageValueInClientCurrency(String packageValueInClientCurrency) {
        this.packageValueInClientCurrency = packageValueInClientCurrency;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTotalPackageValue(String totalPackageValue) {
        this.totalPackageValue = totalPackageValue;
    }

    public void setUnUsedBalance(String unUsedBalance) {
        this.unUsedBalance = unUsedBalance;
    }

    public void setUnUsedMin(String unUsedMin) {
        this.unUsedMin = unUsedMin;
    }

    public void setValidTill(String validTill) {
        this.validTill = validTill;
    }

    public void setValidityPeriod(String validityPeriod) {
        this.validityPeriod = validityPeriod;
    }
}
