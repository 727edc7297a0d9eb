/*
 * Shows one RecyclerView row for each DevicesModel, with its tank title, its device id and a
 * checkbox. A tick goes straight back into that row's model through setChecked. The adapter keeps
 * the caller's list itself, not a copy, so the ticked state ends up in the caller's own objects.
 */
package com.obtarel.raqeb.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtarel.raqeb.R;
import com.obtarel.raqeb.model.DevicesModel;

import java.util.List;

/**
 * Adapter class to hold and parse migration model list
 *
 */
public class MigrationAdapter extends RecyclerView.Adapter<MigrationAdapter.MyViewHolder> {

    private List<DevicesModel> migrationList;

    /**
     * Holds the row's three views, looked up once per inflated row so that binding needs no
     * findViewById calls.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, id;
        public CheckBox checkBox;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.itemListMigrationDeviceTitle);
            id = (TextView) view.findViewById(R.id.itemListMigrationDeviceId);
            checkBox = (CheckBox) view.findViewById(R.id.itemListMigrationCheckBox);
        }
    }

    public MigrationAdapter(List<DevicesModel> migrationList) {
        this.migrationList = migrationList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_migration_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DevicesModel thisItem = migrationList.get(position);
        holder.title.setText(thisItem.getTankTitle());
        holder.id.setText(thisItem.getDeviceId());
        // Set before the state, so ticking writes back to this row's item only.
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> thisItem.setChecked(checked));
        // The listener is already attached, so this call fires it, and it writes the item's own
        // state back unchanged.
        holder.checkBox.setChecked(thisItem.isChecked());
    }

    @Override
    public int getItemCount() {
        // Reads the list live, so the count follows any change the caller makes to it.
        return migrationList.size();
    }
}
