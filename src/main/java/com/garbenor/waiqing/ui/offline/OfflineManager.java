/*
 * Runs the app's offline mode. It downloads server data sets into the local database through
 * per-class handlers, answers chosen HTTP events from local data when the event carries an active
 * offline parameter, and queues locally saved form records for later upload. The constructor of
 * the shared instance registers the download and upload event runners and fills handler maps keyed
 * by class name, event code and function id; lookups fall back to default handlers when nothing is
 * registered. Download progress is kept per URL as a JSON string in user shared preferences, and
 * its update_time and data_ver fields go back to the server on the next download. Upload events
 * end in onEventRunEnd, which deletes successful records, collects failed ids per function id, and
 * shows a summary dialog once no upload event is left running.
 */
package com.garbenor.waiqing.ui.offline;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.SparseArray;

import com.loopj.android.http.RequestParams;
import com.garbenor.common.UserSharedPreferenceDefine;
import com.garbenor.core.ActivityLaunchManager;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.EventCode;
import com.garbenor.core.EventDelegateCanceller;
import com.garbenor.core.EventManager;
import com.garbenor.core.EventProgressDelegate;
import com.garbenor.core.IDObject;
import com.garbenor.core.StringIdException;
import com.garbenor.core.XApplication;
import com.garbenor.core.db.XDB;
import com.garbenor.core.http.HttpInterceptHandler;
import com.garbenor.core.http.HttpResultHandler;
import com.garbenor.core.http.XHttpException;
import com.garbenor.core.http.XHttpRunner;
import com.garbenor.core.module.ActivityCreateListener;
import com.garbenor.core.module.UserReleaseListener;
import com.garbenor.im.IMKernel;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.JsonParseUtils;
import com.garbenor.utils.SystemUtils;
import com.garbenor.waiqing.DBVersion;
import com.garbenor.waiqing.FavoritesComparator;
import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.WQEventCode;
import com.garbenor.waiqing.activity.FillActivity;
import com.garbenor.waiqing.activity.FindActivity;
import com.garbenor.waiqing.activity.PerspectiveActivity;
import com.garbenor.waiqing.ui.clientmanage.Company;
import com.garbenor.waiqing.ui.report.Goods;
import com.garbenor.waiqing.ui.report.GoodsPurchaseRecordsActivity;
import com.garbenor.waiqing.ui.storeplan.staff.StorePlanStaffDayActivity;
import com.garbenor.waiqing.utils.WUtils;
import com.garbenor.waiqing_dichan.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks into user release, event completion, HTTP interception, HTTP results and activity
 * creation, so one shared instance ties offline handling into each of those framework callbacks.
 */
public class OfflineManager implements UserReleaseListener,EventManager.OnEventListener,HttpInterceptHandler,HttpResultHandler,ActivityCreateListener{
	
	/**
	 * Created eagerly when the class loads, so the constructor's registrations have run before any
	 * caller can reach getInstance.
	 */
	private static OfflineManager sInstance = new OfflineManager();
	
	public static OfflineManager getInstance(){
		return sInstance;
	}
	
	/**
	 * Keyed by the class's getName(); a later registration for the same class replaces the earlier
	 * one.
	 */
	private HashMap<String, DownloadFileHanlder>		mMapClassNameToDownloadFileHandler = new 
				HashMap<String, OfflineManager.DownloadFileHanlder>();
	/**
	 * Maps a function id to the provider that saves, reads, deletes and uploads that function's
	 * offline records; ids without an entry use mDefaultProvider.
	 */
	private HashMap<String,OfflineUploadDataProvider>	mMapFunIdToUploadDataProvider = new HashMap<String,OfflineUploadDataProvider>();
	/**
	 * Maps a function id to its server upload path. It is filled lazily by initUploadUrl, and its
	 * key set is also the list that getOfflineFunIds reports.
	 */
	private HashMap<String, String>						mMapFunIdToUploadUrl = new HashMap<String, String>();
	/**
	 * Maps an event code to the provider that answers that HTTP event from local data while
	 * offline.
	 */
	private SparseArray<OfflineHttpProvider>			mMapEventCodeToHttpProvider = new SparseArray<OfflineHttpProvider>();
	
	private OfflineUploadDataProvider					mDefaultProvider = new OfflineUploadDataProvider();
	
	/**
	 * Fixed database id for the saved purchase client selection, so each save overwrites the
	 * previous one.
	 */
	private String mPurchaseChooseClientsId = "purchase_choose_client";
	
	/**
	 * Set when any upload fails and cleared when the last upload event of any function ends, so
	 * the success dialog appears only after a batch with no failure.
	 */
	private boolean	mHasUploadOfflineFail;
	
	/**
	 * Registering both runners here means the download and upload event codes have runners before
	 * any request is pushed. The goods handler gxdfh and the purchase handler gpdfh each serve
	 * twice: as a download file handler and as the offline HTTP provider for several event codes.
	 * As a result, the same object both stores the data and answers offline requests from it.
	 * Function ids 27 and 25 get separate store provider instances.
	 */
	private OfflineManager(){
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_DownloadOfflineData, 
				new DownloadOfflineDataRunner());
		AndroidEventManager.getInstance().registerEventRunner(WQEventCode.HTTP_UploadOfflineData, 
				new UploadOfflineDataRunner());
		
		// Company data uses the base handler, which reads the client_list array from the
		// downloaded file.
		registerDownloadFileHandler(Company.class, new DownloadFileHanlder());
		
		GoodsXmlDownloadFileHandler gxdfh = new GoodsXmlDownloadFileHandler();
		registerDownloadFileHandler(Goods.class, gxdfh);
		{//商品数据的离线请求
			registerOfflineHttpProvider(WQEventCode.HTTP_ReportGoodsList, gxdfh);
			registerOfflineHttpProvider(WQEventCode.HTTP_ReportSearchGoods, gxdfh);
			registerOfflineHttpProvider(WQEventCode.HTTP_GetBarCodeGoodsDetail, gxdfh);
			registerOfflineHttpProvider(WQEventCode.HTTP_ReportGoodsCliPrice, gxdfh);
			registerOfflineHttpProvider(WQEventCode.HTTP_Warehouse, gxdfh);
			registerOfflineHttpProvider(WQEventCode.HTTP_GoodsInfo, gxdfh);
		}
		
		GoodsPurchaseDownloadFileHandler gpdfh = new GoodsPurchaseDownloadFileHandler();
		registerDownloadFileHandler(GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class,gpdfh);
		
		registerDownloadFileHandler(StorePlanStaffDayActivity.Record.class, new OfflineStorePlanDownloadFileHandler());
		
		registerUploadDataProvider("27", new StoreOfflineUploadDataProvider());
		registerUploadDataProvider("25", new StoreOfflineUploadDataProvider());
		registerUploadDataProvider("12", new OrderOfflineUploadDataProvider());
		
		{//竞品采购数量
			registerOfflineHttpProvider(WQEventCode.HTTP_ClientClistock, gpdfh);
		}
		{//门店盘点 获取方案/门店列表 数据缓存
			StoreGetDetailOfflineHttpProvider tmp = new StoreGetDetailOfflineHttpProvider();
			registerOfflineHttpProvider(WQEventCode.HTTP_StoreDetail, tmp);
		}
		{//获取模块
			StoreGetModuleOfflineHttpProvider tmp = new StoreGetModuleOfflineHttpProvider();
			registerOfflineHttpProvider(WQEventCode.HTTP_StoreGetModules, tmp);
		}
		{//其他的网络缓存采用通用缓存
			// Event codes mapped to this provider also have their online responses saved by
			// onHandleHttpResult, which is what gives this provider data to answer with offline.
			HttpCacheDataOfflineHttpProvider tmp = new HttpCacheDataOfflineHttpProvider();
			registerOfflineHttpProvider(WQEventCode.HTTP_GetApprovalProcess, tmp);
			registerOfflineHttpProvider(WQEventCode.HTTP_GetLeader, tmp);
			registerOfflineHttpProvider(WQEventCode.HTTP_PhotoGetType, tmp);
		}
		{//补货数量数据缓存
			registerOfflineHttpProvider(WQEventCode.HTTP_GoodsStock, gpdfh);
		}
	}
	/**
	 * Acts only while the map is empty, so the first caller fills it and later calls do nothing.
	 * It is called before uploading and before listing function ids. Ids 27 and 25 share one path.
	 */
	private void initUploadUrl(){
		if(mMapFunIdToUploadUrl.size() == 0){
			registerUploadUrl("8", "/visit/add");
			registerUploadUrl("12", "/reportups/orderadd");
			registerUploadUrl("13", "/reportups/storageadd");
			registerUploadUrl("14", "/reportups/daysaleadd");
			registerUploadUrl("16", "/reportups/arrivaladd");
			registerUploadUrl("15", "/reportups/returnadd");
			registerUploadUrl("17", "/reportups/dateadd");
			registerUploadUrl("22", "/reportups/exhibitadd");
			registerUploadUrl("23", "/reportups/competeadd");
			registerUploadUrl("18", "/photo/add");
			registerUploadUrl("27", "/offline/uppatrol");
			registerUploadUrl("25", "/offline/uppatrol");
		}
	}
	/**
	 * Cancels any running download and upload events when the user is released.
	 */
	@Override
	public void onUserRelease(String user) {
		AndroidEventManager.getInstance().cancelRunningEvent(WQEventCode.HTTP_DownloadOfflineData);
		AndroidEventManager.getInstance().cancelRunningEvent(WQEventCode.HTTP_UploadOfflineData);
	}
	
	/**
	 * Plugins are attached only in offline mode. Every such activity gets the parameter intercept
	 * plugin, and PerspectiveActivity or FillActivity also gets its own plugin.
	 */
	@Override
	public void onActivityCreate(BaseActivity activity) {
		if(WUtils.isOfflineMode(activity)){
			activity.registerPlugin(new OfflineEventParamInterceptActivityPlugin());
			if(activity instanceof PerspectiveActivity){
				activity.registerPlugin(new OfflinePerspectiveActivityPlugin());
			}else if(activity instanceof FillActivity){
				activity.registerPlugin(new OfflineFillActivityPlugin());
			}
		}
	}
	
	/**
	 * When the event carries an active offline parameter and a provider is registered for its
	 * event code, returns the provider's JSON result, passing along the parameter's function id.
	 * Returns null in every other case.
	 */
	@Override
	public JSONObject onInterceptHandleHttp(Event event, String url,RequestParams rp) throws Exception {
		OfflineEventParam offline = checkOfflineRequest(event);
		if(offline != null){
			OfflineHttpProvider op = OfflineManager.getInstance().getOfflineHttpProvider(event.getEventCode());
			if(op != null){
				return op.onHandleEvent(offline.mFunId, event, url, rp);
			}
		}
		
		return null;
	}

	/**
	 * Only results of events mapped to HttpCacheDataOfflineHttpProvider are cached. The row id
	 * comes from buildHttpCacheDataId, so a later offline request with the same sub-URL and
	 * parameter values lands on the same row.
	 */
	@Override
	public void onHandleHttpResult(Event event, String url, RequestParams params, String result, JSONObject jo) {
		OfflineHttpProvider op = getOfflineHttpProvider(event.getEventCode());
		if(op != null && op instanceof HttpCacheDataOfflineHttpProvider){
			XDB.getInstance().updateOrInsert(new HttpCacheData(buildHttpCacheDataId(url, params), result), true);
		}
	}
	
	public boolean isOfflineRequest(Event event){
		return checkOfflineRequest(event) != null;
	}

	/**
	 * An OfflineEventParam whose mIsOffline is false counts the same as none, so callers only get
	 * a parameter that is in offline mode.
	 */
	protected OfflineEventParam checkOfflineRequest(Event event){
		OfflineEventParam offline = event.findParam(OfflineEventParam.class);
		if(offline != null && offline.mIsOffline == false){
			offline = null;
		}
		return offline;
	}
	
	/**
	 * Builds a cache key from the sub-URL plus the non-empty parameter values in name order, after
	 * dropping device, user, signature and other common parameters. Example: sub-URL s with cid=7,
	 * page=2 and timesign=123 loses timesign, sorts to cid then page, and gives s-7-2. Only values
	 * are appended, never names, and empty values add no separator.
	 */
	public static String buildHttpCacheDataId(String url,RequestParams params){
		List<BasicNameValuePair> listPairs = XHttpRunner.getParamsList(params);
		removeCommonParams(listPairs);
		// Sorting by name makes the key independent of the order in which the parameters were
		// added.
		Collections.sort(listPairs, new Comparator<BasicNameValuePair>() {
			@Override
			public int compare(BasicNameValuePair lhs, BasicNameValuePair rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		StringBuffer id = new StringBuffer(WUtils.getSubUrl(url));
		for(BasicNameValuePair pair : listPairs){
			String value = pair.getValue();
			if(TextUtils.isEmpty(value) == false){
				id.append("-").append(value);
			}
		}
		return id.toString();
	}
	/**
	 * Removes each pair whose name is in the fixed list, working in place through the iterator so
	 * the list can shrink during the loop.
	 */
	protected static void removeCommonParams(List<BasicNameValuePair> list){
		Iterator<BasicNameValuePair> itPair = list.iterator();
		List<String> disableNames = new ArrayList<String>();
		disableNames.add("device");
    	disableNames.add("ver");
    	disableNames.add("deviceuuid");
    	disableNames.add("timesign");
    	disableNames.add("user");
    	disableNames.add("width");
    	disableNames.add("height");
    	disableNames.add("dpi");
    	disableNames.add("sign");
    	disableNames.add("com_id");
    	
    	while(itPair.hasNext()){
    		BasicNameValuePair pair = itPair.next();
    		String name = pair.getName();
    		if(disableNames.contains(name)){
    			itPair.remove();
    		}
    	}
	}
	
	public void registerDownloadFileHandler(Class<?> clazz,DownloadFileHanlder dh){
		mMapClassNameToDownloadFileHandler.put(clazz.getName(), dh);
	}
	
	/**
	 * Returns a fresh base handler for an unregistered class instead of null, so callers can chain
	 * a call on the result.
	 */
	public DownloadFileHanlder getDownloadFileHandler(Class<?> clazz){
		DownloadFileHanlder handler = mMapClassNameToDownloadFileHandler.get(clazz.getName());
		if(handler == null){
			handler = new DownloadFileHanlder();
		}
		return handler;
	}
	
	public void registerUploadDataProvider(String funId,OfflineUploadDataProvider p){
		mMapFunIdToUploadDataProvider.put(funId, p);
	}
	
	/**
	 * Unregistered function ids fall back to the shared default provider and still save, read and
	 * upload through the base behaviour.
	 */
	public OfflineUploadDataProvider getUploadDataProvider(String funId){
		OfflineUploadDataProvider p = mMapFunIdToUploadDataProvider.get(funId);
		if(p == null){
			p = mDefaultProvider;
		}
		return p;
	}
	
	public void registerOfflineHttpProvider(int eventCode,OfflineHttpProvider p){
		mMapEventCodeToHttpProvider.put(eventCode, p);
	}
	
	/**
	 * May return null; callers check for that before using the provider.
	 */
	public OfflineHttpProvider getOfflineHttpProvider(int eventCode){
		return mMapEventCodeToHttpProvider.get(eventCode);
	}
	
	public void registerUploadUrl(String funId,String url){
		mMapFunIdToUploadUrl.put(funId, url);
	}
	
	String getUploadUrl(String funId){
		return mMapFunIdToUploadUrl.get(funId);
	}
	
	/**
	 * Fills the upload URL map first, then returns its keys as a new list sorted by
	 * FavoritesComparator, so changing the result leaves the map alone.
	 */
	public Collection<String> getOfflineFunIds(){
		initUploadUrl();
		List<String> listFunId = new ArrayList<String>(mMapFunIdToUploadUrl.keySet());
		Collections.sort(listFunId,new FavoritesComparator());
		return listFunId;
	}
	
	/**
	 * Queues one upload per stored record of the function, each without its own notification, then
	 * sends a single status-changed notification for the whole batch.
	 */
	public void requestUploadData(String funId){
		HashMap<String, OfflineUploadData> datas = readOfflineUploadDatas(funId);
		Iterator<OfflineUploadData> it = datas.values().iterator();
		while(it.hasNext()){
			OfflineUploadData data = it.next();
			requestUploadData(funId,data.getId(),false);
		}
		AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataStatusChanged);
	}
	
	public void requestUploadData(String funId,String id){
		requestUploadData(funId, id, true);
	}
	
	/**
	 * Skips a record whose upload event is already running with the same function id and record
	 * id, so repeated requests do not queue the same record twice.
	 */
	public void requestUploadData(String funId,String id,boolean notify){
		if(isDataUploading(funId, id) == false){
			AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_UploadOfflineData, this,funId,id);
			if(notify){
				AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataStatusChanged);
			}
		}
	}
	
	public boolean isDataUploading(String funId,String id){
		return AndroidEventManager.getInstance().isEventRunning(WQEventCode.HTTP_UploadOfflineData, funId,id);
	}
	
	public void requestDownload(String url,Class<?> clazz){
		requestDownload(url, clazz, false);
	}
	/**
	 * The full flag travels as an event parameter. That is why isDownloading checks both true and
	 * false: a running event only matches when all its parameter values match.
	 */
	public void requestDownload(String url,Class<?> clazz,boolean full){
		AndroidEventManager.getInstance().pushEventEx(WQEventCode.HTTP_DownloadOfflineData, this,url,clazz,full);
	}
	
	public boolean isDownloading(String url,Class<?> clazz){
		AndroidEventManager eManager = AndroidEventManager.getInstance();
		return eManager.isEventRunning(WQEventCode.HTTP_DownloadOfflineData, url,clazz,false) || 
				eManager.isEventRunning(WQEventCode.HTTP_DownloadOfflineData, url,clazz,true);
	}
	
	
	/**
	 * Saves the selection and queues an incremental download. It then resets update_time and
	 * data_ver to 0 in the stored increment info for that URL. If no info is stored, the JSON
	 * parse fails and the reset is skipped without an error.
	 */
	public void saveChoosePurchaseClient(FindActivity.FindResult fr){
		XDB.getInstance().updateOrInsert(new PurchaseChooseClients(mPurchaseChooseClientsId, fr), true);
		//将选择的门店保存进数据库 以供复用
		requestDownload("/offline/downclientorder", GoodsPurchaseRecordsActivity.GoodsPurchaseRecords.class);
		
		//重置更新的版本信息
		String url = "/offline/downclientorder";
		String json = getIncrementInfo(url);
		try {
			JSONObject jo = new JSONObject(json); 
			jo.put("update_time", "0");
			jo.put("data_ver", "0");
			setIncrementInfo(url, jo.toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the id of the saved FindResult. Returns an empty string when nothing is saved or
	 * getId throws.
	 */
	public String readChoosePurchaseClient(){
		PurchaseChooseClients pcc = XDB.getInstance().readById(mPurchaseChooseClientsId, 
				PurchaseChooseClients.class, true);
		if(pcc != null){
			try {
				return pcc.fr.getId();
			} catch (Exception e) {
			}
		}
		return "";
	}
	
	public FindActivity.FindResult readChoosePurchaseClientResult(){
		PurchaseChooseClients pcc = XDB.getInstance().readById(mPurchaseChooseClientsId, 
				PurchaseChooseClients.class, true);
		return pcc == null ? null : pcc.fr;
	}
	
	/**
	 * Counts the comma-separated ids in the saved selection. For example, a,b,c gives 3, and an
	 * empty selection gives 0.
	 */
	public int readChoosePurchaseClientCount(){
		int count = 0;
		String ids = readChoosePurchaseClient();
		if(TextUtils.isEmpty(ids) == false){
			try {
				count = ids.split(",").length;
			} catch (Exception e) {}
		}
		return count;
	}
	
	public boolean isOfflineDataDownloaded(String url){
		return getDownloadDataTime(url) != 0;
	}
	
	/**
	 * For /offline/downclientorder, the stored increment info is cleared once, guarded by the
	 * saved version code offline_goods_record_time. That code is then set to 1, so later calls
	 * skip the clear. The method returns the servertime field, or 0 when the info is empty, not
	 * JSON or lacks the field; isOfflineDataDownloaded treats 0 as never downloaded.
	 */
	public long getDownloadDataTime(String url){
		if("/offline/downclientorder".equals(url)){
			if(DBVersion.readVersionCode("offline_goods_record_time")<1){//版本低于1时清空一次增量信息
				setIncrementInfo(url, "");
				DBVersion.saveVersionCode("offline_goods_record_time",1);
			}
		}
		
		String json = getIncrementInfo(url);
		long time = 0;
		try {
			JSONObject jo = new JSONObject(json); 
			time = jo.getLong("servertime");
		} catch (Exception e) {
		}
		return time;
	}
	
	/**
	 * Reads update_time from the same stored info and gives 0 for any missing or unparsable value.
	 */
	public long getUpdateDataTime(String url){
		String json = getIncrementInfo(url);
		long time = 0;
		try {
			JSONObject jo = new JSONObject(json); 
			time = jo.getLong("update_time");
		} catch (Exception e) {
		}
		return time;
	}
	
	/**
	 * Each call makes a new random .jpg name inside the record's cache folder, so photos of one
	 * record do not overwrite each other by name.
	 */
	public String generatePhotoCachePath(String id){
		return new StringBuilder(String.valueOf(getOfflineUploadCacheFolder(id))).append(File.separator).
				append(UUID.randomUUID().toString()).append(".jpg").toString();
	}
	
	public String getOfflineUploadCacheFolder(String id){
		return new StringBuilder(String.valueOf(SystemUtils.getExternalPath(XApplication.getApplication()))).
				append(File.separator).
				append("offline").append(File.separator).
				append(id).toString();
	}
	
	/**
	 * An empty function id saves nothing. The provider's onSave gets the table name; when it
	 * returns a record, the updated notification carries that record and the id item from the map.
	 */
	public void saveUploadData(String funId,HashMap<String, String> items,Object tag){
		if(TextUtils.isEmpty(funId) == false){
			OfflineUploadData data = getUploadDataProvider(funId).onSave(getUploadTableName(funId), funId, items, tag);
			if(data != null)AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataUpdated,
					data,items.get("id"));
		}
	}
	
	public int readUploadDataCount(String funId){
		return XDB.getInstance().readCount(getUploadTableName(funId), true);
	}
	
	public OfflineUploadData readOfflineUploadData(String funId,String id){
		return (OfflineUploadData)XDB.getInstance().readById(getUploadTableName(funId), id, true);
	}
	
	public void deleteUploadData(String funId,String id,Object tag){
		getUploadDataProvider(funId).onDelete(getUploadTableName(funId), funId, id,tag);
	}
	
	public <T>List<T> readUploadDatas(String funId,Class<T> clazz,HashMap<String,String> parsers,HashMap<String, OfflineUploadData> datas){
		return getUploadDataProvider(funId).onReadAll(funId, clazz, parsers,datas);
	}
	
	public <T>T readUploadData(String funId,Class<T> clazz,String id,Object tag){
		return getUploadDataProvider(funId).onRead(funId, clazz, id,tag);
	}
	
	public HashMap<String, OfflineUploadData> readOfflineUploadDatas(String funId){
		return XDB.getInstance().readAllToMap(getUploadTableName(funId), true);
	}
	
	public <T>T uploadDataToItem(String funId,OfflineUploadData data,Class<T> clazz){
		return getUploadDataProvider(funId).uploadDataToItem(data, clazz);
	}
	
	/**
	 * Each function id has its own table; for example, funId 12 maps to table offline12.
	 */
	protected static String getUploadTableName(String funId){
		return "offline" + funId;
	}
	
	/**
	 * A null parameter object is replaced with an empty one, so handlers never receive null.
	 */
	public <T>List<T> readDatas(Class<T> clazz,RequestParams rp){
		RequestParams parser = rp == null ? new RequestParams() : rp;
		return getDownloadFileHandler(clazz).readDatas(clazz, parser);
	}
	
	<T>T readData(Class<T> clazz,String id){
		return getDownloadFileHandler(clazz).readData(clazz, id);
	}
	
	
	/**
	 * Uploaded markers are stored by record id alone, in one table shared by every function.
	 */
	public boolean isRecordUploaded(String id){
		return XDB.getInstance().readById(id, UploadedRecord.class, true) != null;
	}
	
	public void recordUploaded(String id){
		XDB.getInstance().updateOrInsert(new UploadedRecord(id), true);
	}
	
	public void clearRecordUploaded(){
		XDB.getInstance().deleteAll(UploadedRecord.class, true);
	}
	
	/**
	 * Increment info is stored under the download URL itself as key. An empty string means no
	 * info, and every reader turns that into zero values.
	 */
	private void setIncrementInfo(String id,String info){
		UserSharedPreferenceDefine.setStringValue(id,info);
	}
	
	private String getIncrementInfo(String id){
		return UserSharedPreferenceDefine.getStringValue(id, "");
	}
	
	/**
	 * Holds failed record ids per function id while that function's uploads are in progress. An
	 * entry is removed when the function's last upload event ends.
	 */
	private HashMap<String,List<String>> mUploadOfflineFailFunIds = new HashMap<String, List<String>>();
	
	/**
	 * Handles only upload events. The function id and record id are the event's first two
	 * parameters, in the order requestUploadData pushes them.
	 */
	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		if(code == WQEventCode.HTTP_UploadOfflineData){
			String funId = (String)event.getParamAtIndex(0);
			String id = (String)event.getParamAtIndex(1);
			
			List<String> failIds;
			if(event.isSuccess()){
				// A successful upload deletes the local record through the provider, with a null
				// tag.
				deleteUploadData(funId, id, null);
			}else{
				failIds = mUploadOfflineFailFunIds.get(funId);
				if(failIds == null){
					failIds = new ArrayList<String>();
					mUploadOfflineFailFunIds.put(funId, failIds);
				}
				boolean bHandled = false;
				// For function id 12, a server error whose msg is a non-empty JSON object adds the
				// keys of that object as failed ids instead of the record id, so one upload can
				// report several failed ids.
				if("12".equals(funId)){
					Exception e = event.getFailException();
					if(e != null && e instanceof UploadHttpException){
						UploadHttpException ue = (UploadHttpException)e;
						JSONObject jo = WUtils.safeToJsonObject(ue.msg);
						if(jo.length() > 0){
							Iterator<String> it = jo.keys();
							while(it.hasNext()){
								String key = it.next();
								if(failIds.contains(key) == false){
									failIds.add(key);
								}
							}
							bHandled = true;
						}
					}
				}
				// Otherwise the record's own id is stored, and only once even if the same record
				// fails again.
				if(bHandled == false){
					if(failIds.contains(id) == false){
						failIds.add(id);
					}
				}
				mHasUploadOfflineFail = true;
			}
			// The failure notification carries the OfflineUploadData that the runner added as a
			// return parameter.
			if(event.isSuccess() == false){
				AndroidEventManager.getInstance().runEvent(WQEventCode.Notify_OfflineUploadDataStatusChanged,
						event.findReturnParam(OfflineUploadData.class));
			}
			// Once no upload event for this function id is still running, its collected failures
			// are removed. If there are any, a dialog shows the count, and its OK button opens
			// that function's screen; three failed ids give failCount 3 in the message.
			if(AndroidEventManager.getInstance().hasEventRunning(WQEventCode.HTTP_UploadOfflineData, funId) == false){
				failIds = mUploadOfflineFailFunIds.remove(funId);
				int failCount = failIds == null ? 0 : failIds.size();
				if(failCount > 0){
					Activity a = ActivityLaunchManager.getInstance().getCurrentActivity();
					if(a != null && (a instanceof BaseActivity)){
						BaseActivity ba = (BaseActivity)a;
						ba.showYesNoDialog(R.string.ok, 0, 
								XApplication.getApplication().getString(R.string.offline_upload_fail,failCount), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										WUtils.launchFunctionActivity(a,
												WQApplication.getFunctionInfoNoFilter(funId), true);
									}
								});
					}
				}
			}
			// Once no upload event of any function is running, a batch that had a failure only
			// resets the flag, and a batch with no failure shows the success dialog.
			if(AndroidEventManager.getInstance().hasEventRunning(WQEventCode.HTTP_UploadOfflineData) == false){
				if(mHasUploadOfflineFail){
					mHasUploadOfflineFail = false;
				}else{
					Activity a = ActivityLaunchManager.getInstance().getCurrentActivity();
					if(a != null && (a instanceof BaseActivity)){
						BaseActivity ba = (BaseActivity)a;
						ba.showYesNoDialog(R.string.ok, 0, R.string.offline_upload_success, null);
					}
				}
			}
		}
	}
	
	/**
	 * Wraps the chosen FindResult so it can be stored in the database under the fixed selection
	 * id.
	 */
	private static class PurchaseChooseClients extends IDObject{
		
		private static final long serialVersionUID = 1L;
		
		FindActivity.FindResult	fr;

		public PurchaseChooseClients(String id, FindActivity.FindResult fr) {
			super(id);
			this.fr = fr;
		}
	}
	
	/**
	 * Base handler: it reads a downloaded JSON file, takes its client_list array and builds one
	 * object per item through the data class's JSONObject constructor. Subclasses can replace the
	 * file parsing, the reading and the request parameters.
	 */
	public static class DownloadFileHanlder{
		public boolean onHandleDownloadFile(String filePath,Class<?> clazz) throws Exception{
			String result = FileHelper.readFileToString(filePath);
			JSONObject rundata = new JSONObject(result);
			JSONArray ja = rundata.getJSONArray("client_list");
			handleJsonArray(ja, clazz);
			return true;
		}
		
		public <T>List<T> readDatas(Class<T> clazz,RequestParams rp){
			return XDB.getInstance().readAll(clazz, true);
		}
		
		public <T>T readData(Class<T> clazz,String id){
			return XDB.getInstance().readById(id, clazz, true);
		}
		
		public <T>void deleteAll(Class<T> clazz){
			XDB.getInstance().deleteAll(clazz, true);
		}
		/**
		 * Hook called with the download request parameters just before posting; the base version
		 * adds nothing.
		 */
		public void interceptRequestParams(RequestParams rp) {};
		
		/**
		 * Errors such as a missing field are printed and swallowed, so the caller goes on.
		 */
		protected void handleJsonArray(JSONObject jo,String field_name,Class<?> clazz){
			try {
				JSONArray ja = jo.getJSONArray(field_name);
				handleJsonArray(ja, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Requires clazz to have a public constructor that takes a JSONObject and to produce an
		 * IDObject. A missing constructor throws out of the loop, while a failure on one item is
		 * printed and the loop moves to the next item.
		 */
		protected void handleJsonArray(JSONArray ja,Class<?> clazz) throws Exception{
			@SuppressWarnings("rawtypes")
			Constructor constructor;
			for(int i = 0,count = ja.length();i<count;i++){
				constructor = clazz.getConstructor(JSONObject.class);
				JSONObject joItem = ja.getJSONObject(i);
				try {
					IDObject item = (IDObject)constructor.newInstance(joItem);
					deleteOrInsert(item, joItem, clazz);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Items flagged for deletion are removed by id and all others are inserted or updated, so
		 * one incremental file can both add and remove rows.
		 */
		protected void deleteOrInsert(IDObject item,JSONObject joItem,Class<?> clazz) throws JSONException{
			if(is_delete(joItem)){
				XDB.getInstance().delete(item.getId(), clazz, true);
			}else{
				XDB.getInstance().updateOrInsert(item, true);
			}
		}
		
    	/**
    	 * Treats the string 1 or true as deleted; any other value keeps the row.
    	 */
    	protected boolean is_delete(JSONObject jo) throws JSONException{
    		String is_del = WUtils.safeGetString(jo, "is_delete");
    		return "1".equals(is_del) || "true".equals(is_del);
    	}
	}
	
	private static class DownloadOfflineDataRunner extends XHttpRunner{

		/**
		 * The event parameters are the URL, the data class and the full flag. A full download
		 * first clears the class's stored rows and the URL's increment info, so last_time and
		 * data_ver go out as 0. The reply names a file, which is saved under
		 * offlineData/user/SHA1-of-file-URL and parsed by the class's handler. The reply becomes
		 * the new increment info only after parsing succeeds.
		 */
		@Override
		public void onEventRun(Event event) throws Exception {
			String url = (String)event.getParamAtIndex(0);
			Class<?> clazz = event.findParam(Class.class);
			Boolean is_full = event.findParam(Boolean.class);
			if(WUtils.getBooleanValue(is_full)){
				OfflineManager.getInstance().getDownloadFileHandler(clazz).deleteAll(clazz);
				OfflineManager.getInstance().setIncrementInfo(url, "");
			}
			
			RequestParams rp = new RequestParams();
			JSONObject joInfo = WUtils.safeToJsonObject(OfflineManager.getInstance().getIncrementInfo(url));
			String lastTime,data_ver;
			// Missing or empty fields fall back to 0, which is also what a first download sends.
			if(joInfo.has("update_time")){
				lastTime = joInfo.getString("update_time");
			}else{
				lastTime = "0";
			}
			if(joInfo.has("data_ver")){
				data_ver = joInfo.getString("data_ver");
			}else{
				data_ver = "0";
			}
			
			if(TextUtils.isEmpty(lastTime)){
				lastTime = "0";
			}
			rp.add("last_time", lastTime);
			rp.add("data_ver", TextUtils.isEmpty(data_ver) ? "0" : data_ver);
			
			rp.add("is_full", WUtils.booleanToHttpValue(is_full, false));
			OfflineManager.getInstance().getDownloadFileHandler(clazz).interceptRequestParams(rp);
			JSONObject jo = doPost(event,url,rp);
			// The server can ask for a reload under the key is_relaod; the class's stored rows are
			// then cleared before the new file is parsed.
			if(jo.has("is_relaod") && jo.getBoolean("is_relaod")){
				OfflineManager.getInstance().getDownloadFileHandler(clazz).deleteAll(clazz);
			}
			
			
			String downUrl = jo.getString("url");
			// An empty file URL means there is nothing to fetch: the event succeeds and the
			// increment info is not updated. With no local user, nothing is downloaded and success
			// is not set here.
			if(TextUtils.isEmpty(downUrl) == false){
				String user = IMKernel.getLocalUser();
                if(TextUtils.isEmpty(user) == false){
                	String filePath = new StringBuilder(String.valueOf(SystemUtils.getExternalPath(XApplication.getApplication()))).
                			append(File.separator).
                			append("offlineData").append(File.separator).
                			append(user).append(File.separator).append(Encrypter.encryptBySHA1(downUrl)).
                			toString();
                	// The inner download shares cancellation and progress reporting with the outer
                	// event through the two delegates.
                	Event eventDown = AndroidEventManager.getInstance().runEventEx(EventCode.HTTP_Download,
                			new EventDelegateCanceller(event),
                			new EventProgressDelegate(event),
                			downUrl,filePath);
                	if(eventDown.isSuccess()){
                		event.setSuccess(OfflineManager.getInstance().getDownloadFileHandler(clazz)
                				.onHandleDownloadFile(filePath, clazz));
                		if(event.isSuccess()){
                			OfflineManager.getInstance().setIncrementInfo(url,jo.toString());
                		}
                	}
                }
			}else{
				event.setSuccess(true);
			}
		}
	}
	
	private static class UploadOfflineDataRunner extends XHttpRunner{

		/**
		 * Reads the record from its function's table and adds it as a return parameter, so
		 * onEventRunEnd can pass it on in the failure notification. The provider may change the
		 * record first; when onInterceptUpload returns true, the changed record is saved back.
		 */
		@Override
		public void onEventRun(Event event) throws Exception {
			String funId = (String)event.getParamAtIndex(0);
			String id = (String)event.getParamAtIndex(1);
			
			String tableName = getUploadTableName(funId);
			OfflineUploadData data = (OfflineUploadData)XDB.getInstance().readById(tableName, id, true);
			event.addReturnParam(data);
			
			if(OfflineManager.getInstance().getUploadDataProvider(funId).onInterceptUpload(tableName, event, data)){
				XDB.getInstance().updateOrInsert(tableName, data);
			}
			// Strips the record's id and picture key and adds is_offline=1, so the post carries
			// the form values marked as offline.
			RequestParams rp = new RequestParams(data.mHttpValues);
			rp.remove("id");
			rp.remove(OfflineUploadData.KEY_PicHttpName);
			rp.add("is_offline", "1");
			
			OfflineManager.getInstance().initUploadUrl();
			// The provider picks the URL. With an empty URL, nothing is posted and success is not
			// set.
			String url = OfflineManager.getInstance().getUploadDataProvider(funId).getUploadUrl(funId,data);
			if(TextUtils.isEmpty(url) == false){
				try {
					doPost(event,url, rp);
					event.setSuccess(true);
					OfflineManager.getInstance().getUploadDataProvider(funId).onUploadSuccess(funId, id, data);
				} catch (XHttpException e) {
					// Server errors keep both the message and the msg detail on the record, while
					// other HTTP errors clear the detail. The record is saved with these errors
					// unless onUploadFail returns true, and the exception is rethrown so the event
					// fails.
					if(e instanceof UploadHttpException){
						UploadHttpException ue = (UploadHttpException)e;
						data.mUploadError = ue.getMessage();
						data.mUploadSubError = ue.msg;
					}else{
						data.mUploadError = e.getMessage();
						data.mUploadSubError = null;
					}
					if(OfflineManager.getInstance().getUploadDataProvider(funId).onUploadFail(funId, id, data, e) == false){
						XDB.getInstance().updateOrInsert(getUploadTableName(funId), data);
					}
					throw e;
				}catch(StringIdException e){
					// Only a server error string id updates mUploadError; other StringIdExceptions
					// are rethrown without saving.
					if(e.getStringId() == R.string.toast_server_error){
						data.mUploadError = e.getMessage();
						XDB.getInstance().updateOrInsert(getUploadTableName(funId), data);
					}
					throw e;
				}
			}
		}
		
		/**
		 * Turns the runner's error JSON into UploadHttpException, so upload failures carry the
		 * server's msg field.
		 */
		@Override
		protected void onHandleXError(JSONObject jo) throws Exception{
			throw new UploadHttpException(jo);
		}
	}
	
	private static class UploadHttpException extends XHttpException{

		private static final long serialVersionUID = 1L;
		
		String	msg;

		/**
		 * After the base constructor, fills msg from the JSON through JsonParseUtils.
		 */
		public UploadHttpException(JSONObject jo) {
			super(jo);
			JsonParseUtils.parse(jo, this);
		}
	}
	
	/**
	 * Marker row whose only content is the id; isRecordUploaded checks whether such a row exists.
	 */
	private static class UploadedRecord extends IDObject{

		private static final long serialVersionUID = 1L;

		public UploadedRecord(String id) {
			super(id);
		}
		
	}
}
