package com.calretro.busquerysystemkee.adaptor;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The rows of a chooser dialog: one text per row.
 */
public class AdaptorStopScheduleChoiceOne extends ArrayAdapter<String>
{
	public AdaptorStopScheduleChoiceOne(Activity activity, Context context, ArrayList<String> dataList, String language)
	{
		// Rows use the platform's one-line item layout. The list given is the list the adapter
		// shows.
		super(context, android.R.layout.simple_list_item_1, dataList);
	}
}
