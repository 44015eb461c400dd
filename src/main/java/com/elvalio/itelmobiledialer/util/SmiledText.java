package com.elvalio.itelmobiledialer.util;

import com.senatel.bbcall.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The emoticons a message can carry, in pad order and by id. */
public class SmiledText
{
    public static final ArrayList<Emoticon> emoticons = new ArrayList<>();
    public static final Map<Integer, Emoticon> id_map = new HashMap<>();

    static
    {
        int[] icons = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink, R.drawable.emo_laugh};
        String[] shortCuts = {":)", ":(", ";)", ":D"};
        for (int i = 0; i < icons.length; i++)
        {
            Emoticon e = new Emoticon(i, icons[i], shortCuts[i]);
            emoticons.add(e);
            id_map.put(i, e);
        }
    }
}
