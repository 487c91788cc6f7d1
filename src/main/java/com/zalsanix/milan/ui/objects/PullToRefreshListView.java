package com.zalsanix.milan.ui.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanix.milan.ui.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * A ListView with a refresh row above its first item, hidden until the list is pulled down at its
 * top. Letting go once the row is pulled past its own height calls the OnRefreshListener, and the
 * row shows the refreshing state until onRefreshComplete. Without a listener the list does not
 * pull.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_PULL_TO_REFRESH = 0;
	private static final int STATE_RELEASE_TO_REFRESH = 1;
	private static final int STATE_REFRESHING = 2;
	// The row moves half as far as the finger.
	private static final float PULL_RESISTANCE = 2f;

	private LinearLayout headerContainer;
	private LinearLayout header;
	private ProgressBar spinner;
	private TextView text;
	private TextView lastUpdatedText;

	private OnRefreshListener onRefreshListener;
	private boolean lockScrollWhileRefreshing = false;
	private boolean showLastUpdatedText = false;
	private int state = -1;
	private float downY = -1;
	private boolean pulling = false;
	private int touchSlop;

	public PullToRefreshListView(Context context) {
		super(context);
		init();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The row is built here and added as a header that cannot be clicked, so it is always in
	 * place before the callers set their adapter.
	 */
	private void init() {
		Context context = getContext();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int padding = (int) (10 * getResources().getDisplayMetrics().density);

		header = new LinearLayout(context);
		header.setId(R.id.ptr_id_header);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER);
		header.setPadding(padding, padding, padding, padding);

		spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		spinner.setId(R.id.ptr_id_spinner);
		spinner.setIndeterminate(true);
		LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		spinnerParams.rightMargin = padding;
		header.addView(spinner, spinnerParams);

		LinearLayout textWrapper = new LinearLayout(context);
		textWrapper.setId(R.id.ptr_id_textwrapper);
		textWrapper.setOrientation(LinearLayout.VERTICAL);
		textWrapper.setGravity(Gravity.CENTER_HORIZONTAL);
		text = new TextView(context);
		text.setId(R.id.ptr_id_text);
		textWrapper.addView(text);
		lastUpdatedText = new TextView(context);
		lastUpdatedText.setId(R.id.ptr_id_last_updated);
		lastUpdatedText.setVisibility(View.GONE);
		textWrapper.addView(lastUpdatedText);
		header.addView(textWrapper);

		// The container's negative top padding hides as much of the row as is not pulled out.
		headerContainer = new LinearLayout(context);
		headerContainer.addView(header, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(headerContainer, null, false);

		setState(STATE_PULL_TO_REFRESH);
		hideHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/**
	 * When on, the list takes no touches while it refreshes.
	 */
	public void setLockScrollWhileRefreshing(boolean lockScrollWhileRefreshing) {
		this.lockScrollWhileRefreshing = lockScrollWhileRefreshing;
	}

	/**
	 * When on, the row shows the time of the last onRefreshComplete below its text.
	 */
	public void setShowLastUpdatedText(boolean showLastUpdatedText) {
		this.showLastUpdatedText = showLastUpdatedText;
		if (!showLastUpdatedText)
			lastUpdatedText.setVisibility(View.GONE);
	}

	/**
	 * Ends the refreshing state and hides the row. Callers also call this after loads they
	 * started themselves, and the last-updated time counts those too.
	 */
	public void onRefreshComplete() {
		if (showLastUpdatedText) {
			lastUpdatedText.setText(getContext().getString(R.string.updated_at) + ": "
					+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
			lastUpdatedText.setVisibility(View.VISIBLE);
		}
		setState(STATE_PULL_TO_REFRESH);
		hideHeader();
	}

	/**
	 * The listener gets positions counted from the first item of the adapter, without the header
	 * rows. The id is the one the adapter gives (-1 for a header row).
	 */
	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (lockScrollWhileRefreshing && state == STATE_REFRESHING)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (onRefreshListener == null || state == STATE_REFRESHING)
				break;
			// A drag that scrolled the list back to its top pulls from there on.
			if (!pulling && downY == -1 && isAtTop())
				downY = event.getY();
			if (downY == -1)
				break;
			if (!pulling && event.getY() - downY > touchSlop && isAtTop()) {
				pulling = true;
				// The list stops treating this gesture as a press or a scroll.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (pulling) {
				int pulled = (int) Math.max((event.getY() - downY) / PULL_RESISTANCE, 0);
				int headerHeight = getHeaderHeight();
				setHeaderPadding(pulled - headerHeight);
				setState(pulled > headerHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (pulling) {
				pulling = false;
				if (event.getAction() == MotionEvent.ACTION_UP && state == STATE_RELEASE_TO_REFRESH) {
					setState(STATE_REFRESHING);
					setHeaderPadding(0);
					onRefreshListener.onRefresh();
				} else {
					setState(STATE_PULL_TO_REFRESH);
					hideHeader();
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void setState(int state) {
		if (this.state == state)
			return;
		this.state = state;
		switch (state) {
		case STATE_PULL_TO_REFRESH:
			spinner.setVisibility(View.GONE);
			text.setText(R.string.progress_text_pull_to_refresh);
			break;
		case STATE_RELEASE_TO_REFRESH:
			spinner.setVisibility(View.GONE);
			text.setText(R.string.progress_text_release_to_refresh);
			break;
		case STATE_REFRESHING:
			spinner.setVisibility(View.VISIBLE);
			text.setText(R.string.progress_text_retrieving_data);
			break;
		}
	}

	/**
	 * Measured each time, since the last-updated line changes the row's height.
	 */
	private int getHeaderHeight() {
		int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
		header.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return header.getMeasuredHeight();
	}

	private void hideHeader() {
		setHeaderPadding(-getHeaderHeight());
	}

	private void setHeaderPadding(int top) {
		headerContainer.setPadding(0, top, 0, 0);
	}
}
