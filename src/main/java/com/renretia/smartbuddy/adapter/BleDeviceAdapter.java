/*
 * Lists BLE devices by name and reports row taps to an optional OnItemClickListener. A null entry
 * in the device list is shown with the wearable name of the child passed in, when that child has a
 * wearable. Taps are caught on each row's container layout and passed on with the adapter
 * position.
 */
package com.renretia.smartbuddy.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.model.BLEDevice;
import com.renretia.smartbuddy.model.Child;

import java.util.List;

public class BleDeviceAdapter extends RecyclerView.Adapter<BleDeviceAdapter.BleDeviceViewHolder>{

    private List<BLEDevice> devices;
    private OnItemClickListener itemClickListener;
    private Child child;

    public BleDeviceAdapter(List<BLEDevice> bleDevices, Child child){
        this.devices = bleDevices;
        this.child = child;
    }

    @Override
    public BleDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemView(parent, viewType);
    }

    /**
     * viewType is ignored, so every row uses the same layout.
     */
    public BleDeviceViewHolder inflateItemView(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ble_device_item, parent, false);
        return new BleDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BleDeviceViewHolder holder, int position) {
        bindDevice(holder, position);
    }

    public void bindDevice(BleDeviceViewHolder holder, int position) {
        BLEDevice device = devices.get(position);
        // A null entry is allowed and falls back to the child's wearable name; without a child or
        // a wearable the name text is not set.
        if(device != null) {
            holder.nameView.setText(device.getName());
        } else {
            if(child != null && child.getWearable() != null){
                holder.nameView.setText(child.getWearable().getWearableName());
            }
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Holders read this field at tap time, so it can be set after rows exist; while it is null,
     * taps do nothing.
     */
    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    class BleDeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView nameView;
        private LinearLayout containerView;
        private BleDeviceViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            containerView = (LinearLayout) view.findViewById(R.id.llItem);
            containerView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the list is
                // changing, so the listener may receive -1.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }


    }
}
