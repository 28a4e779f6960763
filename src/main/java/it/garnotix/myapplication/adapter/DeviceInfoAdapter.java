package it.garnotix.myapplication.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;

import java.util.Vector;

/**
 * The info grid beside the device grid: one info button per device, in the same order, backed by
 * the caller's Vector like DeviceAdapter.
 */
public class DeviceInfoAdapter extends BaseAdapter {

    private final Vector<Device> devices;

    public DeviceInfoAdapter(final Vector<Device> devices) {
        super();
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditeminfo, parent, false);
        }
        return convertView;
    }
}
