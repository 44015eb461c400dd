package com.elvalio.itelmobiledialer.util;

/** One emoticon: its id, its picture and the text that stands for it in a message. */
public class Emoticon
{
    public int id;
    public int icon;
    public String short_cut;

    public Emoticon(int id, int icon, String short_cut)
    {
        this.id = id;
        this.icon = icon;
        this.short_cut = short_cut;
    }
}
