/*
 * Picks a range as two options, one from each of two lists, and reports them through
 * OnSelectedListener when the positive button is pressed. Each list has its own ItemAdapter that
 * tracks one checked row and reports changes to it. Choosing in the first list rebuilds the second
 * list with only the options whose id is greater than the chosen one, and clears the second list's
 * check. The positive button is disabled in show and is enabled again once both lists have a
 * checked row.
 */
package com.valravik.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valravik.R;
import com.valravik.utils.Option;

import java.util.ArrayList;
import java.util.Collections;

public class RangeSelectDialog extends AlertDialog {

    private ListView selectListView1;
    private ListView selectListView2;

    private ItemAdapter adapter1;
    private ItemAdapter adapter2;

    /**
     * Full option sets; setItems copies into the adapter's own list, so items2 stays unfiltered
     * and each new first choice filters the whole set, not the last result.
     */
    private ArrayList<Option> items1;
    private ArrayList<Option> items2;

    private OnSelectedListener onSelectedListener;

    public interface OnSelectedListener {
        void onSelected(Option option1, Option option2);
    }

    public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
        this.onSelectedListener = onSelectedListener;
    }

    public RangeSelectDialog(Context context, Option[] items1, Option[] items2) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.range_select_view, null);
        setTitle("选择范围");
        setView(view);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, the button only closes the dialog.
                if (onSelectedListener != null) {
                    Option firstItem = adapter1.getSelected();
                    Option secondItem = adapter2.getSelected();
                    if (firstItem == null || secondItem == null)
                        return;
                    onSelectedListener.onSelected(firstItem, secondItem);
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        selectListView1 = (ListView) view.findViewById(R.id.select_list_view_1);
        selectListView2 = (ListView) view.findViewById(R.id.select_list_view_2);

        this.items1 = toArrayList(items1);
        this.items2 = toArrayList(items2);

        adapter1 = new ItemAdapter(context);
        adapter2 = new ItemAdapter(context);

        adapter1.setItems(this.items1);
        adapter2.setItems(this.items2);
        adapter1.setItemChangeListener(new OnItemChangeListener() {
            @Override
            public void onItemChange(Option old, Option newItem) {
                // Example: with second-list ids 1 to 5 and a first choice with id 3, only ids 4
                // and 5 remain.
                ArrayList<Option> items = filterItems(RangeSelectDialog.this.items2, newItem);
                // The old index would point into the new, shorter list, so it is cleared before
                // the rows are replaced.
                adapter2.checkPosition = -1;
                adapter2.setItems(items);
                adapter2.notifyDataSetChanged();
                // The second list's check was just cleared, so this disables the button until a
                // second choice is made.
                getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(adapter1.getSelected() != null && adapter2.getSelected() != null);
            }
        });
        adapter2.setItemChangeListener(new OnItemChangeListener() {
            @Override
            public void onItemChange(Option old, Option newItem) {
                // This listener only ever enables; disabling happens in the first list's listener
                // and in show.
                if (adapter1.getSelected() != null && adapter2.getSelected() != null)
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
        });

        selectListView1.setAdapter(adapter1);
        selectListView2.setAdapter(adapter2);
    }

    /**
     * Keeps the input order; the comparison is strict, so an option with the same id as the first
     * choice is excluded.
     */
    private static ArrayList<Option> filterItems(ArrayList<Option> items, Option newItem) {
        ArrayList<Option> newItems = new ArrayList<Option>();
        for (Option item : items) {
            if (item.id > newItem.id)
                newItems.add(item);
        }
        return newItems;
    }

    private static ArrayList<Option> toArrayList(Option[] options) {
        ArrayList<Option> arrayList = new ArrayList<Option>();
        Collections.addAll(arrayList, options);
        return arrayList;
    }

    @Override
    public void show() {
        super.show();
        // AlertDialog creates its buttons during show, so getButton returns one only after
        // super.show(); the button then stays off until both lists have a choice.
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    private class ItemAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<Option> items;

        /**
         * -1 means no row is checked, otherwise an index into items, so it must be reset whenever
         * items is replaced.
         */
        private int checkPosition = -1;

        private OnItemChangeListener itemChangeListener;

        public void setItemChangeListener(OnItemChangeListener itemChangeListener) {
            this.itemChangeListener = itemChangeListener;
        }

        private ItemAdapter(Context context) {
            this.context = context;
            items = new ArrayList<Option>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Per-row cache kept as the row's tag; position is rewritten on every bind so a tap on a
         * recycled row resolves to the item it now shows.
         */
        private class Holder {
            int position;
            TextView display;
            View checkView;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Holder holder = (Holder) v.getTag();
                if (holder == null) return;
                // Tapping the row that is already checked changes nothing and fires no event.
                if (checkPosition != holder.position) {
                    int oldPos = checkPosition;
                    checkPosition = holder.position;
                    // Redraws all rows so the old check mark hides and the new one shows.
                    notifyDataSetChanged();
                    if (itemChangeListener != null) {
                        // old is null when no row was checked before.
                        Option option = -1 == oldPos ? null : ItemAdapter.this.items.get(oldPos);
                        Option newItem = items.get(holder.position);
                        itemChangeListener.onItemChange(option, newItem);
                    }
                }
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.range_select_item, null);
                holder = new Holder();
                holder.display = (TextView) convertView.findViewById(R.id.item_display);
                holder.checkView = convertView.findViewById(R.id.range_item_checked);
                convertView.setOnClickListener(onClickListener);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.position = position;
            // A new row gets its holder as the tag here; a recycled row already carries that same
            // holder.
            convertView.setTag(holder);
            TextView display = holder.display;
            View checkView = holder.checkView;
            if (position == checkPosition) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.INVISIBLE);
            }
            Option item = items.get(position);
            display.setText((CharSequence) item);
            return convertView;
        }

        /**
         * Copies into the adapter's own list, so later changes to the passed list do not affect
         * it; the list is replaced by reference only when the adapter has none.
         */
        public void setItems(ArrayList<Option> items) {
            if (this.items != null) {
                this.items.clear();
                this.items.addAll(items);
            } else {
                this.items = items;
            }
        }

        public Option getSelected() {
            return -1 == checkPosition ? null : items.get(checkPosition);
        }
    }

    public interface OnItemChangeListener {
        void onItemChange(Option old, Option newItem);
    }
}
