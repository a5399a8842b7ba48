/*
 * Renders approval-change, task and notification messages in the chat list as a card. acceptHandle
 * picks messages by type and sender, onSetViewHolder inflates and binds the card layout when a
 * holder is set up, and onUpdateView recolours and refills it for each message. The backgrounds
 * come from three overridable getters, which the right-side subclass swaps for the user's own
 * messages.
 */
package com.garbenor.waiqing.im.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garbenor.im.XMessage;
import com.garbenor.im.ui.messageviewprovider.CommonViewProvider;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.im.WQMessageTypeHelper;
import com.garbenor.waiqing.im.WQMessageUtils;
import com.garbenor.waiqing_dichan.R;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class ApplyModifyCommonViewLeftProvider extends CommonViewProvider<ApplyModifyCommonViewLeftProvider.ApproveViewHolder>{

    @Override
    public boolean acceptHandle(XMessage message) {
        // Only messages from other users land here; the right-side subclass takes the user's own
        // messages of the same types.
        return !message.isFromSelf() && isModifyType(message);
    }
    
    /**
     * True for any notify type or for one of the listed modify, finish and summary types; this
     * class and its subclass share this test.
     */
    protected boolean isModifyType(XMessage message){
        return WQMessageUtils.isNotifyType(message.getType())
                || message.getType() == WQMessageUtils.TYPE_AskLeaveModify
                || message.getType() == WQMessageUtils.TYPE_TravelModify
                || message.getType() == WQMessageUtils.TYPE_ReimbursementModify
                || message.getType() == WQMessageUtils.TYPE_ApplyFeesModify
                || message.getType() == WQMessageUtils.TYPE_TaskFinish
                || message.getType() == WQMessageUtils.TYPE_TaskModify
                || message.getType() == WQMessageUtils.TYPE_TaskSummaryModify;
    }
    
    @Override
    protected ApproveViewHolder onCreateViewHolder() {
        return new ApproveViewHolder();
    }
    
    @Override
    protected void onSetViewHolder(View convertView,
            ApproveViewHolder viewHolder, XMessage xm) {
        super.onSetViewHolder(convertView, viewHolder, xm);
        // The card layout is inflated fresh and its views are bound into the holder's annotated
        // fields before it is added, full width and centred, to the holder's content view.
        View v = SystemUtils.inflate(convertView.getContext(), R.layout.message_askleave_approve);
        FinalActivity.initInjectedView(viewHolder, v);
        setContentViewMatchParent(viewHolder);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		viewHolder.mContentView.addView(v , lp);
        viewHolder.mImageViewAvatar.setVisibility(View.GONE);
        
        // The card's remark row is hidden for every message this provider shows.
        v.findViewById(R.id.viewRemark).setVisibility(View.GONE);
    }
    
    /**
     * Left empty so no background is set at this stage; onUpdateView picks one per message from
     * the three getters.
     */
    @Override
    protected void onSetContentViewBackground(ApproveViewHolder viewHolder,
            XMessage m) {
    }
    
    @Override
    protected void onUpdateView(ApproveViewHolder holder, XMessage m) {
        // There are three styles by type: a finished task gets green text with the agree icon,
        // notify types orange with the remind icon, and the remaining modify types blue with the
        // edit icon.
        if(m.getType() == WQMessageUtils.TYPE_TaskFinish){
        	SystemUtils.setTextColorResId(holder.mTextViewType, R.color.green);
            holder.mContentView.setBackgroundResource(getTaskFinishBackgroundResId());
            holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_agree_icon, 0, 0, 0);
            holder.mTextViewContent.setText(R.string.message_look_summary);
        }else if(WQMessageUtils.isNotifyType(m.getType())){
        	SystemUtils.setTextColorResId(holder.mTextViewType, R.color.orange);
            holder.mContentView.setBackgroundResource(getTaskNotifyBackgroundResId());
            holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_remind_icon, 0, 0, 0);
            // TaskNotify shows the task-detail text, the user's own notify message shows a "look"
            // string naming the type's short description, and any other notify message shows the
            // fill-in prompt; the own-message case is reached only through the right-side
            // subclass.
            if(m.getType() == WQMessageUtils.TYPE_TaskNotify){
                holder.mTextViewContent.setText(R.string.message_look_task_detail);
            }else if(m.isFromSelf()){
                holder.mTextViewContent.setText(holder.mTextViewContent.getResources().getString(R.string.message_look, WQMessageTypeHelper.getTypeShortDesc(m.getType())));
            }else{
                holder.mTextViewContent.setText(R.string.message_fill);
            }
        }else{
        	SystemUtils.setTextColorResId(holder.mTextViewType, R.color.blue);
            holder.mContentView.setBackgroundResource(getModifyBackgroundResId());
            holder.mTextViewType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.chat_form_edit_icon, 0, 0, 0);
            if(m.getType() == WQMessageUtils.TYPE_TaskSummaryModify){
                holder.mTextViewContent.setText(R.string.message_look_summary);
            }else{
                // Modify messages show their own content; only the summary-modify type uses a
                // fixed string.
                holder.mTextViewContent.setText(m.getContent());
            }
        }
        // The heading is set after every branch, so all three styles take their type line from the
        // same brief-info text.
        holder.mTextViewType.setText(WQMessageTypeHelper.getMessageBriefInfo(m));
    }

    /**
     * These return the left-side backgrounds; the subclass returns the matching right-side
     * drawables.
     */
    protected int getTaskFinishBackgroundResId(){
        return R.drawable.chat_form_agree_l;
    }
    
    protected int getTaskNotifyBackgroundResId(){
        return R.drawable.chat_form_disagree_l;
    }
    
    protected int getModifyBackgroundResId(){
        return R.drawable.chat_form_edit_l;
    }
    /**
     * FinalActivity.initInjectedView fills these fields from the card layout's tvType and
     * tvContent ids.
     */
    protected static class ApproveViewHolder extends CommonViewHolder {
        @ViewInject(id=R.id.tvType)
        TextView mTextViewType;
        @ViewInject(id=R.id.tvContent)
        TextView mTextViewContent;
    }
}
