package com.elvalio.itelmobiledialer.util;

/** An emoticon: the text typed for it and the picture shown instead. */
public class Emoticon
{
    public final int id;
    public final int icon;
    public final String short_cut;

    public Emoticon(int id, int icon, String short_cut)
    {
        this.id = id;
        this.icon = icon;
        this.short_cut = short_cut;
    }
}
