/*
 * Adapts a Vector of BLE devices to an AdapterView, one grid row per device. Each row shows an
 * icon chosen by machine type, the readable name or the address, a promotion badge and a right
 * arrow icon. A device that is not both enabled and authorized gets the fixed disabled icon and
 * plain arrow instead of the colours for its machine type. An NFC device paired to a user wallet
 * gets an NFC arrow in every case.
 */
package it.garnotix.myapplication.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.fragment.BLEConnectionFragmentBuilder;

import java.util.Vector;

public class DeviceAdapter extends BaseAdapter {

    /**
     * Stored as passed, not copied, so the caller's changes to the Vector change what getCount and
     * getView see.
     */
    private final Vector<Device> devices;

    public DeviceAdapter(final Vector<Device> devices) {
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
        // The id is the position itself, so an id names a slot in the Vector and not a particular
        // device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflater =
                (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled convertView is reused as is; a new one is inflated with no parent, so its
        // root layout params are not taken from the grid.
        if (null == convertView && null != inflater) {
            // inflating view
            convertView = inflater.inflate(R.layout.griditemdevice, null);
        }

        if (null == convertView) {
            // no view to recycle and no inflater -> returning early
            return null;
        }

        final Device device = devices.get(position);

        final AppCompatImageView icon = convertView.findViewById(R.id.grid_item_device_icon_left);
        final int colorsResId = BLEConnectionFragmentBuilder.getMachineIconColorByMachineType(
                device.getAdvertisementParser().getMachineType()
        );

        // For example, a device that is enabled but not authorized gets ic_machine_disabled
        // whatever its machine type.
        icon.setImageResource(
                !device.isEnabled() || !device.isAuthorized() ? R.drawable.ic_machine_disabled : colorsResId);

        final AppCompatTextView nameTextView = convertView.findViewById(R.id.deviceName);
        // Falls back to the device address when there is no readable name.
        nameTextView.setText(device.getReadableName() == null ? device.getAddress() : device.getReadableName());

        // The colour is only set for usable devices; otherwise the text keeps whatever colour the
        // view already has.
        if (device.isEnabled() && device.isAuthorized()) {
            nameTextView.setTextColor(convertView.getResources().getColor(R.color.defaultTextColor));
        }

        final AppCompatImageView freeDrinksImageView = convertView.findViewById(R.id.freeDrinksImageView);

        // Only zero versus non-zero matters here: any promotion type other than 0 shows the badge.
        int availablePromotionType = devices.get(position).getAvailablePromotionType();
        if (availablePromotionType == 0) {
            freeDrinksImageView.setVisibility(View.GONE);
        } else {
            freeDrinksImageView.setVisibility(View.VISIBLE);
        }

        final AppCompatImageView arrowIcon = convertView.findViewById(R.id.grid_item_device_icon_right);
        final int arrowIconResId = BLEConnectionFragmentBuilder.getArrowIconColorByMachineType(
                device.getAdvertisementParser().getMachineType()
        );
        arrowIcon.setImageResource(
                !device.isEnabled() || !device.isAuthorized() ? R.drawable.ic_arrow_right : arrowIconResId);

        // Checked last so it overrides the arrow picked above, even for a disabled or unauthorized
        // device.
        final boolean isPaired = device.isNfcDevice() && device.isPairedToAUserWallet();
        if (isPaired) {
            arrowIcon.setImageResource(R.drawable.ic_nfc_connect);
        }
        return convertView;
    }
}
