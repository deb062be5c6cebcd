/*
 * Fills RecyclerView rows with access log entries: each row shows the entry's time, a readable
 * label for its type code, an optional title and its content text. The constructor resolves every
 * known type code to a localized string once and keeps them in a map. onBindViewHolder then looks
 * each row's code up in that map and falls back to the raw code when no label exists. The list is
 * used as given, so its size alone drives getItemCount.
 */
package com.renretia.smartbuddy.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.user.AccessLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AccessLogAdapter extends RecyclerView.Adapter<AccessLogAdapter.AccessLogViewHolder> {

    private ArrayList<AccessLog.AccessLogItem> logs;
    private Context context;
    /**
     * Passed unchanged to getContent on every bind; the default of 1 is always replaced by the
     * constructor argument.
     */
    private int displayMode = 1;
    /**
     * Keys are the upper-case type codes found in the log; any code not listed here is shown
     * as-is.
     */
    private HashMap<String, String> labels;

    public AccessLogAdapter(ArrayList<AccessLog.AccessLogItem> logs, Context context, int displayMode) {
        this.logs = logs;
        this.context = context;
        this.displayMode = displayMode;

        // Resolved once from the given context, so the labels stay in the locale that was active
        // when the adapter was built.
        labels = new HashMap<>();
        labels.put("UPDATECHILDPROFILE", context.getString(R.string.access_log_updateChildProfile));
        labels.put("SYNCHEALTHDATA", context.getString(R.string.access_log_syncHealthData));
        labels.put("UPDATECHILDHEALTHPROFILE", context.getString(R.string.access_log_updateChildHealthProfile));
        labels.put("UPDATECHILDALLOWANCEPROFILE", context.getString(R.string.access_log_updateChildAllowanceProfile));
        labels.put("ADDNEWCHILD", context.getString(R.string.access_log_addNewChild));
        labels.put("UPDATECHILDALLOWPURCHASE", context.getString(R.string.access_log_updateChildAllowPurchase));
        labels.put("UPDATECHILDAUTOTRANSFER", context.getString(R.string.access_log_updateChildAutoTransfer));
        labels.put("RECOVERYPASSWORD", context.getString(R.string.access_log_recoveryPassword));
        labels.put("UPDATECHILDCONFIGURATIONPROFILE", context.getString(R.string.access_log_updateChildConfigurationProfile));
        labels.put("UPDATELOGINACCOUNT", context.getString(R.string.access_log_updateChildLoginAccount));
        labels.put("CHANGEPASSWORD", context.getString(R.string.access_log_changePassword));
        labels.put("LINKCARD", context.getString(R.string.access_log_link_card));
        labels.put("REMOVECARD", context.getString(R.string.access_log_remove_card));
    }

    @Override
    public AccessLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.access_log_item, parent, false);
        return new AccessLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AccessLogViewHolder holder, int position) {
        if(position == 0){
            // INVISIBLE rather than GONE keeps the divider's space in the layout, so the first row
            // keeps the same height as the others.
            holder.divider.setVisibility(View.INVISIBLE);
        }

        // Date and 12-hour time go on two lines; Locale.ENGLISH fixes the month names and AM/PM
        // markers whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy\nhh:mm a", Locale.ENGLISH);
        // The timestamp is read as seconds and scaled to the milliseconds Date expects; the long
        // literal 1000L keeps the multiplication in long arithmetic.
        holder.dateText.setText(sdf.format(new Date(logs.get(position).getTimestamp()*1000L)));

        // A null result for an unknown code, or an empty label, both take the else branch and show
        // the raw code.
        String type = labels.get(logs.get(position).getType());
        if(!TextUtils.isEmpty(type)){
            holder.typeText.setText(type);
        } else {
            holder.typeText.setText(logs.get(position).getType());
        }
        holder.contentText.setText(logs.get(position).getContent(displayMode));
        // A null or blank title becomes an empty string; otherwise it is trimmed, so "  Home  "
        // turns into "Home".
        String title = TextUtils.isEmpty(logs.get(position).getTitle()) ? "" : logs.get(position).getTitle().trim();
        if(!title.isEmpty()){
            // The leading newline sets the title one line below the text before it, for example
            // "Home" becomes "\nHome".
            title = "\n" + title;
            holder.titleText.setText(title);
        } else {
            // The text must be cleared here because view holders are reused, and a recycled row
            // would otherwise keep an older title.
            holder.titleText.setText("");
        }


    }

    @Override
    public int getItemCount() {
        return logs.size();
    }

    @SuppressWarnings("WeakerAccess")
    public class AccessLogViewHolder extends RecyclerView.ViewHolder{

        private TextView dateText, typeText, titleText, contentText;
        private View divider;

        public AccessLogViewHolder(View view) {
            super(view);

            dateText = (TextView) view.findViewById(R.id.txt_date);
            typeText = (TextView) view.findViewById(R.id.txt_type);
            titleText = (TextView) view.findViewById(R.id.txt_title);
            contentText = (TextView) view.findViewById(R.id.txt_content);
            divider = view.findViewById(R.id.view);
        }
    }
}
