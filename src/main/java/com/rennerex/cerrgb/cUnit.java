/*
 * Models one lighting unit as an ordered list of channels plus a zero-based DMX base address; each
 * channel is either bound to a slider index (poti) or holds a constant value. Value setters store
 * into channels and mirror the value into the attached ColorView, picking red, green, blue, amber
 * or white from MainActivity.sliderColors for the channel's slider. getRGBAWValues folds the
 * channels back into that five-slot array. generateViews must run before the colour and id views
 * exist; until then every display update is skipped because color and idTv are null. A long press
 * on either view opens nested dialogs that edit channel count, base addresses and channel
 * bindings, some of them for all selected units, while xmlWrite, the Attributes constructor and
 * xmlChild save and restore id, base address and channels.
 */
package com.rennerex.cerrgb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.wyvern.xml.XmlHandler;
import com.wyvern.xml.XmlWritable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class cUnit implements XmlWritable
{
	/**
	 * Zero-based; every label shows id+1, so unit 0 appears as "1.".
	 */
	private int id;
	/**
	 * A channel's position in this list is its offset inside the unit; capacity 30 matches the
	 * largest count the channel-count dialog offers.
	 */
	private ArrayList<cChannel> channels=new ArrayList<cChannel>(30);
	/**
	 * Null until generateViews runs, so every method that paints the colour checks it first.
	 */
	public transient ColorView color;
	public transient TextView idTv;
	
	/**
	 * Affect only idTv's background and text colour and are not written by xmlWrite.
	 */
	private transient boolean blue, selected;
	
	/**
	 * Stored zero-based and shown as 1+baseAddress, so a stored 0 appears as 1.
	 */
	private int baseAddress=0;
	
	public cUnit(int id, int baseAddress)
	{
		this.id=id;
		this.baseAddress=baseAddress;
		
		// A new unit starts with five channels numbered 0 to 4.
		for(int i=0; i<5; i++)
		{
			this.channels.add(new cChannel(i));
		}
	}
	
	/**
	 * Restores only id and baseAddress; the channel list starts empty and xmlChild fills it, so a
	 * loaded unit has exactly its saved channels rather than the default five.
	 */
	public cUnit(Attributes atts)
	{
		id=Integer.parseInt(atts.getValue("id"));
		baseAddress=Integer.parseInt(atts.getValue("baseAddress"));
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setChannel(int index, cChannel c)
	{
		channels.set(index, c);
	}
	
	public void removeChannel(int index)
	{
		channels.remove(index);
	}
	
	public void swapChannels(int indexA, int indexB)
	{
		cChannel temp=channels.get(indexA);
		channels.set(indexA, channels.get(indexB));
		channels.set(indexB, temp);
	}
	
	public cChannel getChannel(int index)
	{
		return channels.get(index);
	}
	
	public int[] getChannelValues()
	{
		// Fixed 30 slots; with 5 channels, slots 5 to 29 stay 0.
		int[] result=new int[30];
		for(int i=0; i<channels.size(); i++)
		{
			result[i]=channels.get(i).value;
		}
		return result;
	}
	
	public int getChannelValue(int index)
	{
		return channels.get(index).value;
	}
	
	public int getChannelCount()
	{
		return channels.size();
	}
	
	/**
	 * Grows by appending channels numbered by their position and shrinks from the end, so
	 * surviving channels keep their settings; going from 5 to 7 appends cChannel(5) and
	 * cChannel(6).
	 */
	public void setChannelCount(int size)
	{
		while(channels.size()<size)
		{
			channels.add(new cChannel(channels.size()));
		}
		while(channels.size()>size)
		{
			channels.remove(channels.size()-1);
		}
	}
	
	/**
	 * Constant channels are skipped and the rest go to the slot of their slider's colour; if two
	 * channels share a colour the later one wins, and slider colours outside the five cases leave
	 * no trace.
	 */
	public int[] getRGBAWValues()
	{
		int[] result=new int[5];
		for(int i=0; i<channels.size(); i++)
		{
			if(!channels.get(i).isConstant())
			{
				switch(MainActivity.sliderColors[channels.get(i).poti])
				{
					case MainActivity.COLOR_RED:
					{
						result[0]=getChannelValue(i);
						break;
					}
					case MainActivity.COLOR_GREEN:
					{
						result[1]=getChannelValue(i);
						break;
					}
					case MainActivity.COLOR_BLUE:
					{
						result[2]=getChannelValue(i);
						break;
					}
					case MainActivity.COLOR_AMBER:
					{
						result[3]=getChannelValue(i);
						break;
					}
					case MainActivity.COLOR_WHITE:
					{
						result[4]=getChannelValue(i);
						break;
					}
				}
			}
		}
		return result;
	}
	
	public void clearManual()
	{
		for(cChannel c:channels)
		{
			if(c!=null)
			{
				c.manual=false;
			}
		}
	}
	
	/**
	 * Flagged channels are skipped by setChannelIfNotManual and setChannelPotiIfNotManual until
	 * clearManual resets them.
	 */
	public void setManual(int index)
	{
		channels.get(index).manual=true;
	}
	
	public void setManualPoti(int poti)
	{
		// Negative slider numbers are ignored because the channel editor marks unbound channels
		// with poti -1, and all of them would otherwise be flagged.
		if(poti<0)
			return;
		for(cChannel c:channels)
		{
			if(c.poti==poti)
			{
				c.manual=true;
			}
		}
	}
	
	/**
	 * Returns true only for a slider-bound channel (poti >= 0); then both the stored value and the
	 * matching colour of the view change.
	 */
	public boolean setChannelValue(int index, int value)
	{
		cChannel c=getChannel(index);
		if(index<channels.size() && c.poti>=0)
		{
			c.value=value;
			if(color!=null)
			{
				switch(MainActivity.sliderColors[c.poti])
				{
					case MainActivity.COLOR_RED:
					{
						color.setRed(value);
						break;
					}
					case MainActivity.COLOR_GREEN:
					{
						color.setGreen(value);
						break;
					}
					case MainActivity.COLOR_BLUE:
					{
						color.setBlue(value);
						break;
					}
					case MainActivity.COLOR_AMBER:
					{
						color.setAmber(value);
						break;
					}
					case MainActivity.COLOR_WHITE:
					{
						color.setWhite(value);
						break;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Stops at the first non-constant channel bound to this slider and returns true, or false if
	 * none matches.
	 */
	public boolean setChannelPotiValue(int poti, int value)
	{
		for(cChannel c:channels)
		{
			if(c.poti==poti && !c.isConstant())
			{
				c.value=value;
				if(color!=null)
				{
					switch(MainActivity.sliderColors[c.poti])
					{
						case MainActivity.COLOR_RED:
						{
							color.setRed(value);
							break;
						}
						case MainActivity.COLOR_GREEN:
						{
							color.setGreen(value);
							break;
						}
						case MainActivity.COLOR_BLUE:
						{
							color.setBlue(value);
							break;
						}
						case MainActivity.COLOR_AMBER:
						{
							color.setAmber(value);
							break;
						}
						case MainActivity.COLOR_WHITE:
						{
							color.setWhite(value);
							break;
						}
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike setChannelPotiValue, keeps scanning and updates every matching channel that is not
	 * flagged manual.
	 */
	public void setChannelPotiIfNotManual(int poti, int value)
	{
		for(cChannel c:channels)
		{
			if(c.poti==poti && !c.isConstant() && !c.manual)
			{
				c.value=value;
				if(color!=null)
				{
					switch(MainActivity.sliderColors[c.poti])
					{
						case MainActivity.COLOR_RED:
						{
							color.setRed(value);
							break;
						}
						case MainActivity.COLOR_GREEN:
						{
							color.setGreen(value);
							break;
						}
						case MainActivity.COLOR_BLUE:
						{
							color.setBlue(value);
							break;
						}
						case MainActivity.COLOR_AMBER:
						{
							color.setAmber(value);
							break;
						}
						case MainActivity.COLOR_WHITE:
						{
							color.setWhite(value);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same effect as setChannelValue, but leaves manual channels alone and reports nothing.
	 */
	public void setChannelIfNotManual(int index, int value)
	{
		cChannel c=getChannel(index);
		if(index<channels.size() && c.poti>=0 && !c.manual)
		{
			c.value=value;
			if(color!=null)
			{
				switch(MainActivity.sliderColors[c.poti])
				{
					case MainActivity.COLOR_RED:
					{
						color.setRed(value);
						break;
					}
					case MainActivity.COLOR_GREEN:
					{
						color.setGreen(value);
						break;
					}
					case MainActivity.COLOR_BLUE:
					{
						color.setBlue(value);
						break;
					}
					case MainActivity.COLOR_AMBER:
					{
						color.setAmber(value);
						break;
					}
					case MainActivity.COLOR_WHITE:
					{
						color.setWhite(value);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Applies values by position up to the shorter length; 8 values on a 5-channel unit set only
	 * the first 5.
	 */
	public void setChannelValue(int[] values)
	{
		for(int i=0; i<values.length&&i<channels.size(); i++)
		{
			setChannelValue(i, values[i]);
		}
	}
	
	public void setChannelValuesIfNotManual(int[] values)
	{
		for(int i=0; i<values.length && i<channels.size(); i++)
		{
			setChannelIfNotManual(i, values[i]);
		}
	}
	
	/**
	 * Builds fresh idTv and color views, both sharing one long-click listener that opens the
	 * unit's settings menu, and replaces any earlier views.
	 */
	public void generateViews(Context context)
	{
				View.OnLongClickListener longclick=new View.OnLongClickListener()
				{

					@Override
					public boolean onLongClick(final View v)
					{
						String dmx_base_address=context.getResources().getString(R.string.DMX_base_address);
						String set_channel_count=context.getResources().getString(R.string.Set_channel_count);
						String edit_channels=context.getResources().getString(R.string.Edit_channels);
						String settings=context.getResources().getString(R.string.settings);
						
						String base_address=context.getResources().getString(R.string.Base_address);
						String done=context.getResources().getString(R.string.Done);
						String save=context.getResources().getString(R.string.Save);
						String cancel=context.getResources().getString(R.string.Cancel);
						String channel_count=context.getResources().getString(R.string.Channel_count);
						
						String apply_for=context.getResources().getString(R.string.Apply_for_selected_units);
						
						String auto_dmx=context.getResources().getString(R.string.Auto_dmx_set);
						String auto_dmx_sure=context.getResources().getString(R.string.Auto_dmx_sure);
						
						// Backs the menu list; sub-dialogs rewrite entries in place and then call
						// notifyDataSetChanged, and the order here must match switch cases 0 to 3.
						final String[] main={set_channel_count+" ("+getChannelCount()+")", auto_dmx, dmx_base_address+" ("+(1+baseAddress)+")", edit_channels};
						String title="Unit "+(1+id)+". "+settings;
						
						final AlertDialog mainDialog=new AlertDialog.Builder(v.getContext()).setTitle(title).setItems(main, null).setNegativeButton(R.string.Cancel, null).show();
						mainDialog.setCanceledOnTouchOutside(true);
						// Replacing the list's click listener after show keeps the menu open while
						// a sub-dialog runs, so its entries can be refreshed afterwards.
						mainDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
							public void onItemClick(AdapterView<?> parent, View view, int which, long rowId)
							{
								switch(which)
								{
									case 0://CHANGE COUNT
									{
										final NumberChanger c=new NumberChanger(v.getContext(), channel_count, getChannelCount(), 1, 30, 0);
										c.setZeroCount(2);
										
										
										String title=("Unit "+(1+id)+" : "+set_channel_count);
										
										new AlertDialog.Builder(v.getContext()).setTitle(title).setView(c).setPositiveButton(save, new DialogInterface.OnClickListener()
										{
	
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												setChannelCount(c.getValue());
												main[0]=set_channel_count+" ("+getChannelCount()+")";
												((ArrayAdapter)mainDialog.getListView().getAdapter()).notifyDataSetChanged();
											}
											
										}).setNegativeButton(cancel, null).setNeutralButton(apply_for, new DialogInterface.OnClickListener(){

											// The current unit is added to the selection if it is
											// missing, so it also receives the new count, and the
											// menu shows the chosen count.
											public void onClick(DialogInterface dialog, int which)
											{
												main[0]=set_channel_count+" ("+c.getValue()+")";
												((ArrayAdapter)mainDialog.getListView().getAdapter()).notifyDataSetChanged();
												ArrayList<cUnit> sel=MainActivity.getSelectedUnits();
												if(!sel.contains(cUnit.this))
													sel.add(cUnit.this);
												for(cUnit u:sel)
												{
													u.setChannelCount(c.getValue());
												}
											}
											
										}).show();
										break;
									}
									case 1://AUTO
									{
										LinearLayout layout=new LinearLayout(context);
										layout.setOrientation(LinearLayout.VERTICAL);
										layout.setGravity(Gravity.CENTER_HORIZONTAL);
										TextView text=new TextView(context);
										text.setText(auto_dmx_sure);
										text.setTextSize(20f);
										text.setGravity(Gravity.CENTER_HORIZONTAL);
										
										layout.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
										
										// Largest channel count over all units, at least 1, used
										// as the smallest allowed spacing.
										int alap=1;
										for(cUnit u:MainActivity.units)
										{
											if(u.getChannelCount()>alap)
												alap=u.getChannelCount();
										}
										
										// the spacing can't be smaller than the largest channel count
										int min=alap, max=32;
										
										final NumberChanger num=new NumberChanger(context, "Csatorna szám", alap, min, max, 0);
										
										layout.addView(num, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
										
										new AlertDialog.Builder(context).setTitle(auto_dmx).setView(layout).setPositiveButton(save, new DialogInterface.OnClickListener(){

											// Assigns base addresses in list order with the chosen
											// step: step 8 gives 0, 8, 16, shown as 1, 9, 17; only
											// this unit's menu entry is refreshed.
											public void onClick(DialogInterface dialog, int which)
											{
												List<cUnit> units=MainActivity.units;
												int dif=num.getValue();
												int next=0;
												for(int i=0; i<units.size(); i++)
												{
													units.get(i).baseAddress=next;
													next=next+dif;
												}
												main[2]=dmx_base_address+" ("+(1+baseAddress)+")";
												((ArrayAdapter)mainDialog.getListView().getAdapter()).notifyDataSetChanged();
											}
											
										}).setNegativeButton(cancel, null).show();
										
										break;
									}
									case 2://BASE ADDRESS
									{
										String title=("Unit "+(1+id)+" : "+dmx_base_address);
										final NumberChanger num=new NumberChanger(v.getContext(), base_address, baseAddress, 0, 511, 1);
										new AlertDialog.Builder(v.getContext()).setTitle(title).setView(num).setPositiveButton(save, new DialogInterface.OnClickListener()
										{
	
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												// Saved as entered with no check against other
												// units' ranges.
												baseAddress=num.getValue();
												main[2]=dmx_base_address+" ("+(1+baseAddress)+")";
												((ArrayAdapter)mainDialog.getListView().getAdapter()).notifyDataSetChanged();
											}
											
										}).setNegativeButton(cancel, null).show();
										
										break;
									}
									case 3://SHOW CHANNELS
									{
										ListView list=new ListView(v.getContext());
										// The adapter gets this unit's live channel list, so edits
										// made in openChannelEditDialog appear after
										// notifyDataSetChanged.
										final ChannelAdapter adapter=new ChannelAdapter(v.getContext(), 0, channels, baseAddress);
										list.setOnItemClickListener(new AdapterView.OnItemClickListener()
										{
											public void onItemClick(AdapterView<?> a, View v, int position, long id)
											{
												openChannelEditDialog(context, adapter, (int)id);
											}
										});
										list.setAdapter(adapter);
										String title=("Unit "+(1+id)+" : "+edit_channels);
										new AlertDialog.Builder(v.getContext()).setTitle(title).setView(list).setPositiveButton(done, null).setNegativeButton(apply_for, new DialogInterface.OnClickListener(){

											// Replaces each other selected unit's channels with
											// copies of this unit's; this unit is skipped so its
											// own list is not cleared while it is being read.
											public void onClick(DialogInterface dialog, int which)
											{
												ArrayList<cUnit> sel=MainActivity.getSelectedUnits();
												for(cUnit u:sel)
												if(u!=cUnit.this)
												{
													u.channels.clear();
													for(int i=0; i<channels.size(); i++)
													{
														u.channels.add(new cChannel(channels.get(i)));
													}
												}
											}
											
										}).create().show();
										break;
									}
								}
							}
						});
						
						
						return true;
					}
				};
				
				// idTv carries the unit as its tag and the id as its content description, so
				// handlers can find the unit from the view.
				idTv=new TextView(context);
				idTv.setText((id+1)+".");
				idTv.setTag(cUnit.this);
				idTv.setSelected(selected);
				idTv.setTextColor(isSelected()?Color.BLACK:Color.WHITE);
				idTv.setContentDescription(id+"");
				idTv.setGravity(Gravity.CENTER);
				// Text size is a fixed share of screen height; a 1920 px tall screen gives
				// (int)46.33 = 46 px.
				idTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(MainActivity.dm.heightPixels*.02413273f));
				idTv.setOnLongClickListener(longclick);
				idTv.setBackgroundResource(R.drawable.fixture_normal_selector);
				// The new view starts with the normal background, so the blue flag is reset to
				// match it.
				blue=false;
				
				//generate color
				color=new ColorView(context);
				color.setTag(this);
				color.setContentDescription(id+"");
				
				color.setOnLongClickListener(longclick);
				
				// The swatch starts from the current channel values rather than blank.
				color.setColorArray(getRGBAWValues());
			
	}
	
	/**
	 * Edits channel id in place: slider mode binds it to a slider, constant mode stores a fixed 0
	 * to 255 value, and two switches set mastered and speeded.
	 */
	public void openChannelEditDialog(Context context, final ChannelAdapter adapter, final int id)
	{
		final cChannel item=channels.get(id);
		
		String save=context.getResources().getString(R.string.Save);
		String cancel=context.getResources().getString(R.string.Cancel);
		String edit_channel=context.getResources().getString(R.string.Edit_channel);
		String DMX_slider=context.getResources().getString(R.string.Slider_ID);
		String constant_value=context.getResources().getString(R.string.Constant_value);
		String channel_mastered=context.getResources().getString(R.string.Channel_mastered);
		String speed_affected=context.getResources().getString(R.string.speed_affected);
		String channel_controll=context.getResources().getString(R.string.Channel_controll);
		
		LinearLayout outer=new LinearLayout(context);
		outer.setOrientation(LinearLayout.VERTICAL);
		outer.setGravity(Gravity.CENTER);
		
		// The initial range follows the channel's mode; the block at the end of the method sets
		// the final label, range and value.
		final NumberChanger num=new NumberChanger(context, DMX_slider, item.isConstant()?item.value:item.poti, 0, item.isConstant()?255:29, 1);
		num.setZeroCount(2);
		
		final Switch channelControlled=new Switch(context);
		channelControlled.setText(channel_controll+":");
		channelControlled.setGravity(Gravity.CENTER);
		channelControlled.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.dm.heightPixels/24f);
		
		final Switch master=new Switch(context);
		master.setChecked(item.mastered);
		master.setGravity(Gravity.CENTER);
		master.setText(channel_mastered+": ");
		master.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.dm.heightPixels/24f);
		
		final Switch speed=new Switch(context);
		speed.setText(speed_affected+":");
		speed.setGravity(Gravity.CENTER);
		speed.setChecked(item.speeded);
		speed.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainActivity.dm.heightPixels/24f);
		
		LayoutParams p1=new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
		p1.bottomMargin=10;
		outer.addView(channelControlled, p1);
		p1=new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
		p1.bottomMargin=10;
		outer.addView(num, p1);
		p1=new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
		p1.bottomMargin=10;
		outer.addView(master, p1);
		p1=new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
		outer.addView(speed, p1);
		
		// give the three switches the width of the widest one
		outer.post(new Runnable()
		{

			@Override
			public void run()
			{
				// Runs after layout, when widths are measured; earlier the views would report 0.
				int minWidth=0;
				if(channelControlled.getWidth()>minWidth)
					minWidth=channelControlled.getWidth();
				if(master.getWidth()>minWidth)
					minWidth=master.getWidth();
				if(speed.getWidth()>minWidth)
					minWidth=speed.getWidth();
				
				channelControlled.setWidth(minWidth);
				master.setWidth(minWidth);
				speed.setWidth(minWidth);
			}
			
		});
		
		// Shown before the mode switch is wired up; the setChecked call and the setup block below
		// then put the dialog into the right mode.
		new AlertDialog.Builder(context).setTitle(edit_channel).setView(outer).setNegativeButton(cancel, null).setPositiveButton(save, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which)
			{
				// Binding to a slider unbinds and zeroes any other channel of this unit on the
				// same slider, so one slider drives at most one channel here.
				if(channelControlled.isChecked())
				{			
					item.poti=num.getValue();
					
					//kiutjuk a másikat
					for(cChannel c:channels)
						if(c!=item && c.poti==item.poti)
						{
							c.poti=-1;
							c.value=0;
						}
				}
				else
				{
					// Constant mode marks the channel with poti -1 and takes the number as its
					// value.
					item.poti=-1;
					item.value=num.getValue();					
				}
				
				item.mastered=master.isChecked();
				item.speeded=speed.isChecked();
				
				// Bindings may have changed, so the swatch is rebuilt from all channels.
				color.setColorArray(getRGBAWValues());
				adapter.notifyDataSetChanged();
			}
			
		}).show();
		
		channelControlled.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					num.setLabel(DMX_slider);
					num.setDisplayOffset(1);
					num.setMax(29);
					num.setValue(id);
					num.setZeroCount(2);
					speed.setVisibility(View.VISIBLE);
				}
				else
				{
					num.setLabel(constant_value);
					num.setDisplayOffset(0);
					num.setMax(255);
					num.setValue(item.value);
					num.setZeroCount(3);
					// INVISIBLE rather than GONE keeps the switch's space, so the dialog does not
					// change height when the mode flips.
					speed.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// setChecked fires the listener only if the state changes, so the block below repeats the
		// mode setup to cover the unchanged case.
		channelControlled.setChecked(!item.isConstant());
		if(!item.isConstant())
		{
			num.setLabel(DMX_slider);
			num.setDisplayOffset(1);
			num.setMax(29);
			num.setValue(item.poti);
			num.setZeroCount(2);
			speed.setVisibility(View.VISIBLE);
		}
		else
		{
			num.setLabel(constant_value);
			num.setDisplayOffset(0);
			num.setMax(255);
			num.setValue(item.value);
			num.setZeroCount(3);
			speed.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Ignored until generateViews has created the view, as are the other colour setters below.
	 */
	public void setColor(int[] array)
	{
		if(color!=null)
			color.setColorArray(array);
	}
	
	public void setRGB(int r, int g, int b)
	{
		if(color!=null)
			color.setRGB(r, g, b);
	}
	
	public void setRed(int r)
	{
		if(color!=null)
			color.setRed(r);
	}
	
	public void setGreen(int g)
	{
		if(color!=null)
			color.setGreen(g);
	}
	
	public void setBlue(int b)
	{
		if(color!=null)
			color.setBlue(b);
	}
	
	public void setAmber(int a)
	{
		if(color!=null)
			color.setAmber(a);
	}
	
	public void setWhite(int w)
	{
		if(color!=null)
			color.setWhite(w);
	}
	
	public int[] getColorArray()
	{
		// A zero array of five slots stands in before the view exists.
		return color==null?new int[5]:color.getColorArray();
	}
	
	public boolean isFixtureBlue()
	{
		return blue;
	}

	/**
	 * The flag is kept even without a view, and the background follows it once idTv exists.
	 */
	public void setFixtureBlue(boolean blue)
	{
		this.blue = blue;
		if(idTv!=null)
		{
			if(blue)
				idTv.setBackgroundResource(R.drawable.fixture_blue_selector);
			else
				idTv.setBackgroundResource(R.drawable.fixture_normal_selector);
				
		}
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
		if(idTv!=null)
		{
			idTv.setSelected(selected);
			idTv.setTextColor(isSelected()?Color.BLACK:Color.WHITE);
		}
	}

	public void setTextColor(int color)
	{
		if(this.idTv!=null)
			idTv.setTextColor(color);
	}
	
	public int getBaseAddress()
	{
		return baseAddress;
	}
	
	@Override
	public void xmlWrite(Document doc, Node parent)
	{
		// Writes id and baseAddress as attributes and each channel as a child element, then
		// attaches the unit to the parent.
		Element unit=XmlHandler.createElementFor(doc, this);
		unit.setAttribute("id", id+"");
		unit.setAttribute("baseAddress", baseAddress+"");
		for(cChannel c:channels)
		{
			c.xmlWrite(doc, unit);
		}
		parent.appendChild(unit);
	}

	@Override
	public void xmlChild(XmlWritable child)
	{
		// Other child types are ignored; channels are appended in document order, which restores
		// their positions.
		if(child instanceof cChannel)
		{
			channels.add((cChannel)child);
		}
	}
}
