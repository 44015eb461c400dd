/*
 * Lists the country names from the CountryCodes table in a plain one-line list and, when a row is
 * tapped, returns that name to the caller as the "CountryName" extra with RESULT_OK, then closes.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Country picker: lists CountryCodes.countryNames and returns the chosen one as extra "CountryName".
 */
public class CountrySelectionActivity extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, CountryCodes.countryNames));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id)
    {
        // The extra holds the row's own name, so a caller can find its index with
        // CountryCodes.getIndexOfArrayFromCountryName.
        setResult(RESULT_OK, new Intent().putExtra("CountryName", (String) list.getItemAtPosition(position)));
        finish();
    }
}
