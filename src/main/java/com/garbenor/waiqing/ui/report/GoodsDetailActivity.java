/*
 * Shows a list of goods, each with a title and a stack of name/value price rows, loaded from
 * "/report/goodsinfo" for the id passed in the launching intent. onCreate registers a list runner
 * under HTTP_GoodsInfo. Pull-to-refresh and load-more both push that event with the same id
 * parameter. The matching end callbacks then either replace or append the parsed GoodsInfo list in
 * the adapter. mAdapter is assigned only in onCreateAdapter, and the end callbacks use whatever
 * that call stored.
 */
package com.garbenor.waiqing.ui.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XEndlessAdapter;
import com.garbenor.core.http.impl.SimpleGetListRunner;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.DetailActivity;
import com.garbenor.waiqing_dichan.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class GoodsDetailActivity extends DetailActivity {
	
	GoodsDetailAdapter mAdapter;
	
	String mId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refresh and load-more push this same code, so the two end callbacks below tell them
		// apart only by which callback fires.
		mEventManager.registerEventRunner(WQEventCode.HTTP_GoodsInfo,new SimpleGetListRunner(
				"/report/goodsinfo", GoodsInfo.class));
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// A missing or empty "title" extra leaves the title set by super untouched.
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			baseAttribute.mTitleText = title;
		}
		// mId stays null if no "id" extra was given, and it is put into every request's params as
		// it is.
		mId = getIntent().getStringExtra("id");
	}
	
	@Override
	public void onPullDownToRefresh() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Only the id goes into the params, here and in onStartLoadMore alike.
		params.put("id", mId);
		pushEventRefresh(WQEventCode.HTTP_GoodsInfo, params);
	}
	
	@Override
	public void onStartLoadMore(XEndlessAdapter xea) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", mId);
		pushEventLoad(WQEventCode.HTTP_GoodsInfo, params);
	}
	
	@Override
	public void onRefreshEventEnd(Event event) {
		super.onRefreshEventEnd(event);
		// Failed events and other codes fall through after super has run, leaving the shown rows
		// as they were.
		if (event.getEventCode() == WQEventCode.HTTP_GoodsInfo && event.isSuccess()) {
			@SuppressWarnings("unchecked")
			List<GoodsInfo> lv = event.findReturnParam(List.class);
			if (lv != null) {
				// replaceAll drops rows from earlier refreshes and load-mores; a null list keeps
				// them.
				mAdapter.replaceAll(lv);
			}
		}
	}
	
	@Override
	public void onBottomLoadEventEnd(Event event) {
		super.onBottomLoadEventEnd(event);
		if(event.getEventCode() == WQEventCode.HTTP_GoodsInfo && event.isSuccess()) {
			@SuppressWarnings("unchecked")
			List<GoodsInfo> lv = event.findReturnParam(List.class);
			if (lv != null) {
				// Appends after the rows already shown instead of replacing them.
				mAdapter.addAll(lv);
			}
		}
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		// The assignment inside the return keeps the reference that the event callbacks use.
		return mAdapter = new GoodsDetailAdapter();
	}
	
	public static class ViewHolder {
		@ViewInject(id=R.id.subTitle)
		TextView mTextViewTitle;
		@ViewInject(id=R.id.llPrices)
		LinearLayout mLinearLayoutPrices;
	}
	
	/**
	 * Built from one JSON object: JsonParseUtils.parse fills the plain fields such as title, then
	 * the "items" array is parsed separately into a list of Item.
	 */
	public static class GoodsInfo extends IDObject {
		private static final long serialVersionUID = 1L;

		String title;
		
		List<Item> items;
		
		public GoodsInfo(JSONObject jo) {
			super("id");
			JsonParseUtils.parse(jo, this);
			items = JsonParseUtils.parseArrays(jo, "items", Item.class);
		}

		public static class Item implements Serializable{
			private static final long serialVersionUID = 1L;

			String name;
			String val;
			/**
			 * A value of 1 turns the row's name and value blue in updatePrices; any other value
			 * keeps the layout's colour.
			 */
			int flag;
			
			public Item(JSONObject jo) {
				JsonParseUtils.parse(jo, this);
			}
		}
	}
	
	public static class GoodsDetailAdapter extends SetBaseAdapter<GoodsInfo> {
		
		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled, this makes every row display-only, so list taps and
			// selection do nothing.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is built and injected only for newly inflated rows; recycled views reuse
			// the one stored in their tag.
			if (convertView == null) {
				convertView = SystemUtils.inflate(parent.getContext(), 
						R.layout.goods_adapter_detail);
				ViewHolder holder = new ViewHolder();
				FinalActivity.initInjectedView(holder, convertView);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			GoodsInfo gi = (GoodsInfo) getItem(position);
			holder.mTextViewTitle.setText(gi.title);
			updatePrices(holder.mLinearLayoutPrices, gi.items);
			return convertView;
		}
		
		public void updatePrices(LinearLayout ll, List<GoodsInfo.Item> itemList) {
			// Clears rows left in a recycled view, otherwise the price rows of an earlier item
			// would remain. itemList must not be null for the loop below; an empty list leaves the
			// container empty.
			ll.removeAllViews();
			for(GoodsInfo.Item item : itemList) {
				RelativeLayout rl = (RelativeLayout) SystemUtils.inflate(ll.getContext(), 
						R.layout.goods_adapter_price_item);
				TextView mTextViewName = (TextView) rl.findViewById(R.id.tvName);
				TextView mTextViewValue = (TextView) rl.findViewById(R.id.tvInfo);
				mTextViewName.setText(item.name);
				mTextViewValue.setText(item.val);
				// Blue is applied only when flag is 1, and no reset is needed because each row is
				// freshly inflated.
				if (item.flag == 1) {
					SystemUtils.setTextColorResId(mTextViewName, R.color.blue);
					SystemUtils.setTextColorResId(mTextViewValue, R.color.blue);
				}
				ll.addView(rl);
			}
		}
	}
}
