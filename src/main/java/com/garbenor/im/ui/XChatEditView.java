package com.garbenor.im.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.library.R;
import com.garbenor.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The input bar of a chat: a text field with a send button, and a "more" button that pulls up
 * a panel (R.id.viewMoreSet) paging through the send plugins.
 */
public class XChatEditView extends LinearLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static interface OnEditListener {
		public void onSendText(String text);

		public void onSendPluginClicked(SendPlugin plugin);
	}

	protected EditText	mEditText;
	protected View		mBtnSend;
	protected View		mBtnMore;
	protected View		mViewMoreSet;
	protected ViewPager	mViewPager;

	protected final List<SendPlugin> mSendPlugins = new ArrayList<SendPlugin>();

	private OnEditListener mOnEditListener;

	public XChatEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XChatEditView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.chatedit, this, true);
		mEditText = (EditText) findViewById(R.id.etInput);
		mBtnSend = findViewById(R.id.btnSend);
		mBtnMore = findViewById(R.id.btnMore);
		mViewMoreSet = findViewById(R.id.viewMoreSet);
		mViewPager = (ViewPager) findViewById(R.id.vpMore);
		mBtnSend.setOnClickListener(this);
		mBtnMore.setOnClickListener(this);
		mBtnMore.setVisibility(View.GONE);
		mViewMoreSet.setVisibility(View.GONE);
		mEditText.setOnClickListener(this);
	}

	public void setOnEditListener(OnEditListener listener) {
		mOnEditListener = listener;
	}

	public List<SendPlugin> getSendPlugins() {
		return new ArrayList<SendPlugin>(mSendPlugins);
	}

	public void addSendPlugin(SendPlugin plugin) {
		if (plugin == null || mSendPlugins.contains(plugin)) {
			return;
		}
		mSendPlugins.add(plugin);
		mViewPager.setAdapter(onCreateMorePagerAdapter(new ArrayList<SendPlugin>(mSendPlugins)));
		mBtnMore.setVisibility(View.VISIBLE);
	}

	protected MorePagerAdapter onCreateMorePagerAdapter(List<SendPlugin> list) {
		return new MorePagerAdapter(list, this);
	}

	/**
	 * Shows a panel below the input bar (and hides the keyboard).
	 */
	public void showPullUpView(View v) {
		hideInputMethod();
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides a panel below the input bar; bShowInputMethod then brings up the keyboard.
	 */
	public void hidePullUpView(View v, boolean bShowInputMethod) {
		v.setVisibility(View.GONE);
		if (bShowInputMethod) {
			mEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(mEditText, 0);
			}
		}
	}

	protected void hideInputMethod() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBtnSend) {
			String text = SystemUtils.getTrimText(mEditText);
			if (text.length() > 0 && mOnEditListener != null) {
				mOnEditListener.onSendText(text);
				mEditText.setText(null);
			}
		} else if (v == mBtnMore) {
			if (mViewMoreSet.getVisibility() == View.VISIBLE) {
				hidePullUpView(mViewMoreSet, true);
			} else {
				showPullUpView(mViewMoreSet);
			}
		} else if (v == mEditText) {
			if (mViewMoreSet.getVisibility() == View.VISIBLE) {
				hidePullUpView(mViewMoreSet, true);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof SendPlugin) {
			SendPlugin plugin = (SendPlugin) item;
			if (plugin.isHideEditPullUpView()) {
				hidePullUpView(mViewMoreSet, false);
			}
			if (mOnEditListener != null) {
				mOnEditListener.onSendPluginClicked(plugin);
			}
		}
	}

	/**
	 * Pages of the "more" panel, each a grid of up to 8 send plugins; clicks on them go to the
	 * listener given.
	 */
	public static class MorePagerAdapter extends PagerAdapter {

		public static final int PAGE_SIZE = 8;

		private final List<SendPlugin>					mSendPlugins;
		private final AdapterView.OnItemClickListener	mListener;

		public MorePagerAdapter(List<SendPlugin> list, AdapterView.OnItemClickListener listener) {
			mSendPlugins = list;
			mListener = listener;
		}

		@Override
		public int getCount() {
			return (mSendPlugins.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			GridView gv = onCreateGridView(container.getContext());
			int start = position * PAGE_SIZE;
			int end = Math.min(start + PAGE_SIZE, mSendPlugins.size());
			gv.setAdapter(new PluginAdapter(mSendPlugins.subList(start, end)));
			gv.setOnItemClickListener(mListener);
			container.addView(gv);
			return gv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * The grid of one page.
		 */
		public GridView onCreateGridView(Context context) {
			GridView gv = new GridView(context);
			gv.setNumColumns(4);
			gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			int padding = SystemUtils.dipToPixel(context, 8);
			gv.setPadding(padding, padding, padding, 0);
			gv.setVerticalSpacing(padding);
			return gv;
		}
	}

	private static class PluginAdapter extends BaseAdapter {

		private final List<SendPlugin> mList;

		PluginAdapter(List<SendPlugin> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_sendplugin);
			}
			SendPlugin plugin = mList.get(position);
			((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(plugin.getIconResId());
			((TextView) convertView.findViewById(R.id.tvName)).setText(plugin.getName());
			return convertView;
		}
	}
}
