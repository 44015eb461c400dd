/*
 * Binds a list of Package objects to subscribed_package_row views. Each ViewHolder looks up its
 * three TextViews once, and onBindViewHolder fills them from the package at that position. The
 * activity is used only to format localized strings.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.senatel.bbcall.R;

import java.util.ArrayList;

/**
 * Lists the user's active packages: name, minutes left and the last valid day.
 */
public class SubscribedPackageAdapter extends RecyclerView.Adapter<SubscribedPackageAdapter.ViewHolder> {

    private ArrayList<Package> packages;
    private Activity activity;

    public SubscribedPackageAdapter(ArrayList<Package> packages, Activity activity) {
        this.packages = packages;
        // The list is kept as given, so the adapter shows whatever state that list is in.
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subscribed_package_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Package aPackage = packages.get(position);
        holder.name.setText(aPackage.getPackageName());
        // The package's unused minutes and last valid day fill format arguments in the string
        // resources.
        holder.minutes.setText(activity.getString(R.string.package_minutes_left, aPackage.getUnUsedMin()));
        holder.validTill.setText(activity.getString(R.string.package_valid_till, aPackage.getValidTill()));
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    /**
     * findViewById runs once per inflated row, and recycled rows reuse the same views on each
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, minutes, validTill;

        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.package_name);
            minutes = (TextView) view.findViewById(R.id.package_minutes);
            validTill = (TextView) view.findViewById(R.id.package_valid_till);
        }
    }
}
