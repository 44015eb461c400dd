/*
 * Standalone screen that places one ShowFavoriteFragment in R.id.container and toggles that
 * fragment's delete mode with a remove/done button pair. Back goes to the dial pad when the screen
 * is embedded in RootActivity, and otherwise finishes it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.senatel.bbcall.R;

public class ShowFavoriteActivity extends FragmentActivity implements View.OnClickListener {

    private String TAG = "ShowFavoriteActivity";
    private ShowFavoriteFragment showFavoriteFragment;
    private TextView doneButton;
    private ImageView deleteFav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_fav_activity);
        Log.d(TAG, "onCreate: ");
        showFavoriteFragment = new ShowFavoriteFragment();
        // replace leaves only this fragment in the container. The same instance is kept in a field
        // so the buttons can call into it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,showFavoriteFragment).commit();
        deleteFav = (ImageView) findViewById(R.id.remove_from_fav);
        doneButton = (TextView) findViewById(R.id.done_del_fav);

        deleteFav.setOnClickListener(this);
        doneButton.setOnClickListener(this);
    }

    /**
     * Back is always consumed: inside RootActivity it goes to the dial pad, otherwise it finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToDialPad();
            return true;
        }
        return false;
    }

    private void switchToDialPad() {
        // getParent() is non-null only when this activity is embedded, and the cast assumes that
        // parent is a RootActivity.
        RootActivity root = (RootActivity) getParent();
        if (root != null) {
            root.switchToDialPad();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Remove turns the list's delete mode on, done turns it off; one of the two is shown.
        boolean delete = v == deleteFav;
        showFavoriteFragment.setShowFavoriteDeleteOption(delete);
        deleteFav.setVisibility(delete ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(delete ? View.VISIBLE : View.GONE);
    }
}
