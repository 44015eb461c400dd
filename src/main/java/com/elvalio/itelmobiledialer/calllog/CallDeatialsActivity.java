/*
 * Shows one call-log entry, loaded by the ID passed in the launching intent, and plays its
 * recorded audio file when the stored path points to a non-empty file. onCreate fills the views
 * once from the DataHelper cursor and keeps the recording path and ID in fields. The play button,
 * seek bar, completion callback and a Handler-driven runnable share the single MediaPlayer and the
 * isPaused flag to drive playback and the progress labels. The options dialog and delete button
 * reuse the same ID and path to delete the entry, share the file through a FileProvider URI, or
 * broadcast a request to call the number.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.senatel.bbcall.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallDeatialsActivity extends Activity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
    private ImageButton play;
    private ImageView contactImage;
    private TextView contactName, contactNumber, dateView, callDuration, callType, callTime, sizeView;
    private LinearLayout playerContainer;
    private MediaPlayer mp;
    /**
     * Created on the thread that runs onCreate, so mUpdateTimeTask runs on the UI thread and may
     * touch the views directly.
     */
    private Handler mHandler = new Handler();
    private SeekBar songProgressBar;
    private TextView songCurrentDurationLabel, songTotalDurationLabel;
    private Utilities utils;
    /**
     * Only true between a pause and the next resume; onCompletion clears it, so the next play
     * press restarts from the beginning through playSong.
     */
    private boolean isPaused = false;
    public static final String CALL_DETAILS_ID = "call_details_id";
    public static final String AUDIO_FILE_PATH = "audio_file_path";
    /**
     * Set from the "rfilepath" column in onCreate and read later by playSong and recordingUri, so
     * both use the path loaded at startup.
     */
    private String filePath = "";
    /**
     * Stays 0 when the intent lacks CALL_DETAILS_ID, and the lookup below then looks up ID 0.
     */
    private long ID = 0L;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));

        setContentView(R.layout.call_details_layout);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songCurrentDurationLabel = (TextView) findViewById(R.id.currentDuration);
        songTotalDurationLabel = (TextView) findViewById(R.id.totalDuration);
        play = (ImageButton) findViewById(R.id.play);

        // One player for the activity's lifetime; playSong resets it before each fresh start, and
        // onDestroy releases it.
        mp = new MediaPlayer();
        utils = new Utilities();

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this);
        mp.setOnCompletionListener(this);

        contactImage = (ImageView) findViewById(R.id.contact_image);
        contactName = (TextView) findViewById(R.id.contact_name);
        contactNumber = (TextView) findViewById(R.id.contact_number);
        dateView = (TextView) findViewById(R.id.date);
        callDuration = (TextView) findViewById(R.id.callDuration);
        callType = (TextView) findViewById(R.id.callType);
        callTime = (TextView) findViewById(R.id.time);
        sizeView = (TextView) findViewById(R.id.fileSize);

        playerContainer = (LinearLayout) findViewById(R.id.player_container);
        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra(CALL_DETAILS_ID)) {
                ID = data.getLongExtra(CALL_DETAILS_ID, 0);
            }
        }
        Cursor cursor = DataHelper.getInstance(this).getCallLogsByID(ID);

        // With no matching row there is nothing to show, so the activity closes; the return keeps
        // the code below from reading an empty cursor.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            Toast.makeText(this, "Call Details not found", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try {
            cursor.moveToFirst();
            String number = cursor.getString(cursor.getColumnIndex("number"));
            String duration = cursor.getString(cursor.getColumnIndex("duration"));
            int callTypeValue = cursor.getInt(cursor.getColumnIndex("type"));
            filePath = cursor.getString(cursor.getColumnIndex("rfilepath"));
            // A null path makes this constructor throw; the catch below swallows it, leaving the
            // player container at its layout visibility and later fields unfilled.
            File file = new File(filePath);

            // The player is shown only for a non-empty path to an existing file with content; an
            // empty path or a missing or zero-length file hides it.
            if (filePath.length() < 1) {
                playerContainer.setVisibility(View.GONE);
            } else if (file.exists() && file.length() > 0) {
                playerContainer.setVisibility(View.VISIBLE);
            } else {
                playerContainer.setVisibility(View.GONE);
            }

            // Formats as full weekday, full month name, two-digit day and four-digit year.
            SimpleDateFormat format = new SimpleDateFormat("EEEE MMMM dd, yyyy");
            final String dateToShow = format.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));
            contactNumber.setText(number);
            dateView.setText(dateToShow);
            // Stored call types: 1 = answered, 0 = dialed, 2 = missed
            if (callTypeValue == 1) {
                callType.setText("Answered");
            } else if (callTypeValue == 0) {
                callType.setText("Dialed");
            } else if (callTypeValue == 2) {
                callType.setText("Missed");
            } else {
                callType.setText("");
            }
            // Falls back to the "unknown" string when the contacts lookup gives null or an empty
            // name.
            String nameToShow = ContactEngine.getContactNamefromNumber(this, number);
            if (nameToShow != null && !nameToShow.equals("")) {
                contactName.setText(nameToShow);
            } else {
                contactName.setText(getString(R.string.unknown));
            }

            Bitmap profile = ContactEngine.loadContactPhoto(this, number);
            if (profile == null) {
                contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }else {
                contactImage.setImageBitmap(profile);
            }
            long date = cursor.getLong(cursor.getColumnIndex("date"));

            Format timeformat = DateFormat.getTimeInstance(DateFormat.SHORT);
            callTime.setText(timeformat.format(new Date(date)));

            // The duration column is parsed as milliseconds, e.g. "125000" gives "2:05".
            callDuration.setText(utils.milliSecondsToTimer(Long.parseLong(duration)));
            String fileSize = "";
            // Example: 500,000 bytes is 488 KB; 2,500,000 bytes is 2441 KB, over 1024, so integer
            // division gives 2 MB; a length of exactly 1024 KB after division takes the last
            // branch.
            if (file.length() / 1024L < 1024L) {
                fileSize = file.length() / 1024L + " KB";
            } else if (file.length() / 1024L > 1024L) {
                fileSize = file.length() / (1024L * 1024L) + " MB";
            } else {
                fileSize = file.length() + " Bytes";
            }
            sizeView.setText("(Size - " + fileSize + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /**
     * Always plays from the start: reset returns the player to idle so setDataSource can be called
     * again. Errors are only printed, leaving the player unstarted.
     */
    public void playSong() {
        // Play song
        try {
            mp.reset();
            mp.setDataSource(filePath);
            mp.prepare();
            mp.start();
            // Updating progress bar
            songProgressBar.setProgress(0);
            // The bar's range is 0 to 100, matching the percentage that mUpdateTimeTask gets from
            // utils.getProgressPercentage.
            songProgressBar.setMax(100);
            updateProgressBar();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the playback labels and progress bar while playing
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Each run refreshes both time labels and the bar from the player's position, then reposts
        // itself every 100 ms only while playing, so the loop stops on its own after a pause or
        // completion.
        public void run() {
            if (mp != null) {
                long totalDuration = mp.getDuration();
                long currentDuration = mp.getCurrentPosition();

                // Displaying Total Duration time
                songTotalDurationLabel.setText(""
                        + utils.milliSecondsToTimer(totalDuration));
                // Displaying time completed playing
                songCurrentDurationLabel.setText(""
                        + utils.milliSecondsToTimer(currentDuration));

                // Updating progress bar
                int progress = utils.getProgressPercentage(
                        currentDuration, totalDuration);
                songProgressBar.setProgress(progress);
                if (mp.isPlaying()) {
                    // Run again after 100 milliseconds
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };


    /**
     * When user starts moving the progress handler
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Taking the runnable off the queue before seeking keeps a pending run from resetting the
        // bar to the old position.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        // The bar holds a 0–100 value, so it is converted back to milliseconds of the track before
        // seeking.
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mp.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resets the state so the next play press takes the playSong branch.
        isPaused = false;
        play.setImageResource(R.drawable.player_play_up);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing ends the player; removing the callback drops any queued run that would read it
        // afterwards, and both happen on the UI thread, so no run falls in between.
        mp.release();
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    public void updateProgressBar() {
        // The first refresh comes after 100 ms; mUpdateTimeTask keeps itself going from there.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }


    /**
     * Dispatches taps by view id; the play case steps through three states: stopped (fresh start),
     * paused (resume) and playing (pause).
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                CallDeatialsActivity.this.finish();
                break;
            case R.id.play:
                if (mp != null && !mp.isPlaying() && !isPaused) {
                    playSong();
                    play.setImageResource(R.drawable.player_play_pause);
                    isPaused = false;
                } else if (isPaused && mp != null) {
                    mp.start();
                    play.setImageResource(R.drawable.player_play_pause);
                    isPaused = false;
                    updateProgressBar();
                } else if (!isPaused && mp != null) {
                    isPaused = true;
                    mp.pause();
                    play.setImageResource(R.drawable.player_play_up);
                    // One more run refreshes the labels at the paused position; the runnable does
                    // not repost because the player is no longer playing.
                    updateProgressBar();
                }
                break;
            case R.id.delete_call_log:
                deleteRecordedFile(ID);
                break;
            case R.id.cd_options_button:
                optionsDialog(ID);
                break;
            case R.id.contactHolder:
                // Sent through LocalBroadcastManager, so only receivers registered with it in this
                // process get the number in the "startcall" extra.
                Intent dialerIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                dialerIntent.putExtra("startcall", contactNumber.getText().toString());
                LocalBroadcastManager.getInstance(CallDeatialsActivity.this).sendBroadcast(dialerIntent);
                break;
        }
    }

    /**
     * Builds a title-less custom dialog whose buttons delete the entry, email the recording, send
     * it to a messaging package, or just close.
     */
    private void optionsDialog(final long id) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.call_details_option_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.cd_delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRecordedFile(id);
                dialog.dismiss();
            }
        });
        ImageButton sendButton = (ImageButton) dialog.findViewById(R.id.cd_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND, Uri.fromParts(
                        "mailto", "someone@mail.example", null));
                // setType clears the data URI given to the constructor, so the recipient goes in
                // EXTRA_EMAIL; the recording is shared through the app's FileProvider.
                emailIntent.setType("audio/wav");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"someone@mail.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, recordingUri()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(emailIntent);
                dialog.dismiss();
            }
        });
        ImageButton whatsAppSendButton = (ImageButton) dialog.findViewById(R.id.cd_whats_app_button);
        whatsAppSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PackageManager pm = getPackageManager();
                try {
                    // Throws NameNotFoundException when the package is absent, which leads to the
                    // toast below instead of starting the share.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    Intent waIntent = new Intent();
                    waIntent.setAction(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");

                    // The read-URI grant lets the receiving app open the content URI without file
                    // access of its own.
                    waIntent.putExtra(Intent.EXTRA_STREAM, recordingUri()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    waIntent.setPackage("com.whatsapp");
                    startActivity(waIntent);
                    dialog.dismiss();
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "WhatsApp not Installed in this device", Toast.LENGTH_SHORT).show();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), "Application not installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton cancelButton = (ImageButton) dialog.findViewById(R.id.cd_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private Uri recordingUri() {
        // The authority must match a FileProvider declared for the app, and getUriForFile throws
        // IllegalArgumentException if the file lies outside that provider's configured paths.
        return FileProvider.getUriForFile(this, "com.senatel.bbcall.logprovider", new File(filePath));
    }

    private void deleteRecordedFile(final long id) {
        // Only the button labelled with yes_button deletes; the no_button button just closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setMessage("Do you really want to delete the History")
                .setNegativeButton(R.string.yes_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // The file is removed first because deleteFilesUsingID looks its
                                // path up from the stored row, which the next line deletes.
                                deleteFilesUsingID(id);
                                // A single ID passed as a one-element delimited list.
                                DataHelper.getInstance(CallDeatialsActivity.this).deleteCallLogByDelimitedIDs(String.valueOf(id));
                                CallDeatialsActivity.this.finish();

                            }
                        })
                .setPositiveButton(R.string.no_button, null)
                .create().show();
    }

    /**
     * Looks the path up again from DataHelper rather than using filePath; a null path or other
     * exception is logged, and the return value of delete is not checked.
     */
    public void deleteFilesUsingID(long id) {
        DataHelper mDataHelper = DataHelper.getInstance(CallDeatialsActivity.this);
        String sourcePath = mDataHelper.getFilePath(id);
        try {
            File f = new File(sourcePath);
            f.delete();
        } catch (Exception ex) {
            Log.v("CallDetailsLog", "File Delete Error: " + ex.getMessage());
        }
    }
}
