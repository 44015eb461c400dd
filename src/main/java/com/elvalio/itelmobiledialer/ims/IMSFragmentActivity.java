/*
 * Hosts a three-page ViewPager and keeps an unread badge current. The count is read from
 * DataHelper on every resume. It is also read whenever data at the message URI, or below it,
 * changes. The observer is registered in onCreate and removed in onDestroy.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.pushhelper.ShowPopupPermissionDialog;
import com.senatel.bbcall.R;

/**
 * The messages tab: history, friends and own status as three pages, with the count of unread
 * messages on the tab bar.
 */
public class IMSFragmentActivity extends FragmentActivity
{
    private ViewPager pager;
    private TextView unread;
    /**
     * Its handler runs on the main looper, so onChange may update the badge TextView directly.
     */
    private final ContentObserver messages = new ContentObserver(new Handler(Looper.getMainLooper()))
    {
        @Override
        public void onChange(boolean selfChange)
        {
            showNotification();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ims_fragment_activity);
        unread = findViewById(R.id.ims_unread);
        pager = findViewById(R.id.ims_pager);
        pager.setAdapter(new IMSPagerAdapter(this, getSupportFragmentManager()));
        // true also reports changes to URIs below MESSAGE_URI.
        getContentResolver().registerContentObserver(DataHelper.MESSAGE_URI, true, messages);
        new ShowPopupPermissionDialog().showSinglePopup(this);
    }

    @Override
    protected void onDestroy()
    {
        getContentResolver().unregisterContentObserver(messages);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showNotification();
    }

    /** The tab buttons (android:onClick): history, friends, status. */
    public void onPageClick(View view)
    {
        int id = view.getId();
        // Any view other than the history or friends tab opens page 2, the status page.
        pager.setCurrentItem(id == R.id.ims_tab_history ? 0 : id == R.id.ims_tab_friends ? 1 : 2);
    }

    /** Shows how many received messages are unread. */
    public void showNotification()
    {
        int count = DataHelper.getInstance(this).getCombinedMessageNotificationCount();
        unread.setText(String.valueOf(count));
        // A count of 0 hides the badge instead of showing 0.
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
