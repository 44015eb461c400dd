/*
 * Hosts a two-page contact pager, with page 0 showing the contact list and page 1 the starred
 * favourites. A page can be chosen by clicking a tab layout (onClick), by swiping (the page change
 * listener) or from code (selectPage and onResume). Each of these recolours the two tab labels,
 * sets the underlines, and shows the delete-favourite button only on page 1. The public static
 * flags selectFav and forContactPick carry state across screens: onResume consumes selectFav, and
 * ShowFavoriteFragment reads forContactPick. The back key goes to RootActivity's dial pad when
 * this activity is embedded in it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.senatel.bbcall.R;

import java.util.ArrayList;

public class PhoneBookFragmentActivity extends FragmentActivity {

    /**
     * Tag under which showFavoriteFragment() adds a separate favourites fragment into
     * fav_container.
     */
    private static final String FAVOURITE_FRAGMENT_TAG = "favourite_fragment_tag";
    /**
     * Static so that code outside this instance can ask for the favourites tab before the next
     * resume; onResume clears it after one use.
     */
    public static boolean selectFav;
    /**
     * Static and shared with ShowFavoriteFragment: when true, a tapped favourite is opened for a
     * result so the picked number can be returned; that fragment resets it to false after
     * returning a number.
     */
    public static boolean forContactPick;
    private ViewPager viewPager;
    private ContactPagerAdapter adapter;
    /**
     * Mirrors the pager index for the add button and onResume. Only setUpView, onClick and
     * selectPage write it; the swipe listener changes tab styling but leaves this field unchanged.
     */
    private int selectedPage = 0;
    private TextView allTab;
    private TextView favoriteTab;
    private ContactViewFragment contactViewFragment = null;
    private ShowFavoriteFragment showFavoriteFragment = null;
    private ImageButton deleteFavButton;
    private TextView doneButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_main);

        // Both go into the pager: page 0 lists the contacts, page 1 the favourites, which the
        // delete and done buttons act on.
        contactViewFragment = new ContactViewFragment();
        showFavoriteFragment = new ShowFavoriteFragment();

        allTab = (TextView) findViewById(R.id.all_tab);
        favoriteTab = (TextView) findViewById(R.id.favorite_tab);
        deleteFavButton = (ImageButton) findViewById(R.id.delete_fav_button);
        doneButton = (TextView) findViewById(R.id.done_del_fav);


        // The flag is only written when the extra is present. A launch without the extra therefore
        // keeps whatever value an earlier launch left in the static field.
        if (getIntent().hasExtra("for_number_pickup")) {
            forContactPick = getIntent().getBooleanExtra("for_number_pickup", false);
        }

        // setUpView must run first because it assigns viewPager, and setTab attaches a listener to
        // it.
        setUpView();
        setTab();
    }

    private void setUpView() {

        viewPager = (ViewPager) findViewById(R.id.viewPager);

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(contactViewFragment);
        fragments.add(showFavoriteFragment);
        // The adapter receives the two fragment instances created in onCreate, so position 0 is
        // always contactViewFragment and position 1 is showFavoriteFragment. The delete and done
        // buttons below act on that same favourites instance.
        adapter = new ContactPagerAdapter(fragments);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        selectedPage = 0;
        // White marks the active tab label and black the inactive one; every page switch below
        // uses this convention.
        allTab.setTextColor(getResources().getColor(R.color.white));
        favoriteTab.setTextColor(getResources().getColor(R.color.black));
        findViewById(R.id.add_contact_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the contacts page this opens the system contact editor with ACTION_INSERT. On
                // the favourites page it sets ContactViewFragment.fromFavorite and switches to
                // page 0 instead; onPageSelected clears that flag again when page 1 is shown.
                if (selectedPage == 0) {
                    Intent intent = new Intent(Intent.ACTION_INSERT,
                            ContactsContract.Contacts.CONTENT_URI);
                    startActivity(intent);
                } else {
                    ContactViewFragment.fromFavorite = true;
                    selectPage(0);
                }
            }
        });
        deleteFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete mode and done form a toggle: entering delete mode hides the trash button
                // and shows done, and done reverses this. Both calls redraw the favourite rows.
                showFavoriteFragment.setShowFavoriteDeleteOption(true);
                deleteFavButton.setVisibility(View.GONE);
                doneButton.setVisibility(View.VISIBLE);

            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavoriteFragment.setShowFavoriteDeleteOption(false);
                deleteFavButton.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // selectFav takes priority over the remembered page and is cleared so the jump happens
        // only once. Otherwise the remembered page is reapplied so the tab styling matches the
        // pager after returning.
        if(selectFav){
            selectPage(1);
            selectFav = false;
        }
        else{
            selectPage(selectedPage);
        }
    }

    private void setTab() {

        // setOnPageChangeListener keeps a single listener and replaces any listener set before.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {

                // Every page change, by swipe or by setCurrentItem, sets the static
                // ContactViewFragment.drawSideIndex to true.
                ContactViewFragment.drawSideIndex = true;
                switch (index) {
                    case 0:
                        allTab.setTextColor(getResources().getColor(R.color.white));
                        favoriteTab.setTextColor(getResources().getColor(R.color.black));
                        // On page 0 both underlines are hidden; GONE also removes the all-tab
                        // underline's layout space, while INVISIBLE keeps the favourite
                        // underline's space.
                        findViewById(R.id.all_tab_underline).setVisibility(View.GONE);
                        findViewById(R.id.favorite_tab_underline).setVisibility(View.INVISIBLE);
                        deleteFavButton.setVisibility(View.GONE);
                        break;
                    case 1:
                        // Switching to favourites clears the flag that the add button sets before
                        // jumping to page 0.
                        ContactViewFragment.fromFavorite = false;
                        allTab.setTextColor(getResources().getColor(R.color.black));
                        favoriteTab.setTextColor(getResources().getColor(R.color.white));
                        findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                        findViewById(R.id.favorite_tab_underline).setVisibility(View.VISIBLE);
                        deleteFavButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }


    /**
     * Handles clicks on the two tab layouts by their ids. Any other id only resets the two static
     * ContactViewFragment flags and changes nothing else.
     */
    public void onClick(View view) {
        Log.v("Tab id", "" + view.getId());
        ContactViewFragment.fromFavorite = false;
        ContactViewFragment.drawSideIndex = true;
        switch (view.getId()) {
            case R.id.all_tab_layout:
                allTab.setTextColor(getResources().getColor(R.color.white));
                favoriteTab.setTextColor(getResources().getColor(R.color.black));
                findViewById(R.id.all_tab_underline).setVisibility(View.GONE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(0);
                selectedPage = 0;
                deleteFavButton.setVisibility(View.GONE);
                break;
            case R.id.favorite_tab_layout:
                allTab.setTextColor(getResources().getColor(R.color.black));
                favoriteTab.setTextColor(getResources().getColor(R.color.white));
                findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
                selectedPage = 1;
                deleteFavButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes RootActivity's navigation drawer if that call reports it was open, and
        // otherwise goes to the dial pad. Back is always consumed; every other key returns false
        // without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // getParent() is non-null only when this activity is embedded as a child, and the cast
            // requires that parent to be a RootActivity.
            if (getParent() != null && ((RootActivity) getParent()).removeNavDrawerIfOpened()) {
                return true;
            }
            switchToDialPad();
            return true;
        }
        return false;
    }

    private void switchToDialPad() {
        RootActivity root = (RootActivity) getParent();
        if (root != null) {
            root.switchToDialPad();
        } else {
            // When not embedded, this falls back to the default back behaviour.
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The parameter shadows the field, so the field is written through this.selectedPage. Values
     * other than 0 and 1 match no case and are ignored.
     */
    public void selectPage(int selectedPage){
        switch (selectedPage) {
            case 0:
                allTab.setTextColor(getResources().getColor(R.color.white));
                favoriteTab.setTextColor(getResources().getColor(R.color.black));
                findViewById(R.id.all_tab_underline).setVisibility(View.GONE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(0);
                this.selectedPage = 0;
                deleteFavButton.setVisibility(View.GONE);
                break;
            case 1:
                allTab.setTextColor(getResources().getColor(R.color.black));
                favoriteTab.setTextColor(getResources().getColor(R.color.white));
                findViewById(R.id.all_tab_underline).setVisibility(View.INVISIBLE);
                findViewById(R.id.favorite_tab_underline).setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
                this.selectedPage = 1;
                deleteFavButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void showFavoriteFragment() {
            // Adds a new ShowFavoriteFragment, separate from the pager's instance.
            // commitAllowingStateLoss lets the commit go through even after state was saved, at
            // the cost of that transaction being lost on restore.
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .add(R.id.fav_container,
                            new ShowFavoriteFragment(),
                            FAVOURITE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
    }

    /**
     * FragmentPagerAdapter keeps its pages in the fragment manager and asks getItem only for
     * positions it has not created yet; here getItem just returns the prebuilt instances, and the
     * page count is the list size, which is two.
     */
    private class ContactPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;


        public ContactPagerAdapter(
                ArrayList<Fragment> fragments) {
            // Uses the enclosing activity's support fragment manager.
            super(getSupportFragmentManager());
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }
    }

}
