/*
 * Provides a compose screen for a new SMS. Recipients are collected as removable chips, the body
 * is capitalized as it is typed, and Send hands the numbers and text to the dialer as a local
 * broadcast. Recipients come from the host activity's "to1" extra, from a phone-book pick returned
 * through onActivityResult, or from the typed field via the add button. All of these go through
 * addNewNumber, which keeps numList and the chip strip in the same order. Send also takes any text
 * still in the recipient field, fills numbers from numList, broadcasts, and removes the fragment
 * from its SMSHistoryFragmentActivity host.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.phonebook.PhoneBookFragmentActivity;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.senatel.bbcall.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class NewSMSFragment extends Fragment {
    /**
     * Request code for the phone-book picker. onActivityResult does not compare it, so any OK
     * result is read as a pick.
     */
    public static final int PHONEBOOK_REQUEST = 12321;
    private static final String TAG = "NewSMSFragment";
    /**
     * Static and reassigned on each view creation. It holds the application context, not the
     * activity.
     */
    private static Context context;
    /**
     * Rebuilt from numList just before the broadcast; the initial three-slot array is replaced at
     * send time.
     */
    private String[] numbers;
    /**
     * Entry i belongs to the chip view at index i in showNumbers. Chip removal depends on this
     * order.
     */
    private ArrayList<Number> numList;
    private LinearLayout showNumbers;
    private EditText recipientNumber, messageBody;
    private HorizontalScrollView scrollView;
    private ViewGroup layout = null;
    private List<String> phoneList = new LinkedList<>();
    private Handler handler;
    private String name;
    private GridView emoPad;
    private ImageView emoticonButton;

    private boolean emoState;

    public NewSMSFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext().getApplicationContext();
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_new_sms_layout_keypad_test, container, false);
        scrollView = layout.findViewById(R.id.scrollView);

        recipientNumber = layout.findViewById(R.id.recipient_number);
        messageBody = layout.findViewById(R.id.message_body);
        numbers = new String[3];

        emoPad = (GridView) layout.findViewById(R.id.emo_pad);
        showNumbers = layout.findViewById(R.id.numbers);
        // Starts the strip empty so its children line up with the freshly created numList.
        showNumbers.removeAllViews();
        configureEmoPad();

        // Must exist before addNewNumber is called just below.
        numList = new ArrayList<>();
        if (getActivity().getIntent().getExtras() != null) {
            Bundle b1 = getActivity().getIntent().getExtras();
            // Here "to1" holds a single number. A failed name lookup gives null, which is replaced
            // by "" because the chip code compares the name with "".
            if (b1.containsKey("to1")) {
                String number_used = b1.getString("to1");
                String name = ContactEngine.getContactNamefromNumber(getActivity(), number_used);
                Log.d(TAG, "onCreate: sms to " + number_used);
                Log.d(TAG, "onCreate: sms name " + name);
                Number newNumber = new Number(name == null ? "" : name, number_used);
                addNewNumber(newNumber);
            }
        }

        if (savedInstanceState != null) {
            phoneList = (List<String>) savedInstanceState.getSerializable("phoneList");
            name = savedInstanceState.getString("name");
        }

        emoticonButton = layout.findViewById(R.id.emo);
        emoticonButton.setOnClickListener(view -> {
        });

        recipientNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Replace a leading "00" international prefix with "+"
                String recipientNumberString = s.toString();
                // For example, "004412" becomes "+4412". setText fires this watcher again, but the
                // new text starts with "+", so it does not recurse. The cursor is moved to the end
                // because setText resets it.
                if (recipientNumberString.startsWith("00")) {
                    recipientNumberString = "+" + recipientNumberString.substring(2, recipientNumberString.length());
                    recipientNumber.setText(recipientNumberString);
                    recipientNumber.setSelection(recipientNumber.getText().length());
                }
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            int mStart = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Position just after the inserted text, for example 5 after typing one character
                // at index 4.
                mStart = start + count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentText = s.toString();
                // Changing case one character at a time keeps the length, so mStart remains a
                // valid cursor position.
                currentText = capitalizeText(currentText);

                // Detached during setText; otherwise setText would re-enter this watcher without
                // end.
                messageBody.removeTextChangedListener(this); //remove the listener
                messageBody.setText(currentText);
                messageBody.setSelection(mStart); //restores the cursor position
                messageBody.addTextChangedListener(this); //add the listener back
            }
        };

        messageBody.addTextChangedListener(textWatcher);

        // Shows the host's navigation bar again and removes this fragment. commitAllowingStateLoss
        // lets the removal commit even after the host's state is saved, but then the removal may
        // be lost if that state is restored.
        layout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SMSHistoryFragmentActivity) getActivity()).makeNavigationBarVisible();
                getFragmentManager().beginTransaction().remove(NewSMSFragment.this).commitAllowingStateLoss();
            }
        });

        layout.findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field opens the phone book in number-pick mode. Otherwise the typed
                // text becomes a chip, named if the contact lookup finds it.
                if (recipientNumber.getText().toString().equals("")) {
                    Intent i = new Intent(getActivity(), PhoneBookFragmentActivity.class);
                    i.putExtra("for_number_pickup", true);

                    startActivityForResult(i, PHONEBOOK_REQUEST);
                } else {
                    String number_val = recipientNumber.getText().toString();
                    String name_val = ContactEngine.getContactNamefromNumber(getActivity(), number_val);
                    Number number = new Number(name_val == null ? "" : name_val, number_val);
                    addNewNumber(number);
                }
            }
        });

        layout.findViewById(R.id.send_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numStr = recipientNumber.getText().toString();
                // The typed number goes into numList without a name or chip. No chip is needed
                // because a non-empty list always leads to the fragment being removed below.
                if (!numStr.equals("")) {
                    numList.add(new Number(numStr));
                }

                numbers = new String[numList.size()];

                for (int i = 0; i < numList.size(); i++) {
                    numbers[i] = numList.get(i).number;
                }

                // The list is empty only when there are no chips and the field is blank.
                if (numList.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_number_found, Toast.LENGTH_LONG).show();
                } else {
                    // numbers must be filled before this call, because the broadcast reads it.
                    sendIntentMessageToDialer("sendsms");
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    ((SMSHistoryFragmentActivity) getActivity()).makeNavigationBarVisible();
                    getFragmentManager().beginTransaction().remove(NewSMSFragment.this).commitAllowingStateLoss();
                }
            }
        });

        // Bound to the view lifecycle, so the listener ends with the view. empty_layout is hidden
        // while the keyboard is open and shown again when it closes.
        KeyboardVisibilityEvent.setEventListener(
                getActivity(),
                getViewLifecycleOwner(),
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            Log.i(TAG, "keyboard is open");
                            layout.findViewById(R.id.empty_layout).setVisibility(View.GONE);
                        } else {
                            Log.i(TAG, "keyboard is close");
                            layout.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                        }
                    }
                });


        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // Capitalizes the first non-blank character of the text and of each sentence
    private String capitalizeText(String mainstring) {
        StringBuilder stringBuilder = new StringBuilder(mainstring);
        boolean capitalize = true;

        for (int index = 0; index < stringBuilder.length(); index++) {
            // Only a period followed by whitespace starts a new sentence. Whitespace leaves the
            // flag set until the next non-blank character. For example, "hi. how?ok.no" becomes
            // "Hi. How?ok.no".
            if (index > 0 && stringBuilder.charAt(index - 1) == '.' && Character.isWhitespace(stringBuilder.charAt(index))) {
                capitalize = true;
            } else if (capitalize && !Character.isWhitespace(stringBuilder.charAt(index))) {
                stringBuilder.setCharAt(index, Character.toUpperCase(stringBuilder.charAt(index)));
                capitalize = false;
            }
        }
        return stringBuilder.toString();
    }

    public void addNewNumber(final Number number) {
        // Inflated without a parent; it is attached to the strip further down.
        View v = View.inflate(getActivity(), R.layout.sms_number_item, null);
        Log.d(TAG, "addNewNumber: name " + number.name);
        Log.d(TAG, "addNewNumber: number " + number.number);
        numList.add(number);
        TextView numberTextView = v.findViewById(R.id.number);
        // An unnamed number shows its digits on the chip.
        if (number.name.equals("")) {
            numberTextView.setText(number.number);
        } else {
            numberTextView.setText(number.name);
        }
        // Clears the field so the same text is not added again on Send.
        recipientNumber.setText("");
        if (numList.size() > 0) showNumbers.setVisibility(View.VISIBLE);
        Button remove_button = v.findViewById(R.id.remove_button);
        // The tag is the Number just appended, which identifies this chip.
        remove_button.setTag(numList.get(numList.size() - 1));
        remove_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Number does not override equals, so indexOf finds this exact object even when
                // two chips hold the same number. That index is also the chip's position in the
                // strip.
                int pos = numList.indexOf(view.getTag());
                showNumbers.removeViewAt(pos);
                numList.remove(pos);
                if (numList.size() == 0) {
                    showNumbers.setVisibility(View.GONE);
                    showNumbers.removeAllViews();
                }
            }
        });

        showNumbers.addView(v);

        // Delayed 100 ms so the new chip has been laid out before the strip scrolls to its right
        // end.
        scrollView.postDelayed(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100L);
    }

    private void sendIntentMessageToDialer(String message) {
        // The message name is sent as an extra key with an empty value. setPackage limits the
        // intent to this app, and LocalBroadcastManager delivers it only within this process.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(message, "");
        intent.setPackage(requireActivity().getPackageName());
        Log.d(TAG, "sendIntentMessageToDialer: " + Arrays.toString(numbers));
        intent.putExtra("to1", numbers);
        intent.putExtra("compose", messageBody.getText().toString());
        LocalBroadcastManager.getInstance(NewSMSFragment.this.getActivity()).sendBroadcast(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("contact-pick", "[NewSMSFragment] onActivityResult ");

        // Any OK result is accepted whatever its request code; the returned intent must carry the
        // number under "result".
        if (resultCode == Activity.RESULT_OK) {
            Log.i("contact-pick", "[NewSMSFragment] onActivityResult RESULT_OK");

            String number_used = data.getStringExtra("result");
            String name = ContactEngine.getContactNamefromNumber(getActivity(), number_used);
            Log.d(TAG, "onCreate: sms to " + number_used);
            Log.d(TAG, "onCreate: sms name " + name);
            Number newNumber = new Number(name == null ? "" : name, number_used);
            addNewNumber(newNumber);

        }

    }

    private void configureEmoPad() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float density = getResources().getDisplayMetrics().density;
        // Fits as many 50 dp cells as the screen width allows. For example, 1080 px at density 3
        // gives 1080 / 150 = 7.2, truncated to 7 columns.
        int num_col = (int) (size.x / (50 * density));
        emoPad.setNumColumns(num_col);
        emoPad.setAdapter(new EmoAdapter(SmiledText.emoticons));
    }

    public void onEmoClick(int icon_id) {
        // Appends the shortcut text at the end whatever the cursor position, then moves the cursor
        // there. The body watcher runs on the new text as well.
        Emoticon temp = SmiledText.id_map.get(icon_id);
        messageBody.setTextKeepState(messageBody.getText() + temp.short_cut);
        messageBody.setSelection(messageBody.length());
    }

    /**
     * Feeds the emoticon grid from the given list, with each item's id equal to its position.
     */
    public class EmoAdapter extends BaseAdapter {

        private ArrayList<Emoticon> menuItems;

        public EmoAdapter(ArrayList<Emoticon> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Emoticon getItem(int i) {
            return menuItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            EmoHolder emoHolder;

            // A recycled cell reuses its cached holder instead of looking up its views again.
            if (view == null) {

                view = getLayoutInflater().inflate(R.layout.emoticons_layout, null);
                emoHolder = new EmoHolder();
                emoHolder.emoName = (TextView) view.findViewById(R.id.emo_shortcut);
                emoHolder.emoIcon = (ImageView) view.findViewById(R.id.emo_icon);
                view.setTag(emoHolder);
            } else
                emoHolder = (EmoHolder) view.getTag();

            final Emoticon emoticon = getItem(i);
            emoHolder.emoIcon.setImageResource(emoticon.icon);
            emoHolder.emoName.setText(emoticon.short_cut);

            // The listener is rebound on every call, so a recycled cell responds with the emoticon
            // it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onEmoClick(emoticon.id);
                }
            });

            return view;
        }
    }

    /**
     * name defaults to "", so a Number built from a number alone shows its digits on a chip.
     */
    static class Number {
        public String name = "";
        public String number;

        public Number(String number) {
            this.number = number;
        }

        public Number(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    /**
     * Caches a grid cell's two views for reuse through the view tag.
     */
    private static class EmoHolder {
        TextView emoName;
        ImageView emoIcon;
    }
}
