/*
 * Builds a LocalConfig from JSON text such as the abtest/exp_suites_all.json asset that
 * loadAssetConfig reads. parseConfig reads the top-level fields and passes each element of exps to
 * parseExp, which fills an ExpInfo and its parameter map. loadAssetConfig returns an empty string
 * when the asset is absent or unreadable, and parseConfig throws JSONException on that input, so
 * callers must handle that case.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalConfigParser {

    static LocalConfig parseConfig(String jsonConfig) throws JSONException {
        LocalConfig config = new LocalConfig();
        JSONObject jObject = new JSONObject(jsonConfig);

        config.diversion = jObject.getString("diversion");
        config.fgprint = jObject.getString("fgprint");
        config.baseExpName = jObject.getString("base_exp_name");

        // mode is the only optional field: a missing or non-integer value falls back to 100 and is
        // logged, while every other key read here must be present or parsing throws.
        try {
            config.mode = jObject.getInt("mode");
        } catch (Exception e) {
            config.mode = 100;
            ABTestLog.error("LocalConfigParser", "parseConfig: 本地实验配置Json中不包含mode字段，取默认值mode = %d, diversion = %s, e = %s", config.mode, config.diversion, e.getMessage());
        }

        JSONArray expsArray = jObject.getJSONArray("exps");
        for (int i = 0; i < expsArray.length(); ++i) {
            JSONObject expObject = (JSONObject) expsArray.get(i);
            LocalConfig.ExpInfo expInfo = parseExp(expObject);
            // Experiments are keyed by exp_name, so a later entry with the same name replaces an
            // earlier one.
            config.expDict.put(expInfo.expName, expInfo);
        }

        return config;
    }

    static LocalConfig.ExpInfo parseExp(JSONObject expObject) throws JSONException {
        LocalConfig.ExpInfo expInfo = new LocalConfig.ExpInfo();
        expInfo.expName = expObject.getString("exp_name");
        expInfo.flowLeft = expObject.getInt("flow_left");
        expInfo.flowRight = expObject.getInt("flow_right");

        JSONObject detailObject = expObject.getJSONObject("params");
        Iterator<String> keys = detailObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = detailObject.getString(key);
            // Each value is read as a string and tagged with its experiment's name, so parameters
            // can be traced back to the experiment that set them.
            ExpParamData paramData = new ExpParamData(value);
            paramData.expName = expInfo.expName;
            expInfo.paramDict.put(key, paramData);
        }

        return expInfo;
    }

    static String loadAssetConfig(Context ctx) {
        String jsonConfig = "";
        AssetManager assetMgr = ctx.getAssets();
        try {
            // Lists the abtest asset folder and opens the file only if exp_suites_all.json appears
            // there; a missing file or folder leaves the empty string.
            String[] files = assetMgr.list("abtest");
            if(files != null) {
                for(String fileName : files) {
                    if(TextUtils.equals(fileName, "exp_suites_all.json")) {
                        try
                        {
                            InputStream in = assetMgr.open("abtest/" + fileName);
                            jsonConfig = readStream(in);
                            in.close();
                        }catch(IOException e) {
                            ABTestLog.printException(e);
                        }
                        break;
                    }
                }
            }
        }catch (IOException e) {
            ABTestLog.printException(e);
        }

        return jsonConfig;
    }

    /**
     * Reads in 128-byte chunks and decodes the whole as UTF-8. On a read error, returns whatever was read before
     * it; the stream is closed either way.
     */
    private static String readStream(InputStream is) {
        BufferedInputStream in = new BufferedInputStream(is);
        StringBuilder builder = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[128];
        int length = 0;
        String temp = "";

        try {
            while ((length = in.read(buf)) != -1) {
                bytes.write(buf, 0, length);
            }
        }
        catch(IOException e) {
            ABTestLog.printException(e);
        }

        try {
            in.close();
        }
        catch (IOException e) {
            ABTestLog.printException(e);
        }
        try {
            temp = new String(bytes.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            ABTestLog.printException(e);
        }
        builder.append(temp);
        return builder.toString();
    }
}
