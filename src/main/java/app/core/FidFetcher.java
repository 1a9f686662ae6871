/*
 * Fetches a fid for an appid by posting the device id, any known bid and fid, and an MD5 sign.
 * requestFid lets one fetch run at a time through the static requesting flag. On a transport
 * failure or a non-200 reply it makes a single retry through requestFidAgain, which does not retry
 * again. A received fid is stored on the AppConfig of the appid named in the response, persisted
 * under "__fid_" plus that appid, and passed to the callback. Results arrive on HttpClient's pool
 * threads.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AppConfig;
import analytics.AppInfo;
import app.log.Logger;

public abstract class FidFetcher {
    /**
     * Set only by requestFid and cleared by the completion paths of the request and its retry;
     * volatile because those paths run on pool threads outside the lock.
     */
    private static volatile boolean requesting = false;

    /**
     * The sign is the MD5 of deviceId, appid, "eas" and "1" joined in that order. deviceId must
     * not be null, since the StringBuffer constructor throws on null. Blank bid and fid are left
     * out of the body.
     */
    private static String buildPostData(String appid, String deviceId, String bid, String fid) {
        JSONObject postData = new JSONObject();
        StringBuffer stringBuffer = new StringBuffer(deviceId);
        String sign =  stringBuffer.append(appid).append("eas").append("1").toString();
        sign = IdentityUtils.md5(sign);
        try {
            postData.putOpt("did", deviceId);
            if (StringUtils.isNotBlank(bid)) {
                postData.putOpt("bid", bid);
            }
            if (StringUtils.isNotBlank(fid)) {
                postData.putOpt("fid", fid);
            }
            postData.putOpt("sign", sign);
        } catch (JSONException e) {
            Logger.error("put error:" + e.getMessage());
        }
        String dataStr = postData.toString();
        Logger.debug("getPostDatas data:" + dataStr);
        return dataStr;
    }


    /**
     * The synchronized method plus the flag check means concurrent callers start only one fetch.
     * The lock is released once the request is queued, not when it finishes. With no network the
     * method returns without calling the callback and without touching the flag.
     */
    public static synchronized void requestFid(String appid, String requestType, FidCallback callback) {
        if (NetworkHelper.getInstance().isNetworkAvailable()) {
            // A call made while a fetch is in flight sends nothing and reports an error at once,
            // on the caller's thread.
            if (!requesting) {
                requesting = true;
                String deviceId = AppInfo.getInstance().deviceId;
                String bid = AppConfig.getInstance(appid).bid;
                String fid = AppConfig.getInstance(appid).fid;
                Logger.debug("fid request Type：" + requestType);
                String dataStr = buildPostData(appid, deviceId, bid, fid);
                HttpClient.post(HttpClient.getUrlForAppidCom("FID", appid), null, dataStr, false, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(HttpClient.HttpResponse resp) {
                        // HttpClient routes only 2xx codes here, so this branch sees 201 to 299
                        // (for example 204) and treats them as a failure with one retry.
                        if (resp.statusCode != 200) {
                            FidFetcher.requestFidAgain(appid, callback);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(resp.body);
                                String fid = jsonObject.optString("fid");
                                String responseAppid = jsonObject.optString("appid");
                                if (!StringUtils.isBlank(fid)) {
                                    // The appid is taken from the response, not from the request,
                                    // so the stored fid is filed under whatever appid the reply
                                    // names.
                                    AppConfig.getInstance(responseAppid).fid = fid;
                                    CounterHolder.getCounterStore().putString("__fid_" + responseAppid, fid);
                                    if (null != callback) {
                                        callback.onFid(fid);
                                    }
                                    Logger.debug("http request onSuccess :" + jsonObject.toString());
                                    requesting = false;
                                } else {
                                    // A blank fid reports an error, is not retried and ends the fetch.
                                    Logger.debug("error: http request fid is null ");
                                    if (null != callback) {
                                        callback.onFidError("error: http request fid is null");
                                    }
                                    requesting = false;
                                }
                            } catch (Exception e) {
                                requesting = false;
                                Logger.error(e.getMessage());
                                if (null != callback) {
                                    callback.onFidError(e.getMessage());
                                }
                            }
                        }
                    }
                    @Override
                    public void onFailure(HttpClient.HttpResponse errResp) {
                        // Transport errors (status 0) and codes outside 200 to 299 both arrive
                        // here and lead to exactly one retry.
                        FidFetcher.requestFidAgain(appid, callback);
                        Logger.debug(" http request onError: " + errResp.error);
                    }
                });
            } else {
                Logger.debug("重复请求fid" + requestType);
                if (null != callback) {
                    callback.onFidError("fid request dumpty" + requestType);
                }
            }
        }
    }


    /**
     * Second and last attempt. It does not check or set the flag on entry, but it clears the flag
     * on every outcome so a later requestFid can start. Unlike the first attempt, a 200 reply is
     * accepted without a blank check, so an empty fid is stored and passed to onFid.
     */
    public static void requestFidAgain(String appid, FidCallback callback) {
        if (NetworkHelper.getInstance().isNetworkAvailable()) {
            String deviceId = AppInfo.getInstance().deviceId;
            String bid = AppConfig.getInstance(appid).bid;
            String fid = AppConfig.getInstance(appid).fid;
            String dataStr = buildPostData(appid, deviceId, bid, fid);
            HttpClient.post(HttpClient.getUrlForAppidCom("FID", appid), null, dataStr, false, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(HttpClient.HttpResponse resp) {
                    if (resp.statusCode == 200) {
                        try {
                            // 解析响应
                            JSONObject jsonObject = new JSONObject(resp.body);
                            String fid = jsonObject.optString("fid");
                            String responseAppid = jsonObject.optString("appid");
                            AppConfig.getInstance(responseAppid).fid = fid;
                            CounterHolder.getCounterStore().putString("__fid_" + responseAppid, fid);
                            // 打印 或者 使用解析结果到SDK
                            Logger.debug("two fid http request onSuccess :" + jsonObject.toString());
                            if (null != callback) {
                                callback.onFid(fid);
                            }
                            requesting = false;
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                            requesting = false;
                            if (null != callback) {
                                callback.onFidError(e.getMessage());
                            }
                        }
                    } else {
                        // Codes from 201 to 299 other than 200 end here with an error and no
                        // further attempt.
                        requesting = false;
                        if (null != callback) {
                            callback.onFidError("isNetworkAvailable error not 200");
                        }
                    }
                }
                @Override
                public void onFailure(HttpClient.HttpResponse resp) {
                    Logger.debug("two fid http request onError: " + resp.error);
                    requesting = false;
                    if (null != callback) {
                        callback.onFidError("two fid http request onError: " + resp.error);
                    }
                }
            });
        } else {
            // Reached when the network is unavailable at retry time; the error callback runs
            // before the flag is cleared.
            if (null != callback) {
                callback.onFidError("isNetworkAvailable error");
            }
            requesting = false;
        }
    }

    /**
     * Receives the fetch result. Calls that follow an HTTP reply come on a pool thread, while the
     * duplicate-request error runs on the caller's thread inside requestFid.
     */
    public interface FidCallback {
        void onFid(String fid);

        void onFidError(String errorMsg);
    }
}
