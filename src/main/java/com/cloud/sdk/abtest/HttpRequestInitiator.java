/*
 * Implements ExperimentRequester over HTTP: prefetchExperiments and syncExperiments each build an
 * endpoint URL from the request context, add the app token as a header, post a JSON body through
 * RequestLauncher and turn the JSON reply into a result object. Both report failures through that
 * result rather than by throwing: transport and JSON errors give an HTTP code of -1, a non-200
 * status is kept as is, and missing JSON sections give a message such as "empty exps". A prefetch
 * that gets HTTP 200 may also store its first timestamp in ABTestSettings.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenreto.p.TrustMeta;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HttpRequestInitiator implements ExperimentRequester {

    private static final String TAG = "HTTPRequestInitiator";
    private final Context context;
    /**
     * Passed unchanged to RequestLauncher.launch on every request.
     */
    private final TrustMeta trustMeta;

    HttpRequestInitiator(Context context, TrustMeta trustMeta) {
        this.context = context;
        String pid = "" + android.os.Process.myPid();
        this.trustMeta = trustMeta;
    }

    @Override
    public PrefetchResult prefetchExperiments(RequestContext requestContext) {
        // Network type is read when the request starts, before any I/O, and kept in the result
        // next to the server address.
        PrefetchResult prefetchResult =
                new PrefetchResult(requestContext.serverAddress, CommonUtils.getNetworkType(context));

        String requestRUL;
        try {
            requestRUL = buildUrl(requestContext, "v2", "prefetch");
        } catch (RuntimeException e) {
            ABTestLog.error(TAG, "prefetch: e=[%s]", e.getMessage());
            requestRUL = "";
        }
        ABTestLog.debug(TAG, "prefetch: requestURL=[%s], requestContext=[%s]", requestRUL, requestContext);

        HashMap<String, String> extHeaders = new HashMap<String, String>();
        try {
            addTokenHeader(requestContext, extHeaders);
        } catch (Exception e) {
            ABTestLog.printException(e);
        }
        RequestLauncher.HttpResponse httpResponse;
        try {
            // Prefetch posts an empty JSON object; only the URL and the Token header carry request
            // data.
            httpResponse = RequestLauncher.launch(trustMeta, requestRUL, new JSONObject(), extHeaders);
        } catch (IOException e) {
            ABTestLog.printException(e);
            prefetchResult.init(-1, -1, "IOException: " + e.getMessage(), null, null, null);
            return prefetchResult;
        } catch (JSONException e) {
            ABTestLog.printException(e);
            prefetchResult.init(-1, -1, "JSONException: " + e.getMessage(), null, null, null);
            return prefetchResult;
        }
        ABTestLog.debug(TAG, "prefetch: response=[%s]", httpResponse);

        int httpResultCode = httpResponse.httpResultCode;
        if (httpResultCode != HttpURLConnection.HTTP_OK) {
            prefetchResult.init(httpResultCode, -1, "invalid http response code", null, null, null);
            return prefetchResult;
        }

        // Runs after any HTTP 200 and before the body is parsed, so a reply that later fails to
        // parse still counts as the first prefetch.
        recordPrefetchTime();

        int resultCode = -1;
        JSONArray jExpArray = null;
        HashMap<String, ExpParamData> defaultParams = null;
        LocalExpSuitesInfo localExpSuitesInfo = null;
        // Keys are read in order and the first missing one stops the block, leaving later locals
        // null; a reply with exps but no default_params ends in "empty exps", while a reply
        // missing only exp_suites_info still succeeds with a null localExpSuitesInfo.
        try {
            resultCode = httpResponse.jsonResponse.getInt("result_code");

            JSONObject jResultOb = httpResponse.jsonResponse.getJSONObject("result");
            jExpArray = jResultOb.getJSONArray("exps");

            JSONObject jDefaultParamsObj = jResultOb.getJSONObject("default_params");
            defaultParams = JsonConfigParser.parseParams(jDefaultParamsObj);

            JSONObject expSuitesInfoObj = jResultOb.getJSONObject("exp_suites_info");
            localExpSuitesInfo = JsonConfigParser.parseSuites(expSuitesInfoObj);
        } catch (JSONException e) {
            ABTestLog.printException(e);
        }

        if (jExpArray == null || defaultParams == null) {
            prefetchResult.init(httpResponse.httpResultCode, -1, "empty exps", null, null, null);
            return prefetchResult;
        }

        ArrayList<ExpMeta> expMetas = new ArrayList<ExpMeta>();
        // A malformed entry is logged and skipped, so the list can be shorter than the server
        // array, or empty, while the result still reports success.
        for (int i = 0; i < jExpArray.length(); ++i) {
            try {
                ExpMeta expMeta = JsonConfigParser.parseExpMeta((JSONObject) jExpArray.get(i));
                expMetas.add(expMeta);
            } catch (JSONException e) {
                ABTestLog.printException(e);
            } catch (IllegalArgumentException e) {
                ABTestLog.printException(e);
            }
        }

        prefetchResult.init(httpResponse.httpResultCode, resultCode, "", expMetas, defaultParams, localExpSuitesInfo);
        return prefetchResult;
    }

    @Override
    public SyncResult syncExperiments(RequestContext requestContext, ExpRecordList expRecords) {
        SyncResult syncResult =
                new SyncResult(requestContext.serverAddress, CommonUtils.getNetworkType(context));

        String requestURL;
        try {
            // Sync uses the v1 sync_exp endpoint, while prefetch uses v2 prefetch.
            requestURL = buildUrl(requestContext, "v1", "sync_exp");
        } catch (RuntimeException e) {
            ABTestLog.error(TAG, "syncExp: concatURLWithBasicParams, e=[%s]", e.getMessage());
            requestURL = "";
        }
        ABTestLog.debug(TAG, "syncExp: requestURL=[%s], requestContext=[%s]", requestURL, requestContext);

        HashMap<String, String> extHeaders = new HashMap<String, String>();
        try {
            addTokenHeader(requestContext, extHeaders);
        } catch (Exception e) {
            ABTestLog.printException(e);
        }

        RequestLauncher.HttpResponse httpResponse;
        try {
            // The body is built inside the try, so a JSONException from buildSyncBody is reported
            // the same way as one from the launch.
            httpResponse = RequestLauncher.launch(trustMeta, requestURL, buildSyncBody(expRecords), extHeaders);
        } catch (IOException e) {
            ABTestLog.printException(e);
            syncResult.setResult(-1, -1, "IOException: " + e.getMessage(), null);
            return syncResult;
        } catch (JSONException e) {
            ABTestLog.printException(e);
            syncResult.setResult(-1, -1, "JSONException: " + e.getMessage(), null);
            return syncResult;
        }
        ABTestLog.debug(TAG, "syncExp: response=[%s]", httpResponse);

        int httpResultCode = httpResponse.httpResultCode;
        if (httpResultCode != HttpURLConnection.HTTP_OK) {
            syncResult.setResult(httpResultCode, -1, "invalid http response code", null);
            return syncResult;
        }

        int resultCode = -1;
        JSONArray jExpArray = null;
        // Unlike prefetch, a result_code parsed before a missing result or exp key is kept in the
        // "empty result" reply.
        try {
            resultCode = httpResponse.jsonResponse.getInt("result_code");

            JSONObject jResultOb = httpResponse.jsonResponse.getJSONObject("result");
            jExpArray = jResultOb.getJSONArray("exp");
        } catch (JSONException e) {
            ABTestLog.printException(e);
        }

        if (jExpArray == null) {
            syncResult.setResult(httpResponse.httpResultCode, resultCode, "empty result", null);
            return syncResult;
        }

        ArrayList<SyncResultData> expSyncResultDatas = new ArrayList<SyncResultData>();
        // Only JSONException is caught per entry, while the prefetch loop also skips entries that
        // throw IllegalArgumentException.
        for (int i = 0; i < jExpArray.length(); ++i) {
            try {
                JSONObject jExpInfo = (JSONObject) jExpArray.get(i);
                SyncResultData syncResultData = JsonConfigParser.parseSyncResult(jExpInfo);
                expSyncResultDatas.add(syncResultData);
            } catch (JSONException e) {
                ABTestLog.printException(e);
            }
        }

        syncResult.setResult(httpResponse.httpResultCode, resultCode, "", expSyncResultDatas);
        return syncResult;
    }

    /**
     * Appends the fixed segments e/exp/<version>/<action> to the server address, keeping its
     * scheme, host and existing path; an address with path /api and arguments v2, prefetch gives
     * .../api/e/exp/v2/prefetch. An empty address or action throws RuntimeException, which both
     * callers catch.
     */
    private static String buildUrl(RequestContext requestContext, String version, String action) throws RuntimeException {
        if (TextUtils.isEmpty(requestContext.serverAddress)) {
            throw new RuntimeException("empty serverAddress");
        }

        if (TextUtils.isEmpty(action)) {
            throw new RuntimeException("empty path");
        }

        Uri.Builder builder = Uri.parse(requestContext.serverAddress).buildUpon();
        builder.appendPath("e");
        builder.appendPath("exp");
        builder.appendPath(version);
        builder.appendPath(action);

        return builder.build().toString();
    }

    private void recordPrefetchTime() {
        // Writes prefetch_timestamp once: only while it is still 0 and token_timestamp is above 0,
        // so the gap from token to prefetch goes to UsageReporter on the first successful prefetch
        // after a token and not again while the stored stamp is non-zero.
        long prefetchStamp = ABTestSettings.getInstance().getLongSetting("prefetch_timestamp", 0);
        if (prefetchStamp == 0 && ABTestSettings.getInstance().getLongSetting("token_timestamp", 0) > 0) {
            long nowStamp = System.currentTimeMillis();
            UsageReporter.recordPrefetchTokenDiff(nowStamp);
            ABTestSettings.getInstance().setLongSetting("prefetch_timestamp", nowStamp);
        }
    }

    /**
     * A null or empty token adds no header, so the request goes out without Token.
     */
    private void addTokenHeader(RequestContext requestContext, HashMap<String, String> extHeaders) {
        if (!TextUtils.isEmpty(requestContext.appToken)) {
            extHeaders.put("Token", requestContext.appToken);
        }
    }

    /**
     * Each record becomes exp_name and status, plus join_timestamp only when joined; a state other
     * than 0 or 1 gets no status key. For example, a record in state 1 sends exp_name and status
     * "abandoned" and no timestamp.
     */
    private JSONObject buildSyncBody(ExpRecordList expRecords) throws JSONException {
        JSONObject postJsonObj = new JSONObject();
        JSONArray jExpArray = new JSONArray();
        for (ExpRecord expRecord : expRecords.expRecords) {
            JSONObject jExpObj = new JSONObject();
            jExpObj.put("exp_name", expRecord.expName);
            // state 0: joined, state 1: abandoned
            if (expRecord.state == 0) {
                jExpObj.put("status", "joined");
            } else if (expRecord.state == 1) {
                jExpObj.put("status", "abandoned");
            }
            if (expRecord.state == 0) {
                jExpObj.put("join_timestamp", expRecord.joinTimestamp);
            }
            jExpArray.put(jExpObj);
        }
        postJsonObj.put("exps", jExpArray);
        return postJsonObj;
    }
}
