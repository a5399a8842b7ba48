package com.garbenor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The frame of a screen: title bar (title, back button, right button), content area with
 * its fail/no-result view, progress dialog and yes/no dialogs. The views are built in code;
 * subclasses change the look by overriding the create/margin methods.
 */
public abstract class BaseScreen {

	protected final Activity					mActivity;
	protected final Context						mContext;
	protected final BaseActivity.BaseAttribute	mBaseAttribute;

	protected LinearLayout	mViewRoot;
	protected RelativeLayout	mViewTitleBar;
	protected TextView		mTextViewTitle;
	protected View			mViewTitleBack;
	protected View			mViewTitleRight;
	protected FrameLayout	mViewContent;

	private ContentStatusViewProvider	mContentStatusViewProvider;

	private ProgressDialog	mProgressDialog;
	private boolean			mIsProgressFocusable;

	public BaseScreen(Activity activity, BaseActivity.BaseAttribute attribute) {
		mActivity = activity;
		mContext = activity;
		mBaseAttribute = attribute == null ? new BaseActivity.BaseAttribute() : attribute;
	}

	public BaseActivity.BaseAttribute getBaseAttribute() {
		return mBaseAttribute;
	}

	// an embedded activity (e.g. in a tab) shows its dialogs in the parent's window
	private Context getDialogContext() {
		Activity a = mActivity;
		while (a.getParent() != null) {
			a = a.getParent();
		}
		return a;
	}

	public String getString(int resId) {
		return mContext.getString(resId);
	}

	/**
	 * Builds the frame and sets it as the activity's content, with the attribute's layout in
	 * the content area.
	 */
	public void onCreate() {
		mViewRoot = new LinearLayout(mContext);
		mViewRoot.setOrientation(LinearLayout.VERTICAL);
		if (mBaseAttribute.mHasTitle) {
			mViewTitleBar = onCreateTitleBar();
			mViewRoot.addView(mViewTitleBar, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getTitleBarHeight()));
			mTextViewTitle = new TextView(mContext);
			mTextViewTitle.setGravity(Gravity.CENTER);
			mTextViewTitle.setSingleLine();
			mTextViewTitle.setEllipsize(TextUtils.TruncateAt.END);
			mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			mTextViewTitle.setTextColor(Color.WHITE);
			int pad = dip(60);
			mTextViewTitle.setPadding(pad, 0, pad, 0);
			mViewTitleBar.addView(mTextViewTitle, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			if (mBaseAttribute.mTitleText != null) {
				mTextViewTitle.setText(mBaseAttribute.mTitleText);
			} else if (mBaseAttribute.mTitleTextStringId != 0) {
				mTextViewTitle.setText(mBaseAttribute.mTitleTextStringId);
			}
			if (mBaseAttribute.mAddBackButton) {
				mViewTitleBack = onCreateTitleBackButton();
				if (mViewTitleBack != null) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp.addRule(RelativeLayout.CENTER_VERTICAL);
					mViewTitleBar.addView(mViewTitleBack, lp);
					mViewTitleBack.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mActivity.onBackPressed();
						}
					});
				}
			}
		}
		mViewContent = new FrameLayout(mContext);
		mViewRoot.addView(mViewContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		if (mBaseAttribute.mActivityLayoutId != 0) {
			LayoutInflater.from(mContext).inflate(mBaseAttribute.mActivityLayoutId, mViewContent, true);
		}
		mActivity.setContentView(mViewRoot);
	}

	/**
	 * Called after the activity's onCreate finished.
	 */
	public void onPostCreate() {
	}

	public void onDestroy() {
		dismissAllXProgressDialog();
	}

	protected RelativeLayout onCreateTitleBar() {
		RelativeLayout rl = new RelativeLayout(mContext);
		rl.setBackgroundColor(0xff2d8ae8);
		return rl;
	}

	/**
	 * The title bar; null when the attribute asks for none.
	 */
	public RelativeLayout getViewTitle() {
		return mViewTitleBar;
	}

	protected int getTitleBarHeight() {
		return dip(48);
	}

	public View onCreateTitleBackButton() {
		TextView tv = new TextView(mContext);
		tv.setText("<");
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dip(14), 0, dip(14), 0);
		return tv;
	}

	public TextView getTextViewTitle() {
		return mTextViewTitle;
	}

	public View getViewTitleRight() {
		return mViewTitleRight;
	}

	public void setTitle(CharSequence title) {
		if (mTextViewTitle != null) {
			mTextViewTitle.setText(title);
		}
	}

	/**
	 * Puts a layout into the content area in place of what it held.
	 */
	public void setContentView(int layoutId) {
		setContentView(LayoutInflater.from(mContext).inflate(layoutId, mViewContent, false));
	}

	public void setContentView(View view) {
		if (mViewContent == null) {
			mActivity.setContentView(view);
			return;
		}
		mViewContent.removeAllViews();
		mViewContent.addView(view, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (mContentStatusViewProvider instanceof DefaultStatusView) {
			mContentStatusViewProvider = null;
		}
	}

	public View createTitleRightTextButton(int text) {
		TextView tv = new TextView(mContext);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(dip(10), 0, dip(10), 0);
		return tv;
	}

	public int getTitleRightTextButtonRightMargin() {
		return dip(6);
	}

	public int getTitleRightTextButtonTopMargin() {
		return 0;
	}

	public View createTitleRightImageButton(int image) {
		android.widget.ImageView iv = new android.widget.ImageView(mContext);
		iv.setImageResource(image);
		iv.setPadding(dip(10), 0, dip(10), 0);
		return iv;
	}

	public int getTitleRightImageButtonRightMargin() {
		return 0;
	}

	public int getTitleRightImageButtonTopMargin() {
		return 0;
	}

	/**
	 * Adds a text button at the right of the title bar; clicks go to the listener.
	 */
	public View addTextButtonInTitleRight(int textId, View.OnClickListener l) {
		View v = createTitleRightTextButton(textId);
		addTitleRightView(v, getTitleRightTextButtonRightMargin(), getTitleRightTextButtonTopMargin(), l);
		return v;
	}

	public View addImageButtonInTitleRight(int imageId, View.OnClickListener l) {
		View v = createTitleRightImageButton(imageId);
		addTitleRightView(v, getTitleRightImageButtonRightMargin(), getTitleRightImageButtonTopMargin(), l);
		return v;
	}

	private void addTitleRightView(View v, int rightMargin, int topMargin, View.OnClickListener l) {
		if (mViewTitleBar == null) {
			return;
		}
		if (mViewTitleRight != null) {
			mViewTitleBar.removeView(mViewTitleRight);
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				topMargin == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(topMargin == 0 ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_TOP);
		lp.rightMargin = rightMargin;
		lp.topMargin = topMargin;
		mViewTitleBar.addView(v, lp);
		v.setOnClickListener(l);
		mViewTitleRight = v;
	}

	// ---- yes/no dialog ----

	/**
	 * Builds a dialog with a message and up to two buttons; a null text leaves its button out.
	 * The listener gets BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public Dialog createYesNoDialog(Context context, String yesText, String noText, String msg,
			int iconId, String title, DialogInterface.OnClickListener l) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setMessage(msg);
		if (title != null) {
			b.setTitle(title);
		}
		if (iconId != 0) {
			b.setIcon(iconId);
		}
		if (yesText != null) {
			b.setPositiveButton(yesText, l);
		}
		if (noText != null) {
			b.setNegativeButton(noText, l);
		}
		return b.create();
	}

	public Dialog showYesNoDialog(String yesText, String noText, String msg, int iconId,
			String title, DialogInterface.OnClickListener l) {
		Dialog d = createYesNoDialog(getDialogContext(), yesText, noText, msg, iconId, title, l);
		if (!mActivity.isFinishing()) {
			d.show();
		}
		return d;
	}

	// ---- progress dialog ----

	/**
	 * Shows the progress dialog, or changes its text when it shows already.
	 */
	public void showXProgressDialog(String text) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getDialogContext());
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(mIsProgressFocusable);
		}
		mProgressDialog.setMessage(text == null ? "" : text);
		if (!mProgressDialog.isShowing() && !mActivity.isFinishing()) {
			mProgressDialog.show();
		}
	}

	public void setXProgressText(String text) {
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(text);
		}
	}

	/**
	 * Whether the progress dialog may be cancelled with the back key.
	 */
	public void setIsXProgressFocusable(boolean bFocusable) {
		mIsProgressFocusable = bFocusable;
		if (mProgressDialog != null) {
			mProgressDialog.setCancelable(bFocusable);
		}
	}

	public void dismissXProgressDialog() {
		dismissAllXProgressDialog();
	}

	public void dismissAllXProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ---- content status ----

	public void setContentStatusViewProvider(ContentStatusViewProvider provider) {
		mContentStatusViewProvider = provider;
	}

	public ContentStatusViewProvider getContentStatusViewProvider() {
		if (mContentStatusViewProvider == null && mViewContent != null) {
			mContentStatusViewProvider = new DefaultStatusView(mViewContent);
		}
		return mContentStatusViewProvider;
	}

	public void setFailText(CharSequence text) {
		ContentStatusViewProvider p = getContentStatusViewProvider();
		if (p != null) {
			p.setFailText(text);
		}
	}

	public void showFailView() {
		ContentStatusViewProvider p = getContentStatusViewProvider();
		if (p != null) {
			p.showFailView();
		}
	}

	public void hideFailView() {
		ContentStatusViewProvider p = getContentStatusViewProvider();
		if (p != null) {
			p.hideFailView();
		}
	}

	public void setNoResultText(CharSequence text) {
		ContentStatusViewProvider p = getContentStatusViewProvider();
		if (p != null) {
			p.setNoResultText(text);
		}
	}

	public void showNoResultView() {
		ContentStatusViewProvider p = getContentStatusViewProvider();
		if (p != null) {
			p.showNoResultView();
		}
	}

	public void hideNoResultView() {
		ContentStatusViewProvider p = getContentStatusViewProvider();
		if (p != null) {
			p.hideNoResultView();
		}
	}

	/**
	 * Tells the user that the network is not reachable.
	 */
	public void showNetworkErrorTip() {
		ToastManager.getInstance(mContext).show(com.garbenor.library.R.string.toast_disconnect);
	}

	protected int dip(float dp) {
		return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A centred text laid over the content area, used for the fail and no-result states.
	 */
	private static class DefaultStatusView implements ContentStatusViewProvider {

		private final FrameLayout	mParent;
		private TextView			mTextView;
		private CharSequence		mFailText;
		private CharSequence		mNoResultText;

		DefaultStatusView(FrameLayout parent) {
			mParent = parent;
		}

		private TextView getTextView() {
			if (mTextView == null) {
				mTextView = new TextView(mParent.getContext());
				mTextView.setGravity(Gravity.CENTER);
				mTextView.setTextColor(Color.GRAY);
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mTextView.setVisibility(View.GONE);
				mParent.addView(mTextView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return mTextView;
		}

		@Override
		public void setFailText(CharSequence text) {
			mFailText = text;
		}

		@Override
		public void showFailView() {
			TextView tv = getTextView();
			tv.setText(mFailText);
			tv.setVisibility(View.VISIBLE);
			tv.bringToFront();
		}

		@Override
		public void hideFailView() {
			if (mTextView != null) {
				mTextView.setVisibility(View.GONE);
			}
		}

		@Override
		public void setNoResultText(CharSequence text) {
			mNoResultText = text;
		}

		@Override
		public void showNoResultView() {
			TextView tv = getTextView();
			tv.setText(mNoResultText);
			tv.setVisibility(View.VISIBLE);
			tv.bringToFront();
		}

		@Override
		public void hideNoResultView() {
			hideFailView();
		}
	}
}
