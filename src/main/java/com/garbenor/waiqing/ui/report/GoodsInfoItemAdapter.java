/*
 * Turns Menu items in an info-item list into count editors with minus, plus and a tappable value,
 * while other items keep the parent's views. Changes go through GoodsCountHelper or the input
 * dialog's text watcher with MAX_COUNT and MIN_COUNT. Each change writes menu.mInfo and notifies
 * the optional OnCountChangeListener. Tapping the value opens a ReportInputMethodDialog and
 * reports the tap to the parent MenuGroupAdapter. setParent must therefore be called before a Menu
 * row is tapped, because mParent's listeners are used without a null check.
 */
package com.garbenor.waiqing.ui.report;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class GoodsInfoItemAdapter extends InfoItemAdapter{

	private String id;
	public ReportFillActivity.Report report;
	MenuGroupAdapter mParent;
	private OnCountChangeListener listener;
	
	public final int MIN_COUNT;
	public final int MAX_COUNT;
	
	public GoodsInfoItemAdapter(String id, ReportFillActivity.Report report) {
		// Default bounds give counts from 0 to 99999.
		this(id,report,0,99999);
	}
	
	public GoodsInfoItemAdapter(String id, ReportFillActivity.Report report,int min,int max) {
		super();
		this.id = id;
		this.report = report;
		MIN_COUNT = min;
		MAX_COUNT = max;
	}
	
	public String getId() {
		return id;
	}
	
	public void setParent(MenuGroupAdapter groupAdapter) {
		mParent = groupAdapter;
	}
	
	public void setListener(OnCountChangeListener l){
		listener = l;
	}
	
	public ReportFillActivity.Report getReport(){
		return report;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object object = getItem(position);
		if(object instanceof Menu){
			// Menu rows get the type number just past the parent's types, which is why
			// getViewTypeCount adds one. For example, with two parent types (0 and 1), Menu is 2
			// and the count becomes 3, so a recycled count-editor view is never handed to
			// super.getView.
			return super.getViewTypeCount();
		}
		return super.getItemViewType(position);
	}
	
	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount()+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Object object = getItem(position);
		if(object instanceof Menu){
			view = getMenuView(position, convertView, parent);
		}else{
			view = super.getView(position, convertView, parent);
		}
		return view;
	}
	
	protected View getMenuView(int position, View convertView, ViewGroup parent){
		final Menu menu = (Menu) getItem(position);
		final ViewHolder h;
		if (convertView == null) {
			convertView = SystemUtils.inflate(parent.getContext(), 
					R.layout.goods_adapter_edit_count);
			h = new ViewHolder();
			FinalActivity.initInjectedView(h, convertView);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		final ViewHolder holder = h;
		final View decView = convertView;
		// When an error is set, its styled text is put before the name.
		if (menu.errorInfo == null) {
			holder.mTextViewName.setText(menu.mName);
		} else {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(menu.errorInfo);
			ssb.append(menu.mName);
			holder.mTextViewName.setText(ssb);
		}
		SystemUtils.setTextColorResId(holder.mTextViewName, menu.mNameColorResId);
		holder.mTextViewInfo.setText(menu.mInfo);
		holder.mTextViewInfo.setTag(menu);
		// Listeners are set again on every bind so a recycled view acts on the current row's menu
		// and holder.
		holder.mTextViewInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportInputMethodDialog imm = new ReportInputMethodDialog(v.getContext()) {
					@Override
					public void show() {
						super.show();
						final TextView tv = holder.mTextViewInfo;
						// On show, the row is refilled from menu.mInfo and highlighted, and the
						// edit field is seeded with the cursor at the end. The watcher then
						// mirrors each edit back into the menu and the row.
						tv.setText(menu.mInfo);
						SystemUtils.setTextColorResId(tv, R.color.must_fit_light);
						String text = tv.getText().toString();
						mEditText.setText(text);
						mEditText.setSelection(text.length());
						mEditText.addTextChangedListener(new MyTextWatcher(MAX_COUNT,menu, tv));
					}
					@Override
					public void dismiss() {
						// An empty field on dismiss falls back to MIN_COUNT; for example, "" with
						// default bounds stores "0".
						String dimenVal = mEditText.getText().toString();
						if (TextUtils.isEmpty(dimenVal)) {
							dimenVal = String.valueOf(MIN_COUNT);
						}
						menu.mInfo = dimenVal;
						final TextView tv = holder.mTextViewInfo;
						tv.setText(menu.mInfo);
						SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.normal_black);
						if(listener != null){
							listener.onCountChange(menu,GoodsInfoItemAdapter.this);
						}
						// Needs setParent to have been called, otherwise this dereference fails.
						mParent.immListener.onIMMDismiss();
						
						super.dismiss();
					}
				};
				imm.show();
				// Runs after show(), so the parent hears of the tap while the dialog is already
				// up.
				mParent.listener.onGroupItemClick(GoodsInfoItemAdapter.this, menu, decView);
			}
		});
		holder.mImageViewPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Reads the displayed text rather than menu.mInfo. If GoodsCountHelper throws
					// NumberFormatException, the assignment never happens, so the menu, listener
					// and text all stay unchanged.
					menu.mInfo = GoodsCountHelper.add(holder.mTextViewInfo.getText().toString(), MAX_COUNT);
					if(listener != null){
						listener.onCountChange(menu,GoodsInfoItemAdapter.this);
					}
					holder.mTextViewInfo.setText(menu.mInfo);
				} catch (NumberFormatException e) {
					try {
						e.printStackTrace();
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		holder.mImageViewMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Same as plus, but bounded by MIN_COUNT.
					menu.mInfo = GoodsCountHelper.reduce(holder.mTextViewInfo.getText().toString(), MIN_COUNT);
					if(listener != null){
						listener.onCountChange(menu,GoodsInfoItemAdapter.this);
					}
					holder.mTextViewInfo.setText(menu.mInfo);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
		// The background follows the row's place in the list. With three rows, 0 gets top, 1 gets
		// middle and 2 gets bottom; a lone row gets single.
		if (getCount() == 1) {
			holder.mViewBackground.setBackgroundResource(R.drawable.gen_table_single);
		} else if (position == 0) {
			holder.mViewBackground.setBackgroundResource(R.drawable.gen_table_top);
		} else if (position == getCount() - 1) {
			holder.mViewBackground.setBackgroundResource(R.drawable.gen_table_bottom);
		} else {
			holder.mViewBackground.setBackgroundResource(R.drawable.gen_table_middle);
		}
		Context context = parent.getContext();
		// Padding is set after the background, since setting a background resource can replace the
		// view's padding with the drawable's own.
		holder.mViewBackground.setPadding(SystemUtils.dipToPixel(context, 8), 
				SystemUtils.dipToPixel(context, 7), 
				SystemUtils.dipToPixel(context, 8), 
				SystemUtils.dipToPixel(context, 7));
		// When the adapter is disabled, the listeners just attached are removed, so the row shows
		// values but ignores taps.
		if (!mEnable) {
			holder.mTextViewInfo.setOnClickListener(null);
			holder.mImageViewMinus.setOnClickListener(null);
			holder.mImageViewPlus.setOnClickListener(null);
		}
		return convertView;
	}
	
	class MyTextWatcher extends GoodsCountInputTextWatcher{

		Menu mMenu;
		TextView mTextView;
		
		public MyTextWatcher(int maxCount,Menu menu, TextView tv) {
			super(maxCount);
			this.mMenu = menu;
			this.mTextView = tv;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			// Every edit writes the raw text into the menu, including an empty one. The listener
			// hears only of non-empty text, and the empty case is filled with MIN_COUNT on
			// dismiss.
			mMenu.mInfo = s.toString();
			mTextView.setText(mMenu.mInfo);
			if(listener != null && !TextUtils.isEmpty(s.toString())){
				listener.onCountChange(mMenu,GoodsInfoItemAdapter.this);
			}
			
		}
		
	}
	protected void showInputMethod(View v) {
		InputMethodManager imm = (InputMethodManager)XApplication.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}
	
	public void addItem(int menustringid, String initValue, int colorid,boolean showarrow){
		// Builds a plain InfoItem, not a Menu, so the row renders through the parent's view.
		addItem(InfoItem.build(menustringid).info(initValue).nameColorResId(colorid).showArrow(showarrow));
	}
	
	protected static class ViewHolder {
		@ViewInject(id=R.id.viewBg)
		View mViewBackground;
		@ViewInject(id=R.id.tvName)
		TextView mTextViewName;
		@ViewInject(id=R.id.tvInfo)
		TextView mTextViewInfo;
		@ViewInject(id=R.id.btnPlus)
		ImageView mImageViewPlus;
		@ViewInject(id=R.id.btnMinus)
		ImageView mImageViewMinus;
	}
	
	/**
	 * A linear scan over all items that compares ids only for Menu entries; it returns the first
	 * match, or null if none matches.
	 */
	public Menu findMenuById(String id){
		Menu menu = null;
		List<InfoItem> list = getAllItem();
		for(InfoItem item : list){
			if(item instanceof Menu){
				menu = (Menu)item;
				if(menu.getId().equals(id)){
					return menu;
				}
			}
		}
		return null;
	}
	
	public static class Menu extends InfoItem{
		private static final long serialVersionUID = 1L;
		
		private SpannableStringBuilder errorInfo;
		public Menu(String id, String name,String initValue){
			super(id, name);
			// mInfo holds the count as text, which the plus, minus and dialog paths read back.
			mInfo = initValue;
		}
		public void setItemError(SpannableStringBuilder ssb) {
			errorInfo = ssb;
		}
	}
	
	public static interface OnCountChangeListener{
		public void onCountChange(Menu menu,GoodsInfoItemAdapter adapter);
	}

	@Override
	public String toString() {
		return "GoodsInfoItemAdapter [report=" + report + ", id=" + id + "]";
	}
	
}
