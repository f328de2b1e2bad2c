/*
 * Lists the station screens from two parallel string arrays and starts the screen whose row is
 * tapped. The adapter shows each title and launches the class name at the same position.
 */
package com.mivorio.dev241078.app226431;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start: lists the station screens (R.array.station_titles, R.array.station_classes)
 * and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        // Each row's index picks both its title and its class name, so the two arrays must be kept
        // in the same order.
        RecyclerView list = (RecyclerView) findViewById(R.id.station_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new StationAdapter(getResources().getStringArray(R.array.station_titles),
                getResources().getStringArray(R.array.station_classes)));
    }

    /**
     * One row per station: its title; a tap opens its class.
     */
    final class StationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] titles;
        private final String[] classNames;

        StationAdapter(String[] titles, String[] classNames) {
            this.titles = titles;
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_item, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated row. The row's root is cast to TextView when it is bound.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the tap happens rather than captured at bind time,
                    // so a recycled holder launches the row it currently shows. The class name is
                    // resolved against this app's package.
                    startActivity(new Intent().setClassName(LauncherActivity.this,
                            classNames[holder.getAdapterPosition()]));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from titles alone, so classNames needs at least as many entries as
            // titles for every row to launch.
            return titles.length;
        }
    }
}
