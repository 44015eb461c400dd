package com.elvalio.itelmobiledialer.did;

/**
 * Results of DoNotDisturbAsynctask. show is the flag the task was given (true for the last DID of a batch).
 */
public interface OnDoNotDisturbListener
{
    void onEnable(boolean show);

    void onDisable(boolean show);

    void onFailed(boolean show);

    void setSwitchStatus(String status);
}
