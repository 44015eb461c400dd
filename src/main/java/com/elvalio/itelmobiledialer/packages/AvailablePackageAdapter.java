/*
 * Binds a list of Package objects to expandable RecyclerView rows. Each row shows the name,
 * minutes, price, validity and subtitle, loads a thumbnail with Glide, toggles a hidden detail
 * section on tap, and sends buy taps to the listener given to setOnBuyButtonClick. The list is
 * held by reference, so changes made to it appear only after the adapter is notified.
 */
package com.elvalio.itelmobiledialer.packages;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.senatel.bbcall.R;

import java.util.ArrayList;

public class AvailablePackageAdapter extends RecyclerView.Adapter<AvailablePackageAdapter.ViewHolder> {

    /**
     * Optional and may stay null, in which case buy taps are ignored. It is read at click time, so
     * a listener set after rows are bound still takes effect.
     */
    private OnBuyButtonClick onBuyButtonClick;
    private ArrayList<Package> packages;
    private Activity activity;

    public AvailablePackageAdapter(ArrayList<Package> packages, Activity activity) {
        this.packages = packages;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.available_package_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Package packageInPos = packages.get(position);
        String packName = packageInPos.getPackageName();

        String packNameAndMint;
        // Minutes are left out when missing or "0": a package named "Gold" with mins "100" shows
        // "Gold - 100 min", and with "0" it shows just "Gold".
        if(TextUtils.isEmpty(packageInPos.getPackageMins()) || packageInPos.getPackageMins().equals("0")){
            packNameAndMint = packName;
        }else {
            packNameAndMint = packName + " - " + packageInPos.getPackageMins() + " min";
        }
        holder.packageNameAndMint.setText(packNameAndMint);
        // The symbol and value are joined with no space, so "$" and "5.00" give "$5.00".
        String packagePrice = packageInPos.getCurrencySymbol() + packageInPos.getTotalPackageValue();
        holder.price.setText(packagePrice);
        String validity = "* Valid for "+ packageInPos.getValidityPeriod() +" days";
        holder.validity.setText(validity);
        if(!TextUtils.isEmpty(packageInPos.getSubtitle())) {
            String allowedText = "* " + packageInPos.getSubtitle();
            holder.description.setText(allowedText);
        } else {
            // Cleared explicitly because a recycled holder may still show the previous package's
            // subtitle.
            holder.description.setText("");
        }
        // Shows the package_up drawable when the thumbnail cannot be loaded.
        Glide.with(activity).load(packageInPos.getThumbnail()).error(R.drawable.package_up).into(holder.thumbnail);
        // Expansion state lives only in the hidden layout's visibility. Binding does not reset it,
        // so a recycled row keeps the expanded or collapsed state it last had.
        holder.visibleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.hiddenLayout.getVisibility() == View.VISIBLE){
                    //hidden off
                    holder.hiddenLayout.setVisibility(View.GONE);
                    holder.arrow.setImageResource(R.drawable.right_arrow_theme);
                }else {
                    //hidden on
                    holder.hiddenLayout.setVisibility(View.VISIBLE);
                    holder.arrow.setImageResource(R.drawable.right_down);
                }
            }
        });

        // packageInPos is captured at each bind, so a tap reports the package most recently bound
        // to this holder.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBuyButtonClick != null) {
                    onBuyButtonClick.onBuyClick(packageInPos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail, arrow;
        TextView packageNameAndMint, price, validity, description;
        Button buyButton;
        LinearLayout visibleLayout, hiddenLayout;

        public ViewHolder(View view) {
            super(view);
            arrow = (ImageView) view.findViewById(R.id.arrow);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            packageNameAndMint = (TextView) view.findViewById(R.id.package_name_and_mint);
            price = (TextView) view.findViewById(R.id.package_price);
            buyButton = (Button) view.findViewById(R.id.buy_btn);
            validity = (TextView) view.findViewById(R.id.validity_text);
            description = (TextView) view.findViewById(R.id.allowed_text);

            hiddenLayout = (LinearLayout) view.findViewById(R.id.hidden_layout);
            visibleLayout = (LinearLayout) view.findViewById(R.id.visible_layout);
        }
    }

    public void setOnBuyButtonClick(OnBuyButtonClick onBuyButtonClick) {
        this.onBuyButtonClick = onBuyButtonClick;
    }
}
