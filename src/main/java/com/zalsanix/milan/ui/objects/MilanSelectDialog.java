/*
 * Dialog that lists labels in a ListView and hands item clicks straight to a listener supplied by
 * the caller. The constructors only store the title, labels, starting index and listener. onCreate
 * builds the view and the adapter from them, so they take effect when the dialog is first shown.
 */
package com.zalsanix.milan.ui.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.ui.R;

public class MilanSelectDialog extends Dialog{
	private ListView vgItems;
	SharedPreferences p;
	private String title;
	private Object[] labels;
	private TextView tv_dialog_title;
	private int _selectedIndex;
	private AdapterView.OnItemClickListener OICL;
	SharedPreferences.Editor editor;

	public MilanSelectDialog(Context context) {
		super(context);
	}
	public MilanSelectDialog(Context context, String[] Values,String[] Labels,int selectedIndex,
			final AdapterView.OnItemClickListener listener,String myTitle) {
		super(context, R.style.CustomDialogTheme);
		// Errors while storing these values or setting the window title are shown as a toast
		// instead of being thrown.
		try{
			title=myTitle;
			labels=(Object[])Labels;
			_selectedIndex = selectedIndex;
			OICL=listener;
			this.getWindow().setTitle(myTitle);
		}catch (Exception e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	public MilanSelectDialog(Context context, Object[] Labels,int selectedIndex,
			final AdapterView.OnItemClickListener listener,String myTitle) {
		super(context, R.style.CustomDialogTheme);
		try{
			title=myTitle;
			labels=(Object[])Labels;
			_selectedIndex = selectedIndex;
			OICL=listener;
			this.getWindow().setTitle(myTitle);
		}catch (Exception e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectdialog);
		try {
			p = PreferenceManager.getDefaultSharedPreferences(getContext());
			editor = p.edit();

			tv_dialog_title = (TextView)findViewById(R.id.tv_dialog_title);
			vgItems = (ListView)findViewById(R.id.vgItems);
			tv_dialog_title.setText(title);
			// Adapter for the label list
			ArrayAdapter<Object> CategoryAdapter = new ArrayAdapter<Object>(
					getContext(), R.layout.plain_text_list_item,
					(Object[]) labels);
			vgItems.setAdapter(CategoryAdapter);
			
			// A negative index means no preset position; otherwise the list scrolls to that row
			// without invoking the click listener.
			if(_selectedIndex>-1)vgItems.setSelection(_selectedIndex);
			
			// The dialog does not dismiss itself on a click; the listener receives the ListView,
			// the row and its position, and must close the dialog when needed.
			vgItems.setOnItemClickListener(OICL);
			
		} catch (Exception e) {
			// Setup failures are shown as a toast with the exception message, leaving the dialog
			// open with whatever views were set up.
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG)
					.show();

		}
	}

}
