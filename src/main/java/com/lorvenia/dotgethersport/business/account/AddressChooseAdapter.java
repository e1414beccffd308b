/*
 * Backs a selectable list of addresses. getView inflates a row or reuses one, keeping its views in
 * a ViewHolder stored as the row's tag. It paints the row at selectedPosition with a highlight
 * color and a visible check icon, and gives every other row white text and a hidden icon.
 * addAddresses appends entries that are not already listed and refreshes the list. Callers set
 * selectedPosition directly, and the highlight moves only once the list is redrawn.
 */
package com.lorvenia.dotgethersport.business.account;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvenia.dotgethersport.R;
import com.lorvenia.dotgethersport.support.bean.AddressBean;
import com.lorvenia.dotgethersport.view.ImageTextView;

import java.util.ArrayList;

public class AddressChooseAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<AddressBean> addresses;
    /**
     * -1 matches no row, so nothing is highlighted until a caller stores an index here.
     */
    public int selectedPosition = -1; //被选中的位置

    public AddressChooseAdapter(Context context) {
        this.context = context;
        this.addresses = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder as tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_choose, null);
            holder = new ViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.tv_item_choose_name);
            holder.selectedView = (ImageTextView) convertView.findViewById(R.id.itv_item_choose_selected);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AddressBean bean = addresses.get(position);
        holder.nameView.setText(bean.name);

        //选中的高亮显示并显示勾选图标，没有选中的变白色
        if (selectedPosition == position) {
            holder.nameView.setTextColor(0xFFFB8892);
            holder.selectedView.setVisibility(View.VISIBLE);
        } else {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.selectedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView nameView;
        ImageTextView selectedView;
    }

    public void addAddresses(ArrayList<AddressBean> addresses) {
        if (this.addresses != null
                && addresses != null) {
            for (AddressBean address : addresses) {
                // contains compares with AddressBean's equals, so an item equal to a listed one is
                // skipped while the rest keep their input order; a null argument changes nothing
                // and skips the refresh.
                if (!this.addresses.contains(address)) {
                    this.addresses.add(address);
                }
            }
            notifyDataSetChanged();
        }

    }
}
