package com.zalsanix.milan.ui.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalsanix.milan.ui.R;

/**
 * The Class MilanHelpDialog.
 */
public class MilanHelpDialog extends Dialog
{

	/**
	 * Instantiates a new milan help dialog.
	 *
	 * @param context the context
	 * @param theme the theme
	 */
	public MilanHelpDialog(Context context, int theme)
	{
		super(context, theme);
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_help_file_layout);
		// A TextView only runs a marquee ellipsis while selected, so both texts are marked
		// selected.
		findViewById(R.id.tv_coupon_book_text).setSelected(true);
		findViewById(R.id.tv_saved_stores_text).setSelected(true);
		findViewById(R.id.btn_help_ok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// cancel() rather than dismiss(), so any cancel listener fires just as it does for
				// the back key.
				MilanHelpDialog.this.cancel();
			}
		});
	}
}
