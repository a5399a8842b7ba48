/*
 * Finds classes related to an activity or function by rewriting class names and loading them with
 * Class.forName, so related screens are located by naming convention. Activity-based lookups
 * derive a prefix from where the package's last segment occurs in the class name; function-based
 * lookups replace the trailing TabActivity of the function's class. Failed lookups return null,
 * and only two of them print the stack trace. The last methods extract the part of a package name
 * after the app's ui package.
 */
package com.garbenor.waiqing.function;

import android.app.Activity;
import android.text.TextUtils;

import com.garbenor.waiqing.WQApplication;
import com.garbenor.waiqing.activity.FindActivity;

import java.util.Locale;

/**
 * 用于根据类名获取其相关的类
 *
 */
public class FunReflectManager {
	
	/**
	 * 根据Activity获取其填写类
	 */
	public static Class<?> getFillActivityClass(Activity activity){
		String prefix = getActivityClassPrefix(activity);
		if(!TextUtils.isEmpty(prefix)){
			try{
				// Any failure to load, not only a missing class, returns null.
				return Class.forName(prefix + "FillActivity");
			}catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * 根据Activity获取其详情类
	 */
	public static Class<?> getDetailActivityClass(Activity activity){
		String prefix = getActivityClassPrefix(activity);
		if(!TextUtils.isEmpty(prefix)){
			try{
				return Class.forName(prefix + "DetailActivity");
			}catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * 根据Activity获取其同一系列类名的前缀，如WQActivity->WQ
	 * 注意目前反射都是基于同一package名下除了package与类名重叠部分以外不能包含其他后缀
	 * 也就是一个package名下不包含一些系统类，如Native等
	 */
	public static String getActivityClassPrefix(Activity activity){
		String className = activity.getClass().getName();
		String packageName = activity.getClass().getPackage().getName();
		String pkgLastName = getPackageLastName(packageName);
		// Example: com.x.ui.customer.CustomerActivity in package com.x.ui.customer; the last
		// "customer" is the start of the class's own name, so s is "com.x.ui.customer.Customer",
		// which differs from the package and is returned, and getFillActivityClass then loads
		// com.x.ui.customer.CustomerFillActivity.
		int pos = className.toLowerCase(Locale.getDefault()).lastIndexOf(pkgLastName);// 防止大小写
		if(pos >= 0){
			pos += pkgLastName.length();
			String s = className.substring(0, pos);
			if(!s.equals(packageName)){// 如果是同package下只能从Activity字符串反向寻找
				return s;
			}
			// 如果className与PackageName完全相同，后缀则只能是Activity发现前缀了
			int index = className.lastIndexOf("Activity");
			// Example: com.x.ui.customer.VisitActivity matches only the package segment, so s
			// equals the package and the prefix becomes "com.x.ui.customer.Visit"; a name without
			// "Activity" gives null.
			if(index >= 0){
				return className.substring(0, index);
			}
		}else{
			// Reached when the segment is not found in the lowercased class name, for instance if
			// the segment itself has capitals.
			int index = className.lastIndexOf("Activity");
			if(index >= 0){
				return className.substring(0, index);
			}
		}
		return null;
	}
	
	/**
	 * 根据Activity获取其附加草稿类，规则为package名称+“Draft”
	 * &nbsp;&nbsp;或者package名称重叠部分+"Draft",规则与分三步如下,参考customer package:
	 * <br>1.判断package名称与Activity前缀重叠部分-->xxx.customer.customer+Draft=
	 * xxx.customer.customerDraft
	 * <br>2.获取package首字母大写后名称+Draft
	 * <br>3.获取package名称+Draft
	 */
	public static Class<?> getDraftClass(Activity curActivity){
		Class<?> clazz = null;
		
		try{
			String className = curActivity.getClass().getName();
			String packageName = curActivity.getClass().getPackage().getName();
			String pkgLastName = getPackageLastName(packageName);
			int pos = className.toLowerCase(Locale.getDefault()).lastIndexOf(pkgLastName);// 防止大小写
			if(pos >= 0){
				// 步骤1
				pos += pkgLastName.length();
				// For VisitActivity in package customer the three tries are
				// com.x.ui.customerDraft, com.x.ui.customer.CustomerDraft and
				// com.x.ui.customer.Draft; for CustomerActivity steps 1 and 2 build the same name,
				// com.x.ui.customer.CustomerDraft.
				String draftClassName = className.substring(0, pos) + "Draft";
				try{
					clazz = Class.forName(draftClassName);
					return clazz;
				}catch(Exception e){
				}
			}
			
			if(!TextUtils.isEmpty(pkgLastName) && pkgLastName.length() > 0){
				// 步骤2
				String firstSpell = pkgLastName.substring(0, 1);
				String draftClassName = packageName + "."
						+ firstSpell.toUpperCase(Locale.getDefault()) + pkgLastName.substring(1)
						+ "Draft";
				try{
					clazz = Class.forName(draftClassName);
					return clazz;
				}catch(Exception e){
				}
			}
			// 步骤3
			String draftClassName = packageName + ".Draft";
			// If this last name also fails, the outer catch leaves clazz null.
			clazz = Class.forName(draftClassName);
		}catch(Exception e){
		}
		return clazz;
	}
	
	/**
	 * 根据类获取其package名末尾
	 */
	public static String getPackageLastName(Class<?> clazz){
		return getPackageLastName(clazz.getPackage().getName());
	}
	
	/**
	 * 根据package名称获取末尾
	 */
	public static String getPackageLastName(String packageName){
		// A package with no dot gives an empty string; "com.x.ui.customer" gives "customer".
		int pos = packageName.lastIndexOf(".");
		if(pos < 0){
			return "";
		}
		return packageName.substring(pos + 1);
	}
	
	public static Class<?> getSubActivityClass(String funId){
		FunctionInfo fi = WQApplication.getFunctionInfoNoFilter(funId);
		return getSubActivityClass(fi);
	}
	
	public static Class<?> getSubActivityClass(FunctionInfo fi){
		Class<?> clazz = null;
		if(fi != null){
			String className = fi.mClazz.getName();
			int index = className.lastIndexOf("TabActivity");
			if(index >= 0){
				// e.g. com.x.VisitTabActivity becomes com.x.VisitActivity; a null fi or a name
				// without TabActivity gives null.
				String tabClassName = className.substring(0, index) + "Activity";
				try {
					clazz = Class.forName(tabClassName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return clazz;
	}
	
	public static Class<?> getDetailTabActivityClass(FunctionInfo fi){
		Class<?> clazz = null;
		// fi must be non-null here; the same rewrite yields VisitDetailTabActivity.
		String className = fi.mClazz.getName();
		int index = className.lastIndexOf("TabActivity");
		if(index >= 0){
			String tabClassName = className.substring(0, index) + "DetailTabActivity";
			try {
				clazz = Class.forName(tabClassName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return clazz;
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends FindActivity> getFindActivityClass(FunctionInfo fi){
		Class<?> clazz = null;
		String className = fi.mClazz.getName();
		int index = className.lastIndexOf("TabActivity");
		if(index >= 0){
			String tabClassName = className.substring(0, index) + "FindActivity";
			try {
				clazz = Class.forName(tabClassName);
				// The generic cast is not checked at run time, so any class with this name is
				// returned.
				return (Class<? extends FindActivity>) clazz;
			} catch (Exception e) {
			}
		}
		return null;
	}
	
	/**
	 * 根据类名获取其所在包的后缀名，如com.xbcx.waiqing.ui.circle.customer
	 * 则返回.circle.customer
	 */
	public static String getUiPackageSuffix(Class<?> clazz){
		String pkgName = clazz.getPackage().getName();
		return getUiPackageSuffix(pkgName);
	}
	
	public static String getUiPackageSuffix(String pkgName){
		int pos = pkgName.indexOf("com.garbenor.waiqing.ui");
		// Keeps all text after the "com.garbenor.waiqing.ui" prefix, e.g. ".circle.customer".
		if(pos >= 0){
			return pkgName.substring("com.garbenor.waiqing.ui".length());
		}
		return "";
	}
	
	public static String getUiPackageSuffixByClassName(String clsName){
		int pos = clsName.lastIndexOf(".");
		if(pos >= 0){
			// Drops the simple class name first, e.g.
			// com.garbenor.waiqing.ui.circle.customer.CustomerActivity gives ".circle.customer".
			return getUiPackageSuffix(clsName.substring(0, pos));
		}
		return "";
	}
}
