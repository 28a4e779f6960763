package it.garnotix.myapplication.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;

import java.util.Vector;

/**
 * The info grid beside the device grid: one info button per device, in the same order, backed by
 * the caller's Vector like DeviceAdapter.
 */
public class DeviceInfoAdapter extends DeviceAdapter {

    public DeviceInfoAdapter(final Vector<Device> devices) {
        super(devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is returned as it is. Nothing is bound per position, so every cell is
        // the same info button.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditeminfo, parent, false);
        }
        return convertView;
    }
}
