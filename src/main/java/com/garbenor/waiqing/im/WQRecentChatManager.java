/*
 * Keeps the recent-chat list in step with a server. Local changes (new messages, edits, pins,
 * deletes) queue SyncInfo records that are persisted in XDB and sent in batches by SyncThread
 * through the HTTP_SycnChat event. SyncRunner posts them to /message/sync with the last chat time,
 * then replaces local chats and pinned ids with the server's list. The mSycnInfos monitor
 * coordinates the queueing methods with the thread.
 */
package com.garbenor.waiqing.im;

import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.garbenor.core.Event;
import com.garbenor.core.IDObject;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.im.IMContact;
import com.garbenor.im.IMGroup;
import com.garbenor.im.IMKernel;
import com.garbenor.im.recentchat.RecentChat;
import com.garbenor.im.recentchat.RecentChatEditCallback;
import com.garbenor.im.recentchat.RecentChatManager;
import com.garbenor.im.recentchat.RecentChatProvider;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing_dichan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WQRecentChatManager extends RecentChatManager{

	/**
	 * A pending change keyed by jid: type 0 is an update and type 1 a delete. Time is in seconds
	 * once addSycnInfo has converted it.
	 */
	private static class SyncInfo extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		int type;
		long time;
		
		public SyncInfo(String id,int type,long time){
			super(id);
			this.type = type;
			this.time = time;
		}
	}
	
	private SyncThread mSycnThread;
	private List<SyncInfo> mSycnInfos = new LinkedList<SyncInfo>();
	
	private SyncRunner mSyncRunner;
	
	
	/**
	 * One server list entry: the id comes from "uid" and the other fields are filled by
	 * JsonParseUtils; time, remark_time and top_time arrive in seconds.
	 */
	private static class SyncChat extends IDObject{

		private static final long serialVersionUID = 1L;

		String name;
		String note;
		String remark;
		long time;
		long remark_time;
		long top_time;
		
		public SyncChat(JSONObject jo) throws JSONException{
			super(jo.getString("uid"));
			JsonParseUtils.parse(jo, this);
		}
	}
	
	private class SyncThread extends Thread{
		private boolean mDone;
		
		public SyncThread(){
			setPriority(4);
			setDaemon(true);
		}
		
		@Override
		public void run() {
			try{
				// Send pending changes, otherwise wait until new ones are queued
				while(!mDone && !isInterrupted()){
					if(mSycnInfos.size() > 0){
						handleSyncInfos();
					}else{
						synchronized (mSycnInfos) {
							// addSycnInfo's notify wakes this wait. The 5 second sleep then lets
							// further changes collect so they go out in one request.
							mSycnInfos.wait();
						}
						Thread.sleep(5000);
					}
				}
			}catch(Exception e){
				// onRelease's interrupt arrives here as an InterruptedException from wait or
				// sleep, ending the thread.
				e.printStackTrace();
			}
		}
	}
	
	private class SyncRunner extends XHttpRunner{
		@Override
		public void onEventRun(Event event) throws Exception {
			// Holds the same monitor as handleSyncInfos. Param 0 is the chat time and param 1 the
			// batch JSON; nulls fall back to the stored chat time and an empty object.
			synchronized(mSyncRunner){
				Object chatTimeParam = event.getParamAtIndex(0);
				String chat_time;
				if(chatTimeParam == null){
					chat_time = String.valueOf(WQApplication.getChatTime());
				}else{
					chat_time = chatTimeParam.toString();
				}
				JSONObject joParams = (JSONObject)event.getParamAtIndex(1);
				
				RequestParams params = new RequestParams();
				params.add("chat_time",chat_time);
				if(joParams == null){
					params.add("data", new JSONObject().toString());
				}else{
					params.add("data", joParams.toString());
				}
				JSONObject jo = doPost(event, "/message/sync",params);
				
				String user = XHttpRunner.getUrlParams(params, "user");
				// The response is applied only when the request's user is the local user, and the
				// returned chat_time is stored for the next request.
				if(IMKernel.isLocalUser(user)){
					long time = jo.getLong("chat_time");
					WQApplication.setChatTime(time);
					List<SyncChat> scs = JsonParseUtils.parseArrays(jo,"list", SyncChat.class);
					if(scs.size() > 0 ){
						List<RecentChat> rcs = new ArrayList<RecentChat>();
						List<TopId> tops = new ArrayList<TopId>();
						for(SyncChat sc : scs){
						   String jid = sc.getId();
				           // Ids drop the jid suffix. A broadcast jid gets type 2 and an org jid
				           // type 3; a constant id keeps its own type and anything else gets 1,
				           // matching getJid.
				           RecentChat rc = new RecentChat(IMKernel.removeSuffix(jid));
				           rc.setName(sc.name);
				           rc.setContent(sc.note);
				           rc.setTime(sc.time * 1000);
					       if(jid.contains("broadcast")){
					    	   rc.setActivityType(2);
					    	   if(TextUtils.isEmpty(rc.getName())){
					    		   IMGroup group = IMKernel.getInstance().getGroup(rc.getId());
					    		   if(group != null){
					    			   rc.setName(group.getName());
					    		   }
					    	   }
					       }else if(jid.contains("org")){
					    	   rc.setActivityType(3);
					    	   if(TextUtils.isEmpty(rc.getName())){
					    		   IMContact group = IMKernel.getInstance().getContact(rc.getId());
					    		   if(group != null){
					    			   rc.setName(group.getName());
					    		   }
					    	   }
					       }else{
					    	   int activityType = getConstantIdActivityType(rc.getId());
			        		   if(activityType == 0){
			        			   rc.setActivityType(1);
			        		   }else{
			        			   rc.setActivityType(activityType);
			        			   if(TextUtils.isEmpty(rc.getName()) && "bulletin".equals(rc.getId())){
			        				   rc.setName(XApplication.getApplication().getString(R.string.notice_bulletin));
			        			   }
			        		   }
					       }
			        	   
				           if(!TextUtils.isEmpty(sc.remark)){
							   RemarkInfo ri = new RemarkInfo();
							   ri.mInfo = sc.remark;
							   ri.mRemarkTime = sc.remark_time;
							   rc.setExtraObj(ri);
				           }
				           rcs.add(rc);
				           
						   // Only chats with a nonzero top_time become TopIds, converted to
						   // milliseconds.
						   if(sc.top_time != 0){
						       tops.add(new TopId(rc.getId(), sc.top_time * 1000));
				           }
						}
						if(tops != null){
							// Sorts pins newest first, e.g. times 5000 and 3000 end up as 5000,
							// 3000.
							Collections.sort(tops, new Comparator<TopId>() {
								@Override
								public int compare(TopId lhs, TopId rhs) {
									return lhs.getTime() < rhs.getTime() ? 1 : -1;
								}
							});
						}
						if(!IMKernel.isLocalUser(user)){
							return;
						}
				           
				        // All existing top ids are removed before the server's are written, then
				        // replaceAll receives the whole server chat list.
				        doReplace(tops, rcs);
				        event.addReturnParam(rcs);
					}
					// Success is set once the chat time is saved, even when the list was empty and
					// nothing was replaced.
					event.setSuccess(true);
				}
			}
		}
	}
	
	private synchronized void doReplace(List<TopId> tops, List<RecentChat> rcs) {
		removeAllTopId(false);
		for (TopId rc : tops) {
			XDB.getInstance().updateOrInsert(rc, true);
		}
		replaceAll(rcs);
	}
	
	/**
	 * Empty string when the chat carries no RemarkInfo.
	 */
	public static String getRemarkInfo(RecentChat rc){
		RemarkInfo ri = (RemarkInfo)rc.getExtraObj();
		return ri == null ? "" : ri.mInfo;
	}
	
	public WQRecentChatManager(){
		// mSyncRunner is assigned here so that handleSyncInfos and the runner can lock on it.
		mEventManager.registerEventRunner(WQEventCode.HTTP_SycnChat, mSyncRunner = new SyncRunner());
	}
	
	@Override
	protected void onInitial(IMKernel kernel) {
		super.onInitial(kernel);
		mEventManager.addEventListener(WQEventCode.HTTP_SycnChat, this);
		
		// Persisted changes are reloaded from XDB on another thread, and the sync thread starts
		// only after they are in the queue.
		SyncThread t = mSycnThread = new SyncThread();
		new Thread(){
			public void run() {
				synchronized (mSycnInfos) {
					mSycnInfos.clear();
					List<SyncInfo> sis = XDB.getInstance().readAll(SyncInfo.class,true);
					if(sis != null){
						mSycnInfos.addAll(sis);
					}
					t.start();
				}
			};
		}.start();
	}
	
	@Override
	protected void onRelease() {
		super.onRelease();
		mEventManager.removeEventListener(WQEventCode.HTTP_SycnChat, this);
		synchronized (mSycnInfos) {
			mSycnInfos.clear();
		}
		// mDone together with interrupt stops the loop whether the thread is waiting, sleeping or
		// between passes.
		mSycnThread.mDone = true;
		mSycnThread.interrupt();
	}
	
	
	
	
	@Override
	protected void onHandleRecentChat(RecentChat rc, Object obj,
			RecentChatProvider provider) {
		super.onHandleRecentChat(rc, obj, provider);
		// Each chat change queues an update with the chat's jid and its current time.
		addSycnInfo(new SyncInfo(getJid(rc), 0, rc.getTime()));
	}

	@Override
	public void editRecentChat(String strId,
			RecentChatEditCallback editCallback) {
		super.editRecentChat(strId, editCallback);
		RecentChat rc = getRecentChat(strId);
		addSycnInfo(new SyncInfo(getJid(rc), 0, rc.getTime()));
	}
	
	protected String getJid(RecentChat rc){
		return rc.getActivityType() == 1 ? rc.getId()+"@chat.example": 
			rc.getActivityType() == 2 ? rc.getId()+"@broadcast.chat.example":
				rc.getActivityType() == 3 ? rc.getId()+"@org.chat.example" : rc.getId();
	}

	@Override
	public void addTopId(String strId) {
		super.addTopId(strId);
		RecentChat rc = getRecentChat(strId);
		if(rc != null){
			addSycnInfo(new SyncInfo(getJid(rc), 0, rc.getTime()));
		}
	}

	@Override
	public void removeTopId(String strId) {
		super.removeTopId(strId);
		RecentChat rc = getRecentChat(strId);
		if(rc != null){
			addSycnInfo(new SyncInfo(getJid(rc), 0, rc.getTime()));
		}
	}

	@Override
	public void deleteRecentChat(String strId) {
		// The chat is fetched before super deletes it because its activity type is needed for the
		// jid. The delete is stamped with the current fixed system time.
		RecentChat rc = getRecentChat(strId);
		super.deleteRecentChat(strId);
		if(rc != null){
			addSycnInfo(new SyncInfo(getJid(rc), 1, XApplication.getFixSystemTime()));
		}
	}



	protected void addSycnInfo(SyncInfo info){
		// Converts milliseconds to seconds, e.g. 1500000 becomes 1500. Because this changes the
		// object itself, each SyncInfo must pass through here only once.
		info.time = info.time / 1000;
		synchronized (mSycnInfos) {
			// An equal queued entry is removed first so the latest change moves to the end. The
			// record is also saved to XDB so that onInitial can reload it, and notify wakes
			// SyncThread.
			if(mSycnInfos.contains(info)){
				mSycnInfos.remove(info);
			}
			mSycnInfos.add(info);
			XDB.getInstance().updateOrInsert(info,true);
			mSycnInfos.notify();
		}
	}
	
	@Override
	public void onEventRunEnd(Event evt) {
		super.onEventRunEnd(evt);
		int code = evt.getEventCode();
		if(code == WQEventCode.HTTP_SycnChat){
			synchronized (mSycnThread) {
				mSycnThread.notify();
			}
		}
	}
	
	private void handleSyncInfos()throws Exception{
		// Shares the runner's monitor, so a batch is not built while a response is being applied.
		synchronized(mSyncRunner){
			mEventManager.runEvent(WQEventCode.HTTP_SycnChat,
					WQApplication.getChatTime(),buildSyncJson());
		}
	}
	
	/**
	 * Drains the whole queue into {"update":[...],"remove":[...]}, deleting each persisted record.
	 * Updates read the chat's current name, content, pin and remark and are skipped if the chat no
	 * longer exists; top_time goes out in seconds.
	 */
	private synchronized JSONObject buildSyncJson() throws Exception{
		JSONObject jo = new JSONObject();
		JSONArray jaUpdate = new JSONArray();
		JSONArray jaDelete = new JSONArray();
		synchronized (mSycnInfos) {
		for(SyncInfo si : mSycnInfos){
			XDB.getInstance().delete(si.getId(),SyncInfo.class, true);
			if(si.type == 1){
			   JSONObject j = new JSONObject();
			   j.put("uid", si.getId());
			   j.put("time", si.time);
			   jaDelete.put(j);
			}else{
			   JSONObject j = new JSONObject();
			   String id = IMKernel.removeSuffix(si.getId());
			   RecentChat rc = getRecentChat(id);
			   if(rc != null){
				   j.put("uid", si.getId());
				   j.put("name", rc.getName());
				   j.put("note", rc.getContent());
				   j.put("time", si.time);
				   long topTime = getTopIdTime(id);
				   if(topTime != 0){
					   j.put("top_time", topTime/1000);
				   }
				   RemarkInfo ri = (RemarkInfo)rc.getExtraObj();
				   if(ri != null){
					   j.put("remark", ri.mInfo);
					   j.put("remark_time", ri.mRemarkTime);
				   }
				   jaUpdate.put(j);
			   }
			}
		}
		jo.put("update", jaUpdate);
		jo.put("remove", jaDelete);
		mSycnInfos.clear();
		}
		return jo;
	}
}
