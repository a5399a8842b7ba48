/*
 * Lists the installed security apps, and each row leads to auto-start guidance for that app.
 * onCreateAdapter stacks three sections in a SectionAdapter: a tip, the app rows, and a gray
 * closing note. The rows come from UploadLocationRunner.getInstallSecuritySoftwares(), plus one
 * extra "MIUI" row when WUtils.isXiaoMi() holds and canAutoStartCheckXiaoMi() does not.
 * onInfoItemClicked sends the "MIUI" row to WUtils.launchXiaoMiAutoStart and every other row to
 * SecurityGuideActivity, with the row id as the "pkg" extra.
 */
package com.garbenor.waiqing.activity.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garbenor.adapter.SectionAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.activity.PullToRefreshTabButtonActivity;
import com.garbenor.waiqing.adapter.InfoItemAdapter;
import com.garbenor.waiqing.adapter.InfoItemAdapter.InfoItem;
import com.garbenor.waiqing.adapter.SimpleTextViewAdapter;
import com.garbenor.waiqing.locate.UploadLocationRunner;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.util.List;

public class SecuritySoftwareListActivity extends PullToRefreshTabButtonActivity{
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		disableRefresh();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.home_common_security_list;
	}
	
	@Override
	public ListAdapter onCreateAdapter() {
		SectionAdapter sa = new SectionAdapter();
		
		SimpleTextViewAdapter tip = new SimpleTextViewAdapter(this);
		tip.getTextView().setText(R.string.home_common_security_tip);
		tip.setPadding(12, 12, 12, 20);
		sa.addSection(tip);
		
		List<PackageInfo> installed = UploadLocationRunner.getInstallSecuritySoftwares();
		SoftAdapter infoAdapter = new SoftAdapter();

		if(WUtils.isXiaoMi()){
			if(!WUtils.canAutoStartCheckXiaoMi()){
				// The fixed id "MIUI" is the value onInfoItemClicked compares against to send this
				// row to launchXiaoMiAutoStart instead of the web guide. The row is added before
				// any installed app.
				InfoItem ii = InfoItem.build("MIUI", getString(R.string.home_common_miui_security));
				ii.info(getString(R.string.home_common_auto_start_guide))
					.infoColorResId(com.garbenor.library.R.color.gray)
					.showArrow(true)
					.nameIcon(R.drawable.icon_miui);
				infoAdapter.addItem(ii);
			}
		}
		
		PackageManager pm = getPackageManager();
		for(PackageInfo pi : installed){
			// Each row's id is the package name, which later becomes the "pkg" extra. The shown
			// name is the app label loaded through PackageManager.
			InfoItem ii = InfoItem.build(pi.packageName, String.valueOf(pi.applicationInfo.loadLabel(pm)));
			ii.info(getString(R.string.home_common_auto_start_guide))
				.infoColorResId(com.garbenor.library.R.color.gray)
				.showArrow(true);
			infoAdapter.addItem(ii);
			
			// Only the package names listed here get a name icon; this code sets no icon for any
			// other installed security app.
			if(pi.packageName.equals("com.lbe.security")){
				ii.nameIcon(R.drawable.icon_lbe);
			}else if(pi.packageName.equals("com.qihoo360.mobilesafe")){
				ii.nameIcon(R.drawable.icon_360);
			}else if(pi.packageName.equals("com.cleanmaster.mguard_cn")){
				ii.nameIcon(R.drawable.icon_liebao);
			}else if(pi.packageName.equals("com.tencent.qqpimsecure")){
				ii.nameIcon(R.drawable.icon_tx);
			}else if(pi.packageName.equals("com.huawei.systemmanager")){
				ii.nameIcon(R.drawable.icon_emui);
			}else if(pi.packageName.equals("com.ijinshan.mguard")){
				ii.nameIcon(R.drawable.icon_jinshan);
			}
		}
		sa.addSection(infoAdapter);
		
		SimpleTextViewAdapter tip1 = new SimpleTextViewAdapter(this);
		TextView tv = tip1.getTextView();
		tv.setText(R.string.home_common_security_no_tip);
		SystemUtils.setTextColorResId(tv, com.garbenor.library.R.color.gray);
		tip1.setPadding(12, 14, 12, 0);
		sa.addSection(tip1);
		
		return sa;
	}
	
	@Override
	protected void onInfoItemClicked(InfoItem item, View v) {
		super.onInfoItemClicked(item, v);
		Bundle b = new Bundle();

		// The constant is the receiver of equals, so a null id falls through to the else branch
		// instead of throwing.
		if("MIUI".equals(item.getId())){
			WUtils.launchXiaoMiAutoStart(this);
		}else{
			b.putString("pkg", item.getId());
			SystemUtils.launchActivity(this, SecurityGuideActivity.class, b);
		}
	}

	/**
	 * Draws each InfoItem as its name with its icon on the left. It passes the row count, the
	 * position and four table backgrounds to InfoItemAdapter.setBackground, which picks the
	 * background for the row.
	 */
	private static class SoftAdapter extends SetBaseAdapter<InfoItem>{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = SystemUtils.inflate(parent.getContext(), R.layout.adapter_security_soft);
			}
			
			InfoItem ii = (InfoItem) getItem(position);
			
			TextView tv = (TextView) convertView.findViewById(R.id.tvName);
			View viewBg = convertView.findViewById(R.id.viewBg);
			
			tv.setCompoundDrawablesWithIntrinsicBounds(ii.mNameIcon, 0, 0, 0);
			tv.setText(ii.mName);
			
			InfoItemAdapter.setBackground(viewBg, getCount(), position
					, R.drawable.selector_gen_table_top
					, R.drawable.selector_gen_table_middle
					, R.drawable.selector_gen_table_bottom
					, R.drawable.selector_gen_table_single);
			return convertView;
		}
		
	}
}
