package com.elvalio.itelmobiledialer.phonebook;

/** Marks a parent fragment that hosts ShowFavoriteFragment; the fragment only keeps the reference. */
public interface OnContactClickedListener {
}
