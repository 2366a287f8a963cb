/*
 * Builds and sends HTTP GET requests against a base address, and returns a configured connection,
 * a response stream, the body as text, or the body parsed as JSON into a map. Each request goes
 * through makeUrl, which joins the base address and path and turns the parameter map into a query
 * string. Before that, either the stored user's token or the device id is added to the map.
 * Entries under the "header" key become request headers and never appear in the query. getMapData
 * calls getStringData, which calls getHttpInputStream, so no network, an error status or a failed
 * read ends as null or an empty string rather than an exception.
 */
package com.selvirex.util;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selvirex.database.dao.ConfigDao;
import com.selvirex.database.dao.UserDao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /*
    * 设置HttpRequest的参数
    *
    * @param context
    * @param path  请求路径
    * @param params 参数（包括header参数）
    * @param method 请求的方法
    * */
    public static HttpURLConnection getHttpURLConnection(Context context, String path, Map<String, Object> params, String method) throws Exception {
        // Returns null without building anything when the device reports no network, so callers
        // must check for null.
        if(!PhoneUtil.isNetworkAvailable(context)) {
            showNetworkError(context, 0);
            return null;
        }
        String server = getBaseUrl(context);
        UserDao userDao = new UserDao(context);
        Map<String, Object> user = userDao.findOne();
        // A user with a non-empty token is identified by that token, otherwise by the device id.
        // Either value is written into the caller's map, which must be non-null and modifiable.
        if(user!=null&&!user.get("token").equals("")){
            params.put("token",user.get("token"));
        }else{
            params.put("deviceId", PhoneUtil.getDeviceId(context));
        }
        String urlPath = makeUrl(server, path, params);
        // 不记录查询参数，避免token写入日志
        Log.d(TAG, "urlPath:"+(urlPath.contains("?") ? urlPath.substring(0, urlPath.indexOf("?")) : urlPath));
        URL url = new URL(urlPath);
        // openConnection does not contact the server yet, so every property below must be set
        // before the response code or stream is read.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setDoInput(true);
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("User-Agent","app_android");
        /**
         * 设置header参数
         */
        if(params!=null&&params.containsKey("header")){
            // The header entry must be a map of strings. Each pair becomes a request header and
            // replaces a default set above when the key matches, e.g. a "User-Agent" entry
            // replaces the fixed one.
            Map<String, String> header = (Map<String, String>)params.get("header");
            for(String key: header.keySet()){
                conn.setRequestProperty(key, header.get(key));
            }
        }
        // Connect and read timeouts are both 5000 ms, so a stalled server makes the later response
        // read fail after about five seconds.
        conn.setUseCaches(false);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        return conn;
    }
    /*
    * get方式设置httpRequest请求
    * */
    public static HttpURLConnection getHttpURLConnection(Context context, String path, Map<String, Object> params) throws Exception {
        HttpURLConnection conn = getHttpURLConnection(context, path, params, "GET");
        // 999 is a sentinel: if reading the response code throws, the code stays 999 and the check
        // below returns null.
        int code = 999;
        try{
            code = conn.getResponseCode();
        }catch (Exception e){
            Log.e(TAG, "\u7f51\u7edc\u8d85\u65f6", e);
            showNetworkError(context,1);
        }
        Log.d(TAG,"code result\u4e3a" + code);
        // 请求出错时，返回null
        if (code >= 400) {
            // A status of 400 or higher, e.g. 404 or 500, returns null; lower statuses return the
            // connection for the caller to read.
            conn = null;
        }
        return conn;
    }
    /*
    * 获得响应流
    * */
    public static InputStream getHttpInputStream(Context context, String path, Map<String, Object> params) throws Exception {
        // Repeats the setup of the four-argument getHttpURLConnection, but also accepts a null
        // params map and applies setHttpsProperty to HTTPS connections.
        if(!PhoneUtil.isNetworkAvailable(context)) {
            showNetworkError(context, 0);
            return null;
        }
        String server = getBaseUrl(context);
        UserDao userDao = new UserDao(context);
        Map<String, Object> user = userDao.findOne();
        if(params==null){
            params = new HashMap<String, Object>();
        }
        if(user!=null&&!user.get("token").equals("")){
            params.put("token",user.get("token"));
        }else{
            params.put("deviceId", PhoneUtil.getDeviceId(context));
        }
        String urlPath = makeUrl(server, path, params);
        URL url = new URL(urlPath);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            setHttpsProperty(context, conn);
        }
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("User-Agent","app_android");
        /**
         * 设置header参数
         */
        if(params!=null&&params.containsKey("header")){
            Map<String, String> header = (Map<String, String>)params.get("header");
            for(String key: header.keySet()){
                conn.setRequestProperty(key, header.get(key));
            }
        }
        conn.setUseCaches(false);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        int code = 999;
        try{
            code = conn.getResponseCode();
        }catch (Exception e){
            Log.e(TAG, "\u7f51\u7edc\u8d85\u65f6", e);
            showNetworkError(context,1);
        }

        // The stream is returned only for statuses below 400. An error status, a failed connection
        // or a failed getInputStream all end in null, and the caller must close a returned stream.
        if (code < 400) {
            try{
                return conn.getInputStream();
            }catch(Exception e){
                Log.e(TAG, "\u7f51\u7edc\u8d85\u65f6", e);
                showNetworkError(context,1);
            }
        }
        return null;
    }

    /**
     * Initialises a TLS context with null key and trust managers, which selects the platform
     * defaults, and installs its socket factory. If the context cannot be created, the connection
     * keeps its default factory.
     */
    private static void setHttpsProperty(Context context, URLConnection conn) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sslContext
                    .init(null, null, null);
            HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(sslContext
                    .getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    private static void showNetworkError(Context context,int type) {
    }
    /*
    * 得到字符串格式数据
    * */
    public static String getStringData(Context context, String path, Map<String, Object> params) throws Exception {
        // A null stream, from no network or an error status, falls through to the empty string at
        // the end.
        InputStream is = getHttpInputStream(context, path, params);
        if(is!=null){
            try{
                // readUTF8Stream reads to end of stream and closes it, so the whole body is held
                // in memory.
                String result =  readUTF8Stream(is);
                Log.d(TAG,"request path is --->:" + path);
                if(params!=null){
                    // 只记录参数名，避免token写入日志
                    Log.d(TAG,"request params is --->:" + params.keySet());
                }
                Log.d(TAG,"request result is --->:" + result);
                is.close();
                return result;
            }catch(Exception e){
                Log.e(TAG, "\u7f51\u7edc\u8d85\u65f6", e);
                showNetworkError(context,1);
            }
        }
        return "";
    }
    /*
    * 得到map格式
    * */
    public static Map<String, Object> getMapData(Context context, String path, Map<String, Object> params) throws Exception {
        String data = getStringData(context, path, params);
        Map<String, Object> map = null;
        ObjectMapper mapper = null;
        // A blank body returns null without parsing. Otherwise the body must be a JSON object, and
        // Jackson's parse errors propagate to the caller.
        if(StringUtils.isNoneBlank(data)){
            mapper = new ObjectMapper();
            map = mapper.readValue(data, Map.class);
        }
        return map;
    }
    /*
    * 获取参数格式
    * */
    private static String makeStringParams(Map<String, Object> params) throws Exception {
        // Pairs are built in the map's iteration order. Only values are URL-encoded, and
        // String.valueOf turns a null value into "null". Example: {"a": 1, "b": "x y"} gives
        // a=1&b=x+y.
        List<String> queryString = new ArrayList<String>();
        for (String key : params.keySet()) {
            // The header entry is skipped in any letter case because it is sent as request headers
            // instead.
            if(!key.equalsIgnoreCase("header")){
                queryString.add(key + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        }
        return StringUtils.join(queryString, "&");
    }
    /*
    * 组装url
    * */
    private static String makeUrl(String server, String path, Map<String, Object> params) throws Exception {

        String url = "";
        // An absolute http or https path ignores the server address.
        if(path.startsWith("http://")||path.startsWith("https://")){
            url = path;
            if(params!=null &&params.size()>0){
                // The whole query string is URL-encoded a second time and sent as a single info
                // parameter, e.g. a=1&b=x+y becomes ?info=a%3D1%26b%3Dx%2By.
                String strParams = URLEncoder.encode(makeStringParams(params), "UTF-8");
                url += "?info="+strParams;
            }
        }else{
            if (StringUtils.isNotBlank(server) && StringUtils.isNotBlank(path)) {
                if(!server.startsWith("http://")&&!server.startsWith("https://")){
                    server = "http://" + server;
                }
                if (!server.endsWith("/")) {
                    server += "/";
                }
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                url = server + path;
                if(params!=null && params.size()>0){
                    String strParams = null;
                    // For paths starting with login, the token is removed from the caller's own
                    // map before encoding.
                    if(path.startsWith("login")){
                        if(params.containsKey("token")){
                            params.remove("token");
                        }
                        strParams = makeStringParams(params);
                    } else{
                        strParams = makeStringParams(params);
                    }
                    // A path that already carries a query is extended with &; otherwise ? starts
                    // the query.
                    if (url.contains("?")) {
                        url += "&" + strParams;
                    } else {
                        url += "?" + strParams;
                    }
                }
            }else{
                // A blank server or path throws instead of producing a partial URL.
                throw new Exception("parameter error");
            }
        }
        return url;
    }

    private static Map<String, Object> getSysConfig(Context context){
        ConfigDao config = new ConfigDao(context);
        return config.findOne();
    }

    /**
     * Returns a constant without reading the context, so every relative path resolves against the
     * same host.
     */
    public static String getBaseUrl(Context context){
        return "http://reader.example";
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes it, and only then
     * decodes all bytes with the given charset. A multi-byte character split across chunks
     * therefore still decodes correctly.
     */
    public static String readStream(InputStream is, String charset) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = -1;
        byte[] buf = new byte[1024];
        while ((len = is.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        is.close();
        return new String(baos.toByteArray(), charset);
    }

    public static String readUTF8Stream(InputStream is) throws Exception {
        return readStream(is, "UTF-8");
    }

}
