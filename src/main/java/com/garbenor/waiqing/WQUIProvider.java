/*
 * Launches the image-capture intent with EXTRA_OUTPUT set to the given file, so the camera writes
 * the photo to that path. It asks the package manager which activities can handle the intent, then
 * pins one package using the tiers described on the class. If the query returns null or nothing,
 * the superclass does the launch. The requestCode goes straight to startActivityForResult, so the
 * result arrives through the activity's onActivityResult.
 */
package com.garbenor.waiqing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.garbenor.core.XUIProvider;

import java.io.File;
import java.util.List;

/**
 * Picks one camera app explicitly, so no chooser is shown, in three tiers: a package containing
 * "com.android.", then any app not listed in mOtherPackages, then the first match.
 */
public class WQUIProvider extends XUIProvider{

	@Override
	public void launchCameraPhoto(final Activity a, final String path, final int requestCode){
		// The caller must supply a writable file path; Uri.fromFile wraps it as a file Uri.
		Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        // Flags of 0 return every matching activity. This one list drives all three tiers, in the
        // order the package manager gives.
        List<ResolveInfo> ris = a.getPackageManager().queryIntentActivities(it, 0);
        if(ris != null){
        	boolean bFind = false;
        	for(ResolveInfo ri : ris){
        		// contains, not startsWith, so "com.android.camera" matches, as does any package
        		// with that text anywhere in its name.
        		if(ri.activityInfo.packageName.contains("com.android.")){
        			// Setting the package makes the intent explicit, so Android launches that app
        			// directly without asking the user.
        			it.setPackage(ri.activityInfo.packageName);
        			a.startActivityForResult(it, requestCode);
        			bFind = true;
        			// The first match in list order wins, and bFind tells the later tiers to skip.
        			break;
        		}
        	}
        	// Second tier: the first resolver whose package is absent from mOtherPackages, compared
        	// ignoring case.
        	if(!bFind){
        		for(ResolveInfo ri : ris){
        			boolean bContain = false;
        			// A linear scan of the whole list for each resolver.
        			for(String s : mOtherPackages){
        				if(s.equalsIgnoreCase(ri.activityInfo.packageName)){
        					bContain = true;
        					break;
        				}
        			}
        			if(!bContain){
        				it.setPackage(ri.activityInfo.packageName);
        				a.startActivityForResult(it, requestCode);
        				bFind = true;
        				break;
        			}
        		}
        	}
        	// Every resolver was in mOtherPackages, so the first is used anyway; with no resolvers at
        	// all the superclass handles the launch.
        	if(!bFind){
        		// Example: if the only resolvers are "com.meitu.meiyancamera" and
        		// "com.instagram.android", both are listed, so the first one is launched.
        		if(ris.size() > 0){
        			it.setPackage(ris.get(0).activityInfo.packageName);
        			a.startActivityForResult(it, requestCode);
        		}else{
        			super.launchCameraPhoto(a, path, requestCode);
        		}
        	}
        }else{
        	// A null result from queryIntentActivities falls back to the superclass's launch.
        	super.launchCameraPhoto(a, path, requestCode);
        }
	}
	
	/**
	 * Used only by the second tier. Matching ignores case, so entries such as "Com.layar" still
	 * exclude "com.layar". A listed package whose name contains "com.android." would still be
	 * picked by the first tier. The array is public, static and mutable, so any code can change
	 * which apps are skipped.
	 */
	public static String mOtherPackages[] = new String[]{
		"com.mt.mtxx.mtxx",
		"com.vmt.lamppu",
		"jp.naver.linecamera.android",
		"com.devline.camviewer",
		"com.onemanwithcameralomochina",
		"com.onemanwithcameralomo",
		"com.starvedia.mCamView",
		"com.nhn.android.ncamera",
		"cn.nubia.camera",
		"com.nuuo.platform.android",
		"com.pipcameraqq.qqactivity",
		"com.wombatix.pxcam",
		"my.beautyCamera",
		"cn.poco.BabyCamera",
		"my.PCamera",
		"com.qik.android",
		"com.tencent.qqpicshow",
		"com.csz.retricacameraplus",
		"com.seedonk.android.androidseedonk",
		"com.sonymobile.extras.liveware.extension.camera",
		"com.tencent.ibg.camera",
		"com.surem.sureeye",
		"com.alexvas.dvr",
		"com.tch.camera",
		"com.megapixel.jerry.trafficcam",
		"com.ucamera.ucamtablet",
		"com.covworks.uface",
		"com.androidillusion.videocamillusion",
		"com.gViewerX",
		"x.vije.cam",
		"object.xxcamera.client",
		"com.seedonk.android.androidisecurityplus",
		"me.airtake",
		"com.baidu.baiducamera",
		"info.eeebekej.ehejdlecebeked",
		"com.baidu.supercamera",
		"com.meitu.facefactory",
		"lightmeeter.com",
		"com.nemustech.ncam",
		"com.zihua.android.drivingRecords",
		"com.simpleton.android",
		"com.pipcamera.activity",
		"com.by.butter.camera",
		"com.huotu.funnycamera",
		"com.netviewtech",
		"com.itoytoy.spycams",
		"com.linever.android.horrorcamera",
		"com.vee.beauty",
		"cenix.android.camerabooth",
		"Com.piviandco.agingbooth",
		"com.Elive",
		"com.tencent.zebra",
		"Com.seventeenmiles.sketch",
		"Com.ljezny.pencilcamera",
		"Com.joeware.android.gpulumera",
		"Com.ejnet.weathercamera",
		"Com.gypsii.activity",
		"Com.arcsoft.camera",
		"Com.cyberlink.youperfect",
		"Panorama.activity",
		"com.talunte.liveCamera",
		"Com.weico.plus",
		"Com.rcplatform.tattoo",
		"Com.km.utils.silentcamera",
		"Net.qtwn.android.camera",
		"Com.cvrt.cameralite",
		"Teaonly.droideye",
		"Com.yunmall.xigua",
		"Com.layar",
		"vStudio.Android.Camera360",
		"vStudio.Android.Camera360Olympics",
		"Com.gangyun.camerabox",
		"slide.cameraZoom.propspack",
		"com.NBT.camera.my",
		"com.solo.theme.camera360Font",
		"Com.face.analysis.lpro",
		"Com.quvideo.xiaoying",
		"Com.adroidzstrone.instantheartratehg",
		"Com.ookapi.sencare",
		"Com.holiestar.newscamera",
		"Com.almalence.night",
		"Mobi.borken.android.nightvision",
		"Com.thundersoft.hz.selfportrait",
		"Com.mhc.android",
		"com.zecurisoft.mhc1109",
		"Com.youku.paike",
		"com.insasofttech.GhostCam",
		"Com.meitu.pomelo",
		"Com.cfinc.decopic",
		"obg1.FaceBlender",
		"Com.androidillusion.videocamillusionpro",
		"Com.flavionet.android.camera.lite",
		"com.bh.android.ExpenseRecorder",
		"kr.co.netcury",
		"com.logitech.android",
		"com.yeujfkflf.modke",
		"com.rongcai.show",
		"com.meitu.meipaimv",
		"com.meitu.meiyancamera",
		"com.meitu.makeup",
		"com.arcnobi.opencam",
		"com.tencent.qqcamera",
		"com.meituzhushou.ui",
		"com.allen.mpbase",
		"cn.menue.owncamera",
		"com.um.youpai",
		"com.softtiger.nicecamera",
		"com.manboker.headportrait",
		"jp.gmo_media.decoproject",
		"com.hs.app.screencam",
		"com.vdcam.jtsst",
		"com.gangyun.loverscamera",
		"com.renew.qukan",
		"com.debaclesoftware.pano",
		"HDcom.joyhd.procam",
		"com.ucamera.ucam",
		"com.InstaDaily.Activity",
		"com.arcsoft.arcnotezh",
		"com.gmb.camarahd7",
		"com.forgottensystems.multicamerafree",
		"com.gt.smartphone",
		"com.ephemerald.cameraassistant",
		"com.zecurisoft.mhc",
		"com.vtcreator.android360",
		"com.yudo.sfera",
		"vStudio.Android.Camera360Memento",
		"dennis.glowiszyn.dreid.picture.without.glasses",
		"obg1.PhotafPro",
		"com.siulun.Camera3D",
		"com.aesalert",
		"com.moblynx.cameraics",
		"photo.camera.appdolphin.artscamera",
		"com.sambardeer.app.bananacamera",
		"com.commsource.beautyplus",
		"com.tinypiece.android.cs",
		"org.rgmhpjjt.hlkqju.prvrnv",
		"vStudio.Android.Fantasy",
		"com.dama.camera2",
		"com.dooblou.SECuRETLiveStreamBETA",
		"com.perracolabs.cpd",
		"com.eyespyfx.acs",
		"object.liou.client",
		"com.cyworld.camera",
		"com.mialte.deltacam",
		"com.dermandar.panorama",
		"com.dermandar.panoramaf",
		"com.easymobile.show",
		"fr.xplod.focal",
		"ymst.android.fxcamera",
		"com.turbo.ipcamera.client",
		"com.moblynx.cameraicsplus",
		"com.july.hidecameratrial",
		"com.instagram.android",
		"si.modula.android.instantheartrate.tt",
		"com.ggxsoft.ipcamamlite",
		"net.jbong.FFmpegBasic",
		"com.dessoft.ipcamera",
		"com.ivideon.client",
		"com.oss.goodcamera2",
		"cn.com.vtion.www",
		"com.tinypiece.android.mlc",
		"com.pv610.photocomics",
		"eu.silentspycamera",
		"com.snoweye.spycamera",
		"com.ucamera.uspycam",
		"com.almalence.opencam",
		"com.gocome.opencam",
		"com.ventel.android.radardroid.lite",
		"com.example.xiaoxianrou",
		"com.caiguda.hdwallpapersbeta"
	};
}
