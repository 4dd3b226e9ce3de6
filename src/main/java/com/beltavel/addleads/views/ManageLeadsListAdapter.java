/*
 * Binds a list of LeadData records to list rows, reusing each row's child views through a holder
 * kept in the row's tag. Each row shows the display name, the finish time as a local date-time,
 * and an icon chosen by lead type. Every bind plays a slide animation whose direction compares the
 * position with the last one bound, kept across calls.
 */
package com.beltavel.addleads.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.beltavel.addleads.R;
import com.beltavel.addleads.api_data.LeadData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ManageLeadsListAdapter extends ArrayAdapter<LeadData> implements View.OnClickListener {

    // View lookup cache
    private static class ViewHolder {
        TextView title;
        TextView subtext;
        ImageView icon;
    }
    /**
     * Date and time styles come from the default locale when the class loads.
     */
    private static DateFormat simpleDateFormat = SimpleDateFormat.getDateTimeInstance();
    /**
     * Starts at -1 so the first row bound, at position 0 or higher, slides down.
     */
    private int lastPosition = -1;

    Context mContext;

    public ManageLeadsListAdapter(ArrayList<LeadData> data, Context context) {
        super(context, R.layout.manage_lead_row, data);
        this.mContext=context;

    }

    @Override
    public void onClick(View v) {

        // The tag holds the row position stored on the icon in getView.
        int position=(Integer) v.getTag();
        LeadData leadDataModel = getItem(position);

        switch (v.getId())
        {
            case R.id.icon:
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        LeadData dataModel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        final ManageLeadsListAdapter.ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // A fresh row looks up its child views once and caches them in its tag.
        if (convertView == null) {

            viewHolder = new ManageLeadsListAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.manage_lead_row, parent, false);
            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.subtext = convertView.findViewById(R.id.subtext);
            viewHolder.icon = convertView.findViewById(R.id.icon);
            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ManageLeadsListAdapter.ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Binding position 5 after 4 loads down_from_top; binding 3 after 5 loads up_from_bottom.
        Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.down_from_top : R.anim.up_from_bottom);
        result.startAnimation(animation);
        lastPosition = position;

        viewHolder.title.setText(dataModel.getDisplayName());
        // timeFinished holds whole seconds as text; times 1000L gives milliseconds, so
        // "1600000000" becomes 1600000000000. Non-numeric text throws NumberFormatException.
        viewHolder.subtext.setText(simpleDateFormat.format(Long.parseLong(dataModel.timeFinished) * 1000L));

        viewHolder.icon.setOnClickListener(this);
        // Reset on every bind so a recycled icon reports its current row.
        viewHolder.icon.setTag(position);

        // Only an exact, case-sensitive "Quicklead" gets the speed-lead icon.
        if (dataModel.leadType.equals("Quicklead")) {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speedleadw));
        } else {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_leadw));
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
