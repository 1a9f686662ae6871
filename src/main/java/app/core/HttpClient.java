/*
 * Runs HTTP requests off the caller's thread and chooses request URLs by type key. post and get
 * pass a method, URL, headers, body and gzip flag to enqueue, which runs doRequest on a fixed
 * pool. It then calls onSuccess for 2xx codes and onFailure for anything else, including the
 * status 0 left when the request throws. The URL helpers pick the inland or global host set from
 * AppInfo.inland. They switch data URLs to a test host when environment is 0 or checkTestDevice
 * matches, and checkTestDevice itself writes environment on the shared AppInfo.
 */
package app.core;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import analytics.AppInfo;
import analytics.DataAgent;
import app.log.Logger;

public abstract class HttpClient {
    /**
     * Eight threads cap the number of requests in flight; further tasks wait in the pool's
     * unbounded queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(8);
    public interface HttpCallback {
        void onSuccess(HttpResponse resp);
        void onFailure(HttpResponse resp);
    }

    /**
     * After an exception, statusCode stays 0, body stays null and error holds the message; after a
     * reply, error is null.
     */
    public static class HttpResponse {
        public int statusCode;
        public String body;
        public String error;
    }

    /**
     * The gzip stream must be closed before toByteArray so its trailer is written. The result is
     * Base64 text, so its UTF-8 length in doRequest equals its character count. Input bytes come
     * from the platform default charset.
     */
    public static String gzipEncode(String content) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(content.getBytes().length);
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(content.getBytes());
        gzip.close();
        byte[] bytes = bos.toByteArray();
        bos.close();
        return new String(Base64Encoder.encode(bytes));
    }

    /**
     * callback must not be null: enqueue calls it without a check, and the resulting exception is
     * lost inside the pool.
     */
    public static void post(String url,
                            Map<String, String> headers, String requestData,
                            boolean encode, HttpCallback callback) {
        enqueue("POST", url,  headers,  requestData, encode, callback) ;
    }

    /**
     * Pass null requestData: output is enabled only for POST, so a GET body makes getOutputStream
     * throw, which ends in onFailure with status 0.
     */
    public static void get(String url,
                            Map<String, String> headers, String requestData,
                            boolean encode, HttpCallback callback) {
        enqueue("GET", url,  headers,  requestData, encode, callback) ;
    }

    /**
     * Switches environment to 0 when the agent is ready or the device id appears in
     * testDeviceIds. Nothing here sets it back, so later URLs and the __environment field stay in
     * test mode.
     */
    public static boolean checkTestDevice() {
        // Both checks always run, so the result is true if the agent is ready or the device id is
        // listed, or both.
        boolean testMode = false;
        if (DataAgent.isReady()) {
            AppInfo.getInstance().environment = 0;
            Logger.debug("TestDevice 设置为测试模式 __environment = 0 ；使用方法开启，注意正式包须关闭");
            testMode = true;
        }
        if (null != AppInfo.getInstance().testDeviceIds && AppInfo.getInstance().testDeviceIds.size() > 0) {
            List<String> list = AppInfo.getInstance().testDeviceIds;
            // Exact, case-sensitive comparison against the current device id.
            for (String did : list) {
                if (did.equals(AppInfo.getInstance().deviceId)) {
                    AppInfo.getInstance().environment = 0;
                    Logger.debug("TestDevice 设置为测试模式 __environment = 0 ;did方式开启 did = " + did);
                    testMode = true;
                }
            }
        } else {
            Logger.debug("TestDevice 当前设备列表为空");
        }
        return testMode;
    }


    /**
     * Resolves a URL by type key. With inland set it defers to getUrlFor and returns without
     * logging here; otherwise only "REG" is known and any other key yields null.
     */
    public static String getUrl(String url) {
        String getUrl;
        if (AppInfo.getInstance().inland) {
            return HttpClient.getUrlFor(url);
        } else {
            if (url.equals("REG")) {
                getUrl = "https://spatial.analytics-global.example/egs";
            } else {
                getUrl =  null;
            }
        }
        Logger.debug("http request getUrl url TYPE:" + url + " URL:" + getUrl);
        return getUrl;
    }

    /**
     * Inland variant: "REG" maps to the inland host and every other key maps to null.
     */
    public static String getUrlFor(String url) {
        String getUrl;
        if (url.equals("REG")) {
            getUrl = "https://spatial.analytics-cn.example/egs";
        } else {
            getUrl =  null;
        }
        Logger.debug("http request getUrl_For url TYPE:" + url + " URL:" + getUrl);
        return getUrl;
    }

    /**
     * Returns null for unknown types. In test mode (environment 0 or a matching test device) the
     * data URLs use the test hosts.
     */
    public static String getUrlForAppidCom(String url, String appid) {
        String getUrl;
        if (AppInfo.getInstance().inland) {
            return HttpClient.getUrlForAppidInland(url, appid);
        } else {
            if (url.equals("CONFIG")) {
                getUrl = "https://epcfg.analytics-global.example/sapi/v5/config/" + appid;
            } else if (url.equals("V5DATA")) {
                // The data URLs end with the appKey, not the appid; the appid only appears in the
                // CONFIG and FID paths.
                String v5Address = AppInfo.logUrl;
                if (0 == AppInfo.getInstance().environment) {
                    Logger.debug("当前是v5测试地址:" + "https://e5log1.analytics-global.example/track/test/");
                    v5Address = "https://e5log1.analytics-global.example/track/test/";
                } else if (checkTestDevice()){
                    Logger.debug("TestDevice 测试模式 v5测试地址:" + "https://e5log1.analytics-global.example/track/test/");
                    v5Address = "https://e5log1.analytics-global.example/track/test/";
                }
                getUrl = v5Address + AppInfo.getInstance().appKey;
            } else if (url.equals("V3DATA")) {
                String v3Address = AppInfo.reportUrl;
                if (0 == AppInfo.getInstance().environment) {
                    Logger.debug("当前是v3测试地址:" + "https://e3log1.analytics-global.example/track/test/");
                    v3Address = "https://e3log1.analytics-global.example/track/test/";
                } else if (checkTestDevice()){
                    Logger.debug("TestDevice 测试模式 v3测试地址:" + "https://e3log1.analytics-global.example/track/test/");
                    v3Address = "https://e3log1.analytics-global.example/track/test/";
                }
                getUrl = v3Address + AppInfo.getInstance().appKey;
            } else if (url.equals("FID")) {
                getUrl = "https://epcfg.analytics-global.example/sapi/v5/1/" + appid;
            } else {
                getUrl =  null;
            }
        }
        Logger.debug("http request getUrlForappid com url TYPE:" + url + " URL:" + getUrl);
        return getUrl;
    }


    /**
     * Inland counterpart of getUrlForAppidCom with the test checks in the opposite order:
     * environment 0 goes straight to the test base, and otherwise checkTestDevice decides. Unknown
     * keys yield null.
     */
    public static String getUrlForAppidInland(String url, String appid) {
        String getUrl;
        if (url.equals("CONFIG")) {
            getUrl =  "https://epcfg.analytics-cn.example/sapi/v5/config/" + appid;
        }  else if (url.equals("V5DATA")) {
            // The inland V5DATA base comes from AppInfo.logUrlCn.
            String v5Address = AppInfo.logUrlCn;
            if (0 != AppInfo.getInstance().environment) {
                if (checkTestDevice()){
                    Logger.debug("TestDevice 测试模式 v5测试地址:" + "https://e5log1.analytics-cn.example/track/test/");
                    v5Address = "https://e5log1.analytics-cn.example/track/test/";
                }
            } else {
                v5Address = "https://e5log1.analytics-cn.example/track/test/";
            }
            getUrl =  v5Address + AppInfo.getInstance().appKey;
        } else if (url.equals("V3DATA")) {
            String v3Address = AppInfo.reportUrl;
            if (0 != AppInfo.getInstance().environment) {
                if (checkTestDevice()){
                    Logger.debug("TestDevice 测试模式 v3测试地址:" + "https://e3log1.analytics-global.example/track/test/");
                    v3Address = "https://e3log1.analytics-global.example/track/test/";
                }
            } else {
                v3Address = "https://e3log1.analytics-global.example/track/test/";
            }
            getUrl =  v3Address + AppInfo.getInstance().appKey;
        } else if (url.equals("FID")) {
            getUrl =  "https://epcfg.analytics-cn.example/sapi/v5/1/" + appid;
        }else {
            getUrl =  null;
        }
        Logger.debug("http request getUrlForAppid_Inland url TYPE:" + url + " URL:" + getUrl);
        return getUrl;
    }



    /**
     * 在线程池中异步执行请求并回调结果
     */
    private static void enqueue(final String method, final String url,
                                final Map<String, String> headers,
                                final String requestData,
                                final boolean encode, final HttpCallback callback) {
        // Runs on a pool thread. A code from 200 to 299 counts as success: 204 goes to onSuccess,
        // while 304, 404 or the 0 left by an exception go to onFailure.
        Runnable r = () -> {
            HttpResponse resp = doRequest(method,url,  headers,requestData, encode);
            if (resp.statusCode >= 300 || resp.statusCode < 200) {
                //  # 判断请求是否成功;大于 300 小于 200, 500, 400 等校验功能
                //失败
                callback.onFailure(resp);
            } else {
                //成功
                callback.onSuccess(resp);
            }
        };
        // The Future is discarded, so an exception thrown by a callback stays inside it and
        // reaches neither the caller nor the log.
        executor.submit(r);
    }

    /**
     * 执行实际的 HTTP 请求
     */
    private static HttpResponse doRequest(String method, String url,
                                          Map<String, String> headers,
                                          String requestData, boolean encode) {
        HttpResponse resp = new HttpResponse();
        OutputStream raw = null;
        BufferedOutputStream out = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 30 seconds each for connecting and for waiting on data.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);

            if ("POST".equals(method)) {
                conn.setDoOutput(true);
            }

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // The length is counted in UTF-8 bytes, not chars: "é" is one char but two bytes.
            // Fixed-length mode must be set before getOutputStream, and the bytes written must
            // match it exactly.
            if(requestData !=null) {
                String payload = encode ? gzipEncode(requestData) : requestData;
                int contentLength = payload.getBytes("UTF-8").length;
                conn.setFixedLengthStreamingMode(contentLength);
                raw = conn.getOutputStream();
                out = new BufferedOutputStream(raw);
                out.write(payload.getBytes("UTF-8"));
                out.flush();
            }

            // When no body was written, this call is what sends the request.
            int code = conn.getResponseCode();
            // For error codes where getInputStream throws FileNotFoundException, the error stream
            // is read instead, so the body carries the server's error text.
            try {
                in = conn.getInputStream();
            } catch (FileNotFoundException E) {
                in = conn.getErrorStream();
            }
            byte[] bytes = readAll(in);
            in.close();
            String body = new String(bytes, "UTF-8");

            // The code is recorded only after the body is read, so any exception before this point
            // leaves statusCode at 0 and routes the call to onFailure.
            resp.statusCode = code;
            resp.body = body;
        } catch (Exception e) {
            resp.error = e.getMessage();
        } finally {
            closeQuietly(out, raw, in, conn);
        }
        return resp;
    }

    /**
     * Reads in 8 KB chunks until end of stream and returns all the bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, n);
        }
        bos.flush();
        return bos.toByteArray();
    }

    /**
     * Each resource is closed in its own try, so one failure does not skip the rest. The buffered
     * stream is closed before the raw stream it wraps, and the input stream, already closed in
     * doRequest, is closed again without effect.
     */
    private static void closeQuietly(BufferedOutputStream out, OutputStream raw, InputStream in, HttpURLConnection conn) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        if (raw != null) {
            try {
                raw.close();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception e) {
                Logger.warn(e.getMessage());
            }
        }
    }
}
