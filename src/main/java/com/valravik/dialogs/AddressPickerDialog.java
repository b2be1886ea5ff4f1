/*
 * Lets the user pick an address one level at a time. The first list holds the top-level addresses,
 * those whose parent id is 0. Tapping one hides that list and fills the second list with its
 * children from the app DAO. Both adapters share one click handler, which keeps loading deeper
 * levels into the second list until a row there is a last-level address or has id 0. The dialog
 * then cancels itself and reports the address last opened together with the chosen one.
 */
package com.valravik.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.domain.Address;
import com.valravik.factory.AppFactory;

import java.util.ArrayList;

public class AddressPickerDialog extends AlertDialog {

    private ListView listProvince;
    private ListView listCity;
    /**
     * The address whose children the second list currently shows; it is passed as the first
     * argument of OnSelectedListener.selected and stays null until a first-list row is tapped.
     */
    private Address parent;
    private OnSelectedListener selectedListener;
    private AddressItemAdapter provinceAdapter;
    private AddressItemAdapter cityAdapter;

    public void setOnSelectedListener(OnSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public AddressPickerDialog(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.address_dialog_view, null);
        setTitle("选择地址");
        setIcon(R.drawable.map_logo);
        setView(view);

        listProvince = (ListView) view.findViewById(R.id.address_dialog_province);
        listCity = (ListView) view.findViewById(R.id.address_dialog_city);

        provinceAdapter = new AddressItemAdapter(context);
        cityAdapter = new AddressItemAdapter(context);

        // One handler serves both lists, so the tapped row's parent view is what tells them apart.
        OnClickListener onItemClickListener = new OnClickListener() {

            @Override
            public void onClick(View v, Address address) {
                // Only a second-list row whose address is final or has id 0 ends the pick; any
                // other tap, including a non-final row in the second list, loads that address's
                // children, so the second list is reused for every deeper level.
                if (v.getParent() == listCity && (address.isLast() || address.getAddressId() == 0)) {
                    AddressPickerDialog.this.cancel();
                    if (selectedListener != null) {
                        selectedListener.selected(parent, address);
                    }
                } else {
                    listProvince.setVisibility(View.GONE);
                    listCity.setVisibility(View.VISIBLE);
                    parent = address;
                    // addNewAddress replaces rather than appends, so the previous level's rows
                    // vanish; an address with no children leaves the second list empty.
                    cityAdapter.addNewAddress(AppFactory.getAppDao().getAddressesByParentId(address.getAddressId()));
                    cityAdapter.notifyDataSetChanged();
                }
            }
        };

        provinceAdapter.setOnClickListener(onItemClickListener);
        cityAdapter.setOnClickListener(onItemClickListener);

        // addAddress appends, so a second call would list the top-level addresses twice.
        provinceAdapter.addAddress(AppFactory.getAppDao().getAddressesByParentId(0));

        listProvince.setAdapter(provinceAdapter);
        listCity.setAdapter(cityAdapter);
    }

    public interface OnClickListener {

        void onClick(View view, Address address);

    }

    public interface OnSelectedListener {

        void selected(Address parent, Address son);

    }

    /**
     * Renders each Address as a one-line row and sends row taps to the dialog-level
     * OnClickListener along with that row's address.
     */
    private class AddressItemAdapter extends BaseAdapter {

        private OnClickListener clickListener;
        private View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The row's tag holds its name TextView, whose own tag holds the position last
                    // bound in getView, so a recycled row resolves to the item it currently shows.
                    TextView textView = (TextView) v.getTag();
                    Integer position = (Integer) textView.getTag();
                    if (position != null) {
                        Address address = addresses.get(position);
                        clickListener.onClick(v, address);
                    }
                }
            }
        };


        private Context context;

        public void setOnClickListener(OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        private ArrayList<Address> addresses;

        private AddressItemAdapter(Context context) {
            this.context = context;
            addresses = new ArrayList<Address>();
        }

        private void addAddress(Address address) {
            addresses.add(address);
        }

        public void addAddress(ArrayList<Address> addresses) {
            this.addresses.addAll(addresses);
        }


        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView name;
            if (convertView == null) {
                // A new row gets the shared click listener and the TextView tag once; a recycled
                // row keeps both and only its position and text are rebound below.
                convertView = LayoutInflater.from(context).inflate(R.layout.address_dialog_item, null);
                name = (TextView) convertView.findViewById(R.id.address_item_name);
                convertView.setOnClickListener(onClickListener);
                convertView.setTag(name);
            } else {
                name = (TextView) convertView.getTag();
            }
            // Must be rewritten on every bind, or a recycled row would report the position it
            // showed before.
            name.setTag(position);
            Address address = addresses.get(position);
            name.setText(address.getName());
            return convertView;
        }

        /**
         * Unlike addAddress, this clears the current rows first; the caller must still call
         * notifyDataSetChanged.
         */
        public void addNewAddress(ArrayList<Address> addresses) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
        }
    }
}
