package com.elvalio.itelmobiledialer.packages;

/**
 * A tap on a package row's buy button.
 */
public interface OnBuyButtonClick {
    void onBuyClick(Package packageToBuy);
}
