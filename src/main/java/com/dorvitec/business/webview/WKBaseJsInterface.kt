/*
 * Exposes native data and actions to JavaScript running in a WebView through @JavascriptInterface
 * methods. Most methods are thin reads from the Context, AppCore, ServerLocator, SettingsStore or
 * Utils, returning a String, Boolean or Int that the bridge can pass back. Several fall back to an
 * empty string or -1 instead of throwing. getKey and setKey share SettingsStore as page-side
 * storage, and the record overloads forward events to AppCore's recorder, using toMap to turn a
 * JSON string into a map.
 */
package com.dorvitec.business.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.dorvitec.business.AppCore
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.MarketLauncher
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import org.json.JSONException
import org.json.JSONObject

/**
 * JS与本地交互
 */
class WKBaseJsInterface(mContext: Context) {
    private val mContext: Context = mContext

    companion object {
        /**
         * Copies each top-level key of a JSON object into a HashMap, and values keep their
         * org.json types, so a nested object stays a JSONObject. Empty or null input gives an
         * empty map. Text that is not a JSON object is stored whole under "record", e.g. "abc"
         * gives {record=abc}, while {"a":1} gives {a=1}.
         */
        fun toMap(value: String): Map<String, Any> {
            val map = HashMap<String, Any>()
            if (TextUtils.isEmpty(value)) return map
            try {
                val json = JSONObject(value)
                val iter = json.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    val obj = json.get(key)
                    map[key] = obj
                }
            } catch (e: JSONException) {
                map["record"] = value
                e.printStackTrace()
            }
            return map
        }
    }

    // 从本机string取值
    @JavascriptInterface
    fun getNativeString(key: String, defPackage:String = getPackageName()):String {
        return try {
            // getIdentifier returns 0 when no string named key exists in defPackage, and
            // getString(0) then throws NotFoundException, so an unknown key yields "".
            mContext.resources.getString(mContext.resources.getIdentifier(key, "string", defPackage))
        } catch (e: Resources.NotFoundException) {
            ""
        }
    }

    // 判断是否在某个实验组中
    @JavascriptInterface
    fun belongsToExperiment(experimentName: String):Boolean{
        return AppCore.instance.getExperiments().isInExperiment(experimentName)
    }

    // 获取应用名称
    @JavascriptInterface
    fun getAppName():String{
        return mContext.getString(((mContext.applicationInfo).labelRes))
    }

    // 获取应用版本
    @JavascriptInterface
    fun getAppVersion(): Int {
        return try {
            // A missing package is caught below, so -1 means the version could not be read.
            val packageInfo = mContext.packageManager.getPackageInfo(getPackageName(), 0)
            packageInfo.versionCode;
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            -1
        }
    }

    // 获取当前CDN地址
    @JavascriptInterface
    fun getCDNServerAddress(): String {
        // Returns the same value as getServerAddress, with a null from ServerLocator turned into
        // "".
        return ServerLocator.getActiveOperator() ?: ""
    }

    // 获取应用channelcode (渠道号)
    @JavascriptInterface
    fun getChannelCode():String{
        return AppCore.instance.getChannelCode()
    }

    // 获取系统语言（预留）
    @JavascriptInterface
    fun getCountryCode(): String {
        if (null == mContext.resources) {
            return ""
        }
        // The country comes from the configuration locale and is empty when that locale has no
        // region, e.g. a plain "zh" locale.
        return mContext.resources.configuration.locale.country
    }

    // 获取设备信息
    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Builds a flat object of Build fields plus a nested VERSION object. If a put fails, the
        // fields added before it are still returned.
        val jsonDeviceInfo = JSONObject()
        try {
            jsonDeviceInfo.put("ID", Build.ID)
            jsonDeviceInfo.put("DISPLAY", Build.DISPLAY)
            jsonDeviceInfo.put("PRODUCT", Build.PRODUCT)
            jsonDeviceInfo.put("DEVICE", Build.DEVICE)
            jsonDeviceInfo.put("BOARD", Build.BOARD)
            jsonDeviceInfo.put("CPU_ABI", Build.CPU_ABI)
            jsonDeviceInfo.put("MANUFACTURER", Build.MANUFACTURER)
            jsonDeviceInfo.put("BRAND", Build.BRAND)
            jsonDeviceInfo.put("MODEL", Build.MODEL)
            jsonDeviceInfo.put("TYPE", Build.TYPE)
            jsonDeviceInfo.put("USER", Build.USER)
            jsonDeviceInfo.put("HOST", Build.HOST)
            jsonDeviceInfo.put("TIME", Build.TIME)
            val jsonVersionInfo = JSONObject()
            jsonVersionInfo.put("SDK_INT", Build.VERSION.SDK_INT)
            jsonVersionInfo.put("INCREMENTAL", Build.VERSION.INCREMENTAL)
            jsonVersionInfo.put("RELEASE", Build.VERSION.RELEASE)
            jsonVersionInfo.put("CODENAME", Build.VERSION.CODENAME)
            jsonDeviceInfo.put("VERSION", jsonVersionInfo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonDeviceInfo.toString()
    }

    // 获取设备尺寸
    @JavascriptInterface
    fun getDisplayMetrics(): String {
        val jsonDM = JSONObject()
        try {
            // The fixed density bucket constants are sent alongside densityDpi so the page can
            // compare them, e.g. a densityDpi of 320 matches DENSITY_XHIGH.
            jsonDM.put("DENSITY_LOW", DisplayMetrics.DENSITY_LOW)
            jsonDM.put("DENSITY_MEDIUM", DisplayMetrics.DENSITY_MEDIUM)
            jsonDM.put("DENSITY_HIGH", DisplayMetrics.DENSITY_HIGH)
            jsonDM.put("DENSITY_XHIGH", DisplayMetrics.DENSITY_XHIGH)
            jsonDM.put("DENSITY_DEFAULT", DisplayMetrics.DENSITY_DEFAULT)
            val dm = mContext.resources.displayMetrics
            jsonDM.put("widthPixels", dm.widthPixels)
            jsonDM.put("heightPixels", dm.heightPixels)
            jsonDM.put("density", dm.density)
            jsonDM.put("densityDpi", dm.densityDpi)
            jsonDM.put("scaledDensity", dm.scaledDensity)
            jsonDM.put("xdpi", dm.xdpi)
            jsonDM.put("ydpi", dm.ydpi)
            jsonDM.put("scaledDensity", dm.scaledDensity)
            jsonDM.put("scaledDensity", dm.scaledDensity)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonDM.toString()
    }

    // 获取该设备所在实验组
    @JavascriptInterface
    fun getExperimentMark(): String {
        return AppCore.instance.getExperiments().getMark()
    }

    // 获取设备唯一标识
    @JavascriptInterface
    fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    // 获取Local Storage
    @JavascriptInterface
    fun getKey(key: String): String {
        // Reads the value stored by setKey; a missing key and a null result both become "".
        return SettingsStore.getInstance().getString(key, "") ?: ""
    }

    @JavascriptInterface
    fun getLocaleString(): String{
        // Gives the Locale.toString form such as "en_US"; a null at any step of the chain yields
        // "".
        return mContext.resources?.configuration?.locale?.toString() ?: ""
    }

    // 获取网络运营商
    @JavascriptInterface
    fun getMncNetwork():String{
        return Utils.getNetworkOperator(mContext)
    }

    // 从本机string取值
    @JavascriptInterface
    fun getNativeString(key: String):String {
        // Single-argument form for JavaScript, since Kotlin default values do not reach the
        // bridge; it reads from this app's own package.
        return getNativeString(key, getPackageName())
    }

    // 获取网络类型
    @JavascriptInterface
    fun getNetworkType():String{
        return Utils.getNetworkTypeName() ?: ""
    }

    // 获取应用包名
    @JavascriptInterface
    fun getPackageName():String{
        return  mContext.packageName
    }

    // 获取参数数据
    @JavascriptInterface
    fun getParamStringValue(paramName: String, defaultValue: String): String {
        // A null from the experiments falls back to defaultValue, so the page gets a non-null
        // string.
        return AppCore.instance.getExperiments().getParam(paramName, defaultValue) ?: defaultValue
    }

    // 获取当前地区标识
    @JavascriptInterface
    fun getRegion():String{
        // Sends the name of the region object that ServerLocator reports as active.
        return ServerLocator.getActiveRegion(true).name
    }

    // 获取当前服务器地址
    @JavascriptInterface
    fun getServerAddress(): String {
        return ServerLocator.getActiveOperator() ?: ""
    }

    @JavascriptInterface
    fun getPlatform(): String = "android"


    // 获取token
    @JavascriptInterface
    fun getWwkkToken():String{
        return AppCore.instance.getWwkkToken()
    }

    // 是否是连接wifi
    @JavascriptInterface
    fun isWifi():Boolean{
        return Utils.isWifiConnected()
    }

    // 启动应用
    @JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        if (null == mContext) return false

        var launched = false
        // This is null when the package is not installed or has no launch activity. The start call
        // then fails inside the try, launched stays false, and any other exception is printed and
        // also gives false.
        val launcher: Intent? = mContext.packageManager.getLaunchIntentForPackage(packageName)
        try {
            mContext.startActivity(launcher)
            launched = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return launched
    }

    @JavascriptInterface
    fun openInNewTab(url:String){
        // Delegates to whichever WebOpener AppCore returns and asks it for a Custom Tab.
        AppCore.instance.getWebOpener().openInCustomTab(url)
    }

    // 粘贴板
    @JavascriptInterface
    fun pasteBoard(message: String) {
        // The safe cast leaves clipboard null if the service is missing or of another type, and in
        // that case nothing is copied.
        val clipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val data = ClipData.newPlainText("Label", message)
        clipboard?.setPrimaryClip(data)
    }

    // 调用服务记录
    @JavascriptInterface
    fun record(path: String, value: String) {
        // The value is parsed by toMap, e.g. record("p", '{"a":1}') records {a=1} under p, while
        // non-JSON text is recorded as {record=text}.
        AppCore.instance.getRecorder().record(path, Companion.toMap(value))
    }

    @JavascriptInterface
    fun record(path: String, key: String, value: String) {
        // Records one string pair without parsing, e.g. record("p", "k", "v") sends {k=v}.
        val map = HashMap<String, Any>()
        map[key] = value
        AppCore.instance.getRecorder().record(path, map)
    }

    // 设置Local Storage
    @JavascriptInterface
    fun setKey(key: String, value: String) {
        SettingsStore.getInstance().setString(key, value)
    }

    @JavascriptInterface
    fun showToast(message:String){
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun starToGooglePlay(uri: String){
        try {
            // Uses the Context from AppCore rather than mContext. Failures are printed and
            // ignored, so JavaScript gets no result.
            MarketLauncher.instance.openLink(AppCore.instance.getContext(), uri)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun triggerDiversion(div: String) {
        // Passes the string unchanged to AppCore's experiments.
        AppCore.instance.getExperiments().triggerDiversion(div)
    }

}
