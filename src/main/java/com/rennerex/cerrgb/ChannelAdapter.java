/*
 * List adapter that draws each cChannel as one horizontal row of four text columns: the 1-based
 * address, then either the slider number or the constant value, then an "M" marker for mastered
 * and an "S" marker for speeded channels. A new row is built with child ids 1 to 4 the first time,
 * and recycled rows are found again by those same ids. The label prefixes are read from string
 * resources once in the constructor. getCount reads the adapter's own list reference, and add does
 * nothing.
 */
package com.rennerex.cerrgb;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ChannelAdapter extends ArrayAdapter<cChannel>{
	ArrayList<cChannel> items;
	public final int baseAddress;
	final String address;
	final String constant_value;
	final String slider_id;
	public ChannelAdapter(Context context, int textViewResourceId, ArrayList<cChannel> objects, int baseAddress) {
		super(context, textViewResourceId, objects);
		this.baseAddress = baseAddress;
		this.items= objects;
		address= context.getResources().getString(R.string.Address);
		constant_value= context.getResources().getString(R.string.Constant_value);
		slider_id= context.getResources().getString(R.string.Slider_ID);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// These locals shadow the label fields of the same name, which is why the address label is
		// read as this.address further down.
		TextView address;
		TextView id;
		TextView master;
		TextView speed;
		LinearLayout row = (LinearLayout) convertView;
		if(row == null)
		{
			row = new LinearLayout(this.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(7, 13, 7, 13);
			address = new TextView(this.getContext());
			address.setId(1);
			address.setTextColor(0xffffffff);
			address.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			id = new TextView(this.getContext());
			id.setId(2);
			id.setTextColor(0xffffffff);
			id.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			master = new TextView(this.getContext());
			master.setId(3);
			master.setTextColor(0xffffffff);
			master.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			master.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			speed = new TextView(this.getContext());
			speed.setId(4);
			speed.setTextColor(0xffffffff);
			speed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			speed.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			// Weights 1, 1, 0.3 and 0.3 share the width as 1/2.6, so each text column gets about
			// 38% and each marker column about 11.5%.
			row.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			row.addView(id, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			row.addView(master, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
			row.addView(speed, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f));
		}
		else
		{
			address = (TextView)row.findViewById(1);
			id = (TextView)row.findViewById(2);
			master = (TextView)row.findViewById(3);
			speed = (TextView)row.findViewById(4);
		}
		cChannel o = items.get(position);
		if (o != null) {
			// The address is the list position plus one, so position 0 shows as 1.
			address.setText(this.address+": "+(position+1));
			// A slider channel shows its slider number 1-based (poti 0 shows 1) and may carry the
			// speed marker; a constant channel shows its raw value and always clears the speed
			// column.
			if(!o.isConstant()){
				id.setText(slider_id+": "+(o.poti+1));
				speed.setText(o.speeded? "S" : "");
			}else{
				id.setText(constant_value+": "+(o.value));
				speed.setText("");
			}
			master.setText(o.mastered? "M" : "");
		}else {
			address.setText("ERROR");
			id.setText("ERROR");
		}
		return row;
	}

	@Override
	public int getCount() {
		return items.size();
	}
	/** The channel list can't be modified through this adapter; adding is ignored. */
	@Override
	public void add(cChannel object) {}
}
