/*
 * Holds a fixed emoticon table, filled once in the static block, and turns a message into
 * span-styled text where each typed shortcut is drawn as its picture; the list gives the search
 * order and the map finds an emoticon by id.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.senatel.bbcall.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Shows the emoticons typed in a text as their pictures. */
public class SmiledText
{
    public static final ArrayList<Emoticon> emoticons = new ArrayList<>();
    public static final Map<Integer, Emoticon> id_map = new HashMap<>();

    static
    {
        add(new Emoticon(1, R.drawable.emo_smile, ":)"));
        add(new Emoticon(2, R.drawable.emo_sad, ":("));
        add(new Emoticon(3, R.drawable.emo_wink, ";)"));
    }

    private static void add(Emoticon e)
    {
        emoticons.add(e);
        id_map.put(e.id, e);
    }

    public static CharSequence getSmiledText(Context context, String text)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        for (Emoticon e : emoticons)
        {
            // Every occurrence is found by stepping one past the last match: in ":) :)" the
            // shortcut is found at 0 and at 3. A null text starts at -1 and adds no spans.
            for (int i = text == null ? -1 : text.indexOf(e.short_cut); i >= 0; i = text.indexOf(e.short_cut, i + 1))
            {
                builder.setSpan(new ImageSpan(context, e.icon), i, i + e.short_cut.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
