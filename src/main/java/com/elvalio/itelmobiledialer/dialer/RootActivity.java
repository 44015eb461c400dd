package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.packages.PackageActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.ShowFavoriteActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.MobileTopUpMainActivity;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.senatel.bbcall.R;

/**
 * The main screen: the dial pad with the registration state and balance, and the tab bar that
 * opens the other screens.
 */
public class RootActivity extends Activity
{
    private ImageView registrationImage;
    private TextView statusText;
    private TextView balanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.root_activity);
        registrationImage = findViewById(R.id.registration_image);
        statusText = findViewById(R.id.registration_status);
        balanceText = findViewById(R.id.balance);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setTopupCredential();
    }

    /** Gives the top-up client the signed-in user's credentials and the top-up server from the settings. */
    public void setTopupCredential()
    {
        SharedPreferences pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        StunInfo stunInfo = SIPProvider.getStunInfo();
        Connector.setCredential(pref.getString("username", ""), pref.getString("password", ""), stunInfo.topupHost, stunInfo.topupPort);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showRegistration(SIPProvider.registrationFlag);
        balanceText.setText(UserActivity.getBalance());
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void showRegistration(boolean registered)
    {
        registrationImage.setImageResource(registered ? R.drawable.registered : R.drawable.not_registered);
        statusText.setText(registered ? R.string.registered : R.string.not_registered);
    }

    /** Brings the dial pad to the front. */
    public void switchToDialPad()
    {
        startActivity(new Intent(this, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public void changeTabToDialPad()
    {
        switchToDialPad();
    }

    /** The screens that the "more" tab lists, in the order of R.array.more_items. */
    private static final Class<?>[] MORE_SCREENS = {RechargeOptionActivity.class, RechargeOnlineActivity.class,
            RechargeShareCreditActivity.class, RechargeReportWEBActivity.class, SMSWebActivity.class, ShowFavoriteActivity.class,
            UserActivity.class, AccountSettingsActivity.class, RateListActivity.class, PackageActivity.class, MobileTopUpMainActivity.class};

    /** The tab bar: each tab opens its screen. */
    public void onTabClick(View view)
    {
        int id = view.getId();
        if (id == R.id.tab_contacts)
        {
            startActivity(new Intent(this, PhoneBookFragmentActivity.class));
        }
        else if (id == R.id.tab_messages)
        {
            startActivity(new Intent(this, IMSFragmentActivity.class));
        }
        else if (id == R.id.tab_more)
        {
            new AlertDialog.Builder(this).setItems(R.array.more_items,
                    (dialog, which) -> startActivity(new Intent(this, MORE_SCREENS[which]))).show();
        }
        else if (id == R.id.tab_sms)
        {
            startActivity(new Intent(this, SMSHistoryFragmentActivity.class));
        }
    }

    /** Closes the navigation drawer if it is open; true if it was. No drawer is hosted yet. */
    public boolean removeNavDrawerIfOpened()
    {
        return false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras == null)
            {
                return;
            }
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
            {
                balanceText.setText(UserActivity.getBalance());
            }
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
            {
                showRegistration(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
            {
                statusText.setText(extras.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
            }
        }
    };
}
