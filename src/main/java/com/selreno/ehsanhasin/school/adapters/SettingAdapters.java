/*
 * Feeds a settings list from three parallel arrays, one row per title. Each row shows the icon,
 * title and subtitle at the same index.
 */
package com.selreno.ehsanhasin.school.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreno.ehsanhasin.school.R;

public class SettingAdapters extends BaseAdapter {
    private Context context;
    private Integer arrIcons[];
    private String arrTitles[];
    private String arrSubTitles[];


    public SettingAdapters(Context context, Integer[] arrIcons, String[] arrTitles, String[] arrSubTitles) {
        this.context = context;
        this.arrIcons = arrIcons;
        this.arrTitles = arrTitles;
        this.arrSubTitles = arrSubTitles;
    }

    @Override
    public int getCount() {
        // The row count comes from the titles, so the icon and subtitle arrays must be at least as
        // long or getView goes out of bounds.
        return arrTitles.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is provided, so callers must use the position to index the arrays
        // themselves.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused and only filled again; a new one is inflated only when
        // none is passed.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_setting, parent, false);
        }

        ImageView ivIcon = convertView.findViewById(R.id.item_setting_ImageView_ListIcon);
        TextView tvTitle = convertView.findViewById(R.id.item_setting_TextView_ListTitle);
        TextView tvSubTitle = convertView.findViewById(R.id.item_setting_TextView_ListSubtitle);

        // Each icon entry is a drawable resource id.
        ivIcon.setImageResource(arrIcons[position]);
        tvTitle.setText(arrTitles[position]);
        tvSubTitle.setText(arrSubTitles[position]);

        return convertView;
    }
}
