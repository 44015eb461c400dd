/*
 * A long-press options popup for an SMS message, built on the platform PopupWindow. The
 * constructor inflates a layout with copy, delete and forward buttons, and wires listeners to copy
 * and delete. Copy and delete act on static fields of ShowSMSDetailsActivity (the message text and
 * the message id), so the caller must set those before showing the popup. Callers set the file
 * flag, the broadcast flag and the delete button's visibility, then call show or showAtLocation,
 * which hides copy for files each time the popup is shown.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.senatel.bbcall.R;

public class PopupWindow extends android.widget.PopupWindow {
    public Context ctx;
    public View popupView;
    public Button btnCopy;
    public Button btnDelete;
    public Button btnForward;
    public TextView lblText;
    /**
     * isFile is read only when the popup is shown, so setFileType must run before show to have any
     * effect.
     */
    public boolean isFile = false;
    public static final int DELETE_FROM_SMS_LOG = 1;
    public static final int DELETE_FROM_MESSAGE_LOG = 2;
    private boolean fromBroadCast;
    DataHelper dbhelper;

    public PopupWindow(Context ctx) {
        super(ctx);

        this.ctx = ctx;

        LayoutInflater inflater = LayoutInflater.from(ctx);

        // Inflating with a null root drops the layout root's own params; the popup's size comes
        // from the WRAP_CONTENT calls below instead.
        popupView = inflater.inflate(R.layout.ims_popup_options_layout, null);
        setContentView(popupView);
        dbhelper= DataHelper.getInstance(this.ctx);

        btnCopy = (Button) popupView.findViewById(R.id.im_popup_me_copy_textview);
        btnDelete = (Button) popupView.findViewById(R.id.im_popup_me_delete_textview);
        btnForward = (Button) popupView.findViewById(R.id.im_popup_me_forward_textview);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside touch together with focus lets a tap outside or the back key dismiss the popup.
        // On older platform releases this only works when a background drawable is set, hence the
        // empty BitmapDrawable.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever text ShowSMSDetailsActivity last stored in message_to_copy, not
                // text held by this popup.
                ClipData clip = ClipData.newPlainText("label", ShowSMSDetailsActivity.message_to_copy);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(ctx, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // fromBroadCast picks the branch. The id is turned into a string because the helper
               // takes a delimited id list, here holding a single id.
               if(fromBroadCast)
               {
                   dbhelper.deleteSMSLogsByDelimitedIDs(ShowSMSDetailsActivity.message_id+""); // broadcasts are kept in the SMS log too
               }
                else {
                   dbhelper.deleteSMSLogsByDelimitedIDs(ShowSMSDetailsActivity.message_id + "");
               }
                Toast.makeText(ctx, R.string.deleted, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        });
    }

    public void show(View parent, int x, int y) {
        // Gravity.CENTER makes x and y offsets from the parent window's center, so show(parent, 0,
        // 0) centers the popup.
        showAtLocation(parent, Gravity.CENTER, x, y);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // This runs after super.showAtLocation on every show, so the copy button follows the
        // latest setFileType call.
        if(isFile){
            btnCopy.setVisibility(View.GONE);
        }else{
            btnCopy.setVisibility(View.VISIBLE);
        }
    }

    public void hideDeleteButton(){
        btnDelete.setVisibility(View.GONE);
    }
    public void showDeleteButton(){
        btnDelete.setVisibility(View.VISIBLE);
    }
    public void setFileType(boolean isFile){
        this.isFile = isFile;
    }

    public void setFromBroadCast(boolean fromBroadCast) {
        this.fromBroadCast = fromBroadCast;
    }
}
