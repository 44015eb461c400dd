/*
 * Hosts the dial pad and routes the user onward. The tabs start the other activities, the "more"
 * tab lists screens and web pages, and pages open in page_container over the dial pad with a
 * back-stack entry. Registration state and balance are read from SIPProvider and UserActivity on
 * each resume. While the activity lives, they are also updated through a local broadcast receiver
 * registered in onCreate and unregistered in onDestroy. The navigation drawer closes before any
 * page is shown, and while it is open it takes the first back press.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.did.GlobalNumberSettingsFragment;
import com.elvalio.itelmobiledialer.did.NavDrawerFragment;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.ShowFavoriteActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.Connector;
import com.senatel.bbcall.R;

/**
 * The main screen: the dial pad with the registration state and balance, the tab bar that opens the
 * other screens, and the navigation drawer (NavDrawerFragment) behind the menu button.
 */
public class RootActivity extends FragmentActivity
{
    private DrawerLayout drawerLayout;
    private NavDrawerFragment navDrawer;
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
        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer fragment lives in the platform fragment manager, apart from the support
        // manager that holds the pages. After recreation, the existing fragment is reused instead
        // of being added twice.
        navDrawer = (NavDrawerFragment) getFragmentManager().findFragmentById(R.id.nav_drawer);
        if (navDrawer == null)
        {
            navDrawer = new NavDrawerFragment();
            getFragmentManager().beginTransaction().add(R.id.nav_drawer, navDrawer).commit();
        }
        // Set on every create, so a reused drawer fragment points at this instance.
        navDrawer.setOnGlobalLayoutClickListener(() -> showPage(new GlobalNumberSettingsFragment()));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setTopupCredential();
    }

    /** Gives the top-up client the signed-in user's credentials and the top-up server from the settings. */
    public void setTopupCredential()
    {
        SharedPreferences pref = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        StunInfo stunInfo = SIPProvider.getStunInfo();
        // Settings that are missing pass empty strings; the top-up host and port come from the
        // StunInfo that SIPProvider holds.
        Connector.setCredential(pref.getString("username", ""), pref.getString("password", ""), stunInfo.topupHost, stunInfo.topupPort);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Read again on each resume as well as by broadcast, so the screen is correct even if a
        // broadcast was missed.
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
        // REORDER_TO_FRONT moves the running instance to the top instead of stacking a new one.
        startActivity(new Intent(this, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public void changeTabToDialPad()
    {
        // Another name for switchToDialPad.
        switchToDialPad();
    }

    /** The screens that the "more" tab lists, in the order of R.array.more_items. */
    private static final Class<?>[] MORE_SCREENS = {RechargeOptionActivity.class, RechargeOnlineActivity.class,
            RechargeShareCreditActivity.class, RechargeReportWEBActivity.class, SMSWebActivity.class, ShowFavoriteActivity.class,
            AccountSettingsActivity.class};
    /** The web pages (WebViewFragment links) that follow MORE_SCREENS in R.array.more_items. */
    private static final String[] MORE_PAGES = {"transfercredit", "reports"};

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
            // The chosen index goes to openMoreItem, which maps it onto MORE_SCREENS and
            // MORE_PAGES.
            new AlertDialog.Builder(this).setItems(R.array.more_items,
                    (dialog, which) -> openMoreItem(which)).show();
        }
        else if (id == R.id.tab_calllog)
        {
            startActivity(new Intent(this, CallLogActivity.class));
        }
        else if (id == R.id.tab_sms)
        {
            startActivity(new Intent(this, SMSHistoryFragmentActivity.class));
        }
    }

    /** The call button: asks the service to call the typed number, as the call details do. */
    public void onCallClick(View view)
    {
        String number = ((EditText) findViewById(R.id.number)).getText().toString().trim();
        // An empty or blank entry sends nothing; the number goes out trimmed in the startcall
        // extra.
        if (number.length() > 0)
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", number));
        }
    }

    private void openMoreItem(int which)
    {
        // Indices below the seven screens open an activity; the rest index MORE_PAGES from zero,
        // so which 8 gives MORE_PAGES[1], "reports".
        if (which < MORE_SCREENS.length)
        {
            startActivity(new Intent(this, MORE_SCREENS[which]));
        }
        else
        {
            showPage(WebViewFragment.newInstance(MORE_PAGES[which - MORE_SCREENS.length]));
        }
    }

    /** Shows the "more" list. */
    public void switchToMore()
    {
        // Goes through onTabClick with the more tab's view, so both paths show the same list.
        onTabClick(findViewById(R.id.tab_more));
    }

    /** Shows a page over the dial pad; back returns to the dial pad. */
    private void showPage(Fragment page)
    {
        removeNavDrawerIfOpened();
        // replace drops the current page, and addToBackStack lets back pop it to reveal the dial
        // pad again.
        getSupportFragmentManager().beginTransaction().replace(R.id.page_container, page).addToBackStack(null).commit();
    }

    /** The menu button: the first time it fetches the user's DIDs, then it opens the navigation drawer. */
    public void openNavDrawer(View view)
    {
        navDrawer.callFirstTimeAPI();
        // Passing false opens the drawer at once, without animation.
        drawerLayout.openDrawer(GravityCompat.START, false);
    }

    /** Closes the navigation drawer if it is open; true if it was. */
    public boolean removeNavDrawerIfOpened()
    {
        if (!drawerLayout.isDrawerVisible(GravityCompat.START))
        {
            return false;
        }
        drawerLayout.closeDrawer(GravityCompat.START, false);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // An open drawer takes the back press on its own; otherwise the default handling pops a
        // page or leaves the activity.
        if (!removeNavDrawerIfOpened())
        {
            super.onBackPressed();
        }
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
            // Each key is checked on its own, so one intent can update the balance, image and
            // status together. The balance key's value is unused; the current balance is read
            // again instead.
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
            {
                balanceText.setText(UserActivity.getBalance());
            }
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
            {
                // The value is read as a boolean, and both the image and the status line follow
                // it; the display status key below may then overwrite the status line.
                showRegistration(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            }
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
            {
                statusText.setText(extras.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
            }
        }
    };
}
