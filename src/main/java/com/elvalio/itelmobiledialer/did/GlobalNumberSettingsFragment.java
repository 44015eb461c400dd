/*
 * Loads the DID list each time the view is created. It mirrors the list into dids and into the
 * adapter's text rows, and caches each DID in the local database. A tap stores selectedDid and
 * opens the forwarding dialog, and OK starts a forwarding request. The reply replaces that DID in
 * dids with a copy carrying the new number, saves the copy and redraws. Only the own-list and
 * forwarding callbacks do any work.
 */
package com.elvalio.itelmobiledialer.did;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.senatel.bbcall.R;

import java.util.ArrayList;

/**
 * The global-number screen: the user's DIDs from the billing server with the number each is forwarded
 * to. Tapping a DID asks for a forwarding number (SetForwardingNumberDialogFragment) and sets it.
 */
public class GlobalNumberSettingsFragment extends Fragment implements OnDidResponseListener
{
    /**
     * Callbacks from SetForwardingNumberDialogFragment; only onOk is acted on here.
     */
    public interface ForwardedNumberDialogListener
    {
        void onOk(String number);

        void onCancel();

        void onDismiss();
    }

    /**
     * Keeps the DIDs in the same order as the adapter rows, so a row position indexes straight
     * into this list.
     */
    private final ArrayList<DID> dids = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The DID whose forwarding request is in flight; a second tap before the reply overwrites it,
     * and the reply is then applied to the newer DID.
     */
    private DID selectedDid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.global_number_settings, container, false);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.did_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> askForwardingNumber(dids.get(position)));
        // Service type 1 with an empty DID number asks for the signed-in user's own DIDs.
        new DIDAsyncTask(DIDAsyncTask.REQUEST_USERS_DIDS, 1, "", getActivity(), this).execute();
        return view;
    }

    private void askForwardingNumber(DID did)
    {
        selectedDid = did;
        SetForwardingNumberDialogFragment dialog = new SetForwardingNumberDialogFragment();
        dialog.setForwardedNumberDialogListener(new ForwardedNumberDialogListener()
        {
            @Override
            public void onOk(String number)
            {
                new DIDAsyncTask(DIDAsyncTask.REQUEST_SET_FORWARDING, 1, did.getDidNumber(), number, getActivity(),
                        GlobalNumberSettingsFragment.this).execute();
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onDismiss()
            {
            }
        });
        dialog.show(getActivity().getFragmentManager(), "forwarding");
    }

    private void showDids()
    {
        adapter.clear();
        for (DID did : dids)
        {
            // Each row shows the number with its forwarding state below it; an empty forwarded
            // number, the optString default, shows as not forwarded.
            adapter.add(did.getDidNumber() + "\n" + (did.getForwardedNumber().isEmpty() ? getString(R.string.not_forwarded)
                    : getString(R.string.forwarded_to, did.getForwardedNumber())));
        }
    }

    @Override
    public void onUsersDidListResponse(ArrayList<DID> didList)
    {
        // The reply can arrive after the user has left; without a host activity, getString and the
        // database call could not run.
        if (!isAdded())
        {
            return;
        }
        dids.clear();
        dids.addAll(didList);
        for (DID did : didList)
        {
            // Every DID from the server is written to the local database, not only the ones shown.
            DataHelper.getInstance(getActivity()).createUserDidEntry(did);
        }
        showDids();
    }

    @Override
    public void onForwardedNumberSet(String forwardedNumber)
    {
        if (!isAdded())
        {
            return;
        }
        if (forwardedNumber == null)
        {
            Toast.makeText(getActivity(), R.string.forwarding_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // DID is immutable, so the new number goes into a copy that keeps the other four fields.
        DID did = new DID(selectedDid.getDidID(), selectedDid.getDidOwner(), selectedDid.getDidNumber(), forwardedNumber, selectedDid.getExpireDate());
        // indexOf compares by identity because DID does not override equals, so this relies on
        // selectedDid still being the object held in dids.
        dids.set(dids.indexOf(selectedDid), did);
        DataHelper.getInstance(getActivity()).createUserDidEntry(did);
        showDids();
    }

    /**
     * The remaining callbacks answer DID requests this screen never starts, so they stay empty.
     */
    @Override
    public void onCountryListResponse(String[] countryNames, int[] countryIds)
    {
    }

    @Override
    public void onDIDListResponse(ArrayList<DID> didList)
    {
    }

    @Override
    public void onBuyUsersDID(DID did)
    {
    }

    @Override
    public void onUnsubscribeDid(DID did)
    {
    }
}
