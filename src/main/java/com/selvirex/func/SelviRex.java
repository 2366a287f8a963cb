/*
 * Helper methods for an Android reader app that share one stored Context: storage folders, bitmap
 * loading, scaling, circular cropping and PNG saving, generated cover images, escaping of special
 * chars, dp and px conversion, and HTTP downloads. getRootPath builds and creates the app folder
 * on every call, and the file, cover and banner path methods each add one more folder under it.
 * The cover builders decode a default cover resource to fix the output size, draw on a Canvas,
 * then hand the result to saveBitmapToFile, which scales it to that same size and writes a PNG.
 * The network methods block while reading, so Android requires them to run off the main thread.
 */
package com.selvirex.func;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SelviRex {
    /**
     * Context used by every method that takes none as an argument, for the package name,
     * resources, system services and toasts.
     */
    private Context mcontext;
    public SelviRex(Context context)
    {
        mcontext = context;
    }
    /**
     * The boxed Float is unboxed into lp.alpha, so a null alpha throws NullPointerException;
     * setAttributes must run after lp is changed or the new alpha does not apply.
     */
    public void darkenBackground(Float alpha, Window window) {

        WindowManager.LayoutParams lp = window.getAttributes();

        lp.alpha = alpha;

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        window.setAttributes(lp);
    }

    /**
     * Thresholds are 1024, 1024² and 1024³; DecimalFormat "#" rounds to a whole number using
     * HALF_EVEN, so 1536 bytes gives 1.5, shown as "2K", while 2560 gives 2.5, shown as "2K" too.
     * A negative size falls into the first branch, e.g. -5 gives "-5B".
     */
    public String formatFileSize(long filesize) {
        DecimalFormat df = new DecimalFormat("#");
        String fileSizeString = "";
        if (filesize < 1024) {
            fileSizeString = df.format((double) filesize) + "B";
        } else if (filesize < 1048576) {
            fileSizeString = df.format((double) filesize / 1024) + "K";
        } else if (filesize < 1073741824) {
            fileSizeString = df.format((double) filesize / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) filesize / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * Each level is created with mkdir rather than mkdirs, so the steps must stay in this order
     * for every parent to exist before its child; mkdir results are ignored and the path is
     * returned even if creation failed. The result ends with a slash, so callers append names
     * directly.
     */
    public String getRootPath()
    {
        String strPath = Environment.getExternalStorageDirectory().toString();
        strPath += "/Android/";
        File file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }
        strPath += "data/";
        file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }
        String packageName = mcontext.getPackageName();
        strPath += packageName;
        file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }
        strPath += "/ycanPDFReader/";
        file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return strPath;
    }

    /**
     * Paints an opaque anti-aliased circle into a fresh ARGB_8888 bitmap and then draws the source
     * with SRC_IN, so only source pixels lying under the circle survive. The radius is the larger
     * half-side: for 100x60 the circle is centred at (50,30) with radius 50, so at the top row
     * only x 10 to 90 remain; a square source gives an inscribed disc.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap)
    {
        final Bitmap outputBmp = Bitmap
                .createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final Canvas canvas = new Canvas(outputBmp);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        final int halfWidth = bitmap.getWidth() / 2;
        final int halfHeight = bitmap.getHeight() / 2;

        canvas.drawCircle(halfWidth, halfHeight,
                Math.max(halfWidth, halfHeight), paint);

        // SRC_IN keeps the source only where the destination already has alpha, which is why the
        // circle has to be drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outputBmp;
    }

    //指定bitmap的宽高
    public Bitmap getLocalBitmap(Bitmap Orgbitmap, int DefaultbmpW, int DefaultbmpH) {
        // Returns the input object unchanged when either target size is zero, and null only if
        // scaling throws. The x and y factors are computed on their own, so aspect ratio is not
        // kept: 200x100 scaled to 50x50 uses sx 0.25 and sy 0.5.
        Bitmap resizeBmp = null;
        try {
            int bmpW = Orgbitmap.getWidth(); // 得到图片的宽，高
            int bmpH = Orgbitmap.getHeight();
            if ((DefaultbmpW != 0) && (DefaultbmpH != 0)) {
                Matrix matrix = new Matrix();
                float sx = ((float) DefaultbmpW / bmpW);//计算缩放比例
                float sy = ((float) DefaultbmpH / bmpH);
                matrix.postScale(sx, sy);//设置缩放
                resizeBmp = Bitmap.createBitmap(Orgbitmap, 0, 0, bmpW, bmpH, matrix,
                        true);
            } else
                resizeBmp = Orgbitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resizeBmp;
    }

    public void HideNavigationBar(View DecorView)
    {
    }

    /**
     * Masks out the size bits of screenLayout; the size constants increase with screen size, so
     * both LARGE and XLARGE count as a tablet.
     */
    public boolean isTabletDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Works per UTF-16 char, not per code point, so both halves of a surrogate pair are escaped on
     * their own: "a" followed by U+1F600 (chars d83d, de00) becomes "a{d83d}{de00}". getEmoji
     * turns such tokens back into chars.
     */
    public String getEmojiToStr(String strdata) {
        int length = strdata.length();
        String strResult = "";
        for (int i = 0; i < length; i++) {
            char codePoint = strdata.charAt(i);
            // 如果非emoji表情，返回字符串原有的数据
            if (!isEmojiCharacter(codePoint)) {
                strResult = strResult + codePoint;
                // 如果是emoji表情
            } else {
                // 获得被过滤的emoji表情的十六进制形式
                String emoji = "{" + Integer.toHexString(codePoint) + "}";
                strResult = strResult + emoji;
            }
        }
        return strResult;
    }

    // 判断是否为emoji表情
    public boolean isEmojiCharacter(char codePoint) {
        // True for control chars below 0x20 except NUL, tab, LF and CR, for the surrogate range
        // 0xD800 to 0xDFFF, and for 0xFFFE and 0xFFFF; NUL returns false, so getEmojiToStr copies
        // it unchanged.
        return (codePoint != 0x0) && (codePoint != 0x9) && (codePoint != 0xA) && (codePoint != 0xD)
                && ((codePoint < 0x20) || (codePoint > 0xD7FF)) && ((codePoint < 0xE000) || (codePoint > 0xFFFD))
                && ((codePoint < 0x10000) || (codePoint > 0x10FFFF));
    }

    /**
     * A lazy regex finds each "{...}" token, parses its body as hex and replaces every occurrence
     * of that token with the resulting char; a body that is not hex throws NumberFormatException,
     * which is caught, leaving the token as it was. The (char) cast keeps only the low 16 bits, so
     * four-digit tokens like those from getEmojiToStr round-trip: "a{d83d}{de00}" rebuilds the
     * original surrogate pair. Braced hex already present in user text is converted too.
     */
    public String getEmoji(String strdata)
    {
        String strEmoji = strdata;
        String rep = "\\{(.*?)\\}";
        Pattern p = Pattern.compile(rep);
        Matcher m = p.matcher(strdata);

        while (m.find()) {
            String strCode = m.group().toString();
            String strHex = strCode.substring(1,strCode.length()-1);
            try {
                int unicodeInt = Integer.parseInt(strHex, 16);
                String strChar = String.valueOf((char) unicodeInt);
                strEmoji = strEmoji.replace(strCode,strChar);
            }catch(Exception e)
            {
                e.printStackTrace();
            }

        }

        return strEmoji;
    }

    /**
     * Returns null for a malformed URL, for an IOException, or when decodeStream cannot decode the
     * body; no timeouts are set, so the call waits as long as the platform defaults allow.
     */
    public Bitmap urltobmp(String url)
    {
        URL fileUrl = null;
        Bitmap bitmap = null;
        try {
            fileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return bitmap;
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Deletes any existing file, then writes a PNG; PNG is lossless, so the quality value 90 does
     * not change the output. If the parent folder is missing, the FileNotFoundException is printed
     * and nothing is written.
     */
    public void bmptopath(String filePath, Bitmap bmp)
    {
        File f = new File(filePath);
        if (f.exists())
        {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex chars, or null if either exception
     * occurs; a null url throws NullPointerException.
     */
    public String makeUrlpath(String url)
    {
        String s = null;
        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("MD5").digest(
                    url.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return s;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return s;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // b & 0xFF turns a signed byte into 0 to 255 (byte -1 gives "ff"), and the padding
            // zero is needed because toHexString drops leading zeros: 0x0A gives "a", padded to
            // "0a".
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        s = hex.toString();
        return s;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: 11dp at density
     * 1.5 is 16.5, plus 0.5 gives 17.
     */
    public int dip2px(Context context,  float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in the other direction: 25px at density 2.0 is 12.5, plus 0.5 gives 13.
     */
    public int px2dip(Context context,float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns the installed versionCode as a decimal string, or "" when the package lookup throws.
     */
    public String getVersion() {
        try {
            PackageManager manager = mcontext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mcontext.getPackageName(), 0);
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates the update folder under the root path, or empties it of its plain files, then
     * streams the response body into one fixed file name. The File is returned whether or not the
     * download succeeded, so callers must check its contents before use.
     */
    public File downLoadUpdateApp(String httpUrl)
    {
        String strAppUpdataDir = getRootPath()+"/update";
        File tmpFile = new File(strAppUpdataDir);
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }else{
            File[] childFile = tmpFile.listFiles();
            for (int i = 0; i < childFile.length; i++) {
                childFile[i].delete();
            }
        }
        File file = new File(strAppUpdataDir+"/"+"dravonix.apk");
        try {
            URL url = new URL(httpUrl);
            try {
                HttpURLConnection conn = (HttpURLConnection) url
                        .openConnection();
                // Only the connect phase is bounded, to 6000 ms; no read timeout is set.
                conn.setConnectTimeout(6000);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                // getInputStream opens the connection itself, so the later connect() call does not
                // open a second one.
                InputStream is = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buf = new byte[256];
                int numRead = 0;
                boolean quitDownLoad = false;
                double count = 0;

                conn.connect();
                if (conn.getResponseCode() < 400) {
                    // Copies in 256-byte chunks until read returns -1 at end of stream or 0; the
                    // count and quitDownLoad values are not changed inside the loop.
                    while ((count <= 100) && (quitDownLoad == false)) {
                        if (is != null) {
                            numRead = is.read(buf);
                            if (numRead <= 0) {
                                break;
                            } else {
                                fos.write(buf, 0, numRead);
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    Toast.makeText(mcontext, "连接超时", Toast.LENGTH_SHORT).show();
                }
                conn.disconnect();
                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns null when the file does not exist; otherwise decodeStream gives null for data that
     * is not an image, which CreateBmpFromOther relies on to skip a tile.
     */
    public Bitmap getBmpFromPath(String filePath)
    {
        FileInputStream input = null;
        try{
            File f = new File(filePath);
            if (!f.exists())
            {
                return null;
            }else{
                input = new FileInputStream(f);
            }
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }
        return BitmapFactory.decodeStream(input);
    }

    /**
     * filename is relative to the cover folder; nothing happens when that file is absent.
     */
    public void delFileByPath(String filename)
    {
        String coverpath = getfilecoverpath();
        coverpath+=filename;
        File f = new File(coverpath);
        if (f.exists())
        {
            f.delete();
        }
    }

    /** 组装数据 */
    public HashMap<String, Object> newitemdata(
            int itemid,
            String itemname,
            String itempath,
            String itemcover,
            String itemcheck,
            int itemparentid,
            int itemtype,
            int itemmaxpage,
            int itemcurpage,
            long itemfilelen,
            int itemnotecount,
            String itemreadtime
    )
    {
        // Readers must use these exact keys, and some differ from the parameter names: "id",
        // "itemType" with a capital T, and "itemlen" for the file length. int and long arguments
        // are stored boxed.
        HashMap <String, Object> itemHashMap = new HashMap<String, Object>();

        itemHashMap.put("id", itemid);
        itemHashMap.put("itemname", itemname);
        itemHashMap.put("itempath", itempath);
        itemHashMap.put("itemcover", itemcover);
        itemHashMap.put("itemcheck", itemcheck);
        itemHashMap.put("itemparentid", itemparentid);
        itemHashMap.put("itemType", itemtype);
        itemHashMap.put("itemmaxpage", itemmaxpage);
        itemHashMap.put("itemcurpage", itemcurpage);
        itemHashMap.put("itemlen", itemfilelen);
        itemHashMap.put("itemnotecount", itemnotecount);
        itemHashMap.put("itemreadtime", itemreadtime);

        return itemHashMap;
    }

    /**
     * Lists the storage volume paths through the StorageManager method getVolumePaths, called by
     * reflection. Each volume that is both readable and writable becomes a map with "cover" set to
     * the caller's folderres and "path" set to its path. If one of the caught reflection
     * exceptions occurs, the list built so far is returned, so the result is never null.
     */
    public List<Map<String, Object>> getSDCardPathEx(int folderres) {

        List<Map<String, Object>> liststrsdcard = new ArrayList<Map<String, Object>>();

        StorageManager storageManager = (StorageManager)mcontext.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            getVolumePathsMethod.setAccessible(true);
            Object result = getVolumePathsMethod.invoke(storageManager);
            //循环得到存储设备的标识路径
            for (int i = 0; i < ((String[]) result).length; i++) {

                //得到SD卡的路径，比如：/mnt/extsd 或 /mnt/sdcard
                String strpath =  ((String[]) result)[i];
                File filepath  = new File(strpath);
                Map<String,Object> item = new HashMap<String,Object>();

                if (filepath.canWrite() && filepath.canRead()) {
                    item.put("cover",folderres);
                    item.put("path",strpath);
                    liststrsdcard.add(item);
                }
            }
        }
        catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return liststrsdcard;
    }

    /**
     得到状态栏的高度
     **/
    public int  getStatusHeight(Context context){

        // context must be an Activity, or the cast throws ClassCastException. The top of the
        // visible display frame is used first; when that is 0 the status bar height is read from
        // the internal dimen resource through reflection, and a failure there is printed and
        // leaves 0.
        int statusHeight = -1;
        Rect localRect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        statusHeight = localRect.top;

        if (0 == statusHeight){
            Class<?> localClass;
            try {
                localClass = Class.forName("com.android.internal.R$dimen");
                Object localObject = localClass.newInstance();
                int resId = Integer.parseInt(localClass.getField("status_bar_height")
                        .get(localObject).toString());
                statusHeight = context.getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return statusHeight;
    }

    /**
     * Adds "file/" to the root path, creates it if missing and returns it with a trailing slash;
     * the cover and banner methods below follow the same pattern.
     */
    public String getfilepath()
    {
        String rootpath = getRootPath();
        rootpath += "file/";
        File file  = new File(rootpath);
        if(!file.exists()){
            file.mkdir();
        }
        return rootpath;
    }
    public String getfilecoverpath()
    {
        String rootpath = getRootPath();
        rootpath += "cover/";
        File file  = new File(rootpath);
        if(!file.exists()){
            file.mkdir();
        }
        return rootpath;
    }

    public String getbannerpath()
    {
        String rootpath = getRootPath();
        rootpath += "banner/";
        File file  = new File(rootpath);
        if(!file.exists()){
            file.mkdir();
        }
        return rootpath;
    }

    /**
     得到封面的宽度和高度
     **/
    public Map<String,Object> getCoverWH(int type)
    {
        // type 0 asks for 87x116 dp and type 1 for 150x200 dp, both rounded like dip2px: at
        // density 2.0 that gives 174x232 and 300x400. Any other type returns an empty map, so
        // get("bmpw") returns null; values are stored as Integer.
        Map<String,Object> bmpwh = new HashMap<String,Object>();

        float density = mcontext.getResources().getDisplayMetrics().density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）

        //立体图
        if (type==0) {
            bmpwh.put("bmpw",(int)(87 * density + 0.5f));
            bmpwh.put("bmph",(int)(116 * density + 0.5f));
        }
        //平面图
        else if(type==1){
            bmpwh.put("bmpw",(int)(150 * density + 0.5f));
            bmpwh.put("bmph",(int)(200 * density + 0.5f));
        }
        return bmpwh;
    }

    /**
     下载头像
     **/
    public boolean downloadHeadPhoto(Context context,String url,int headportraitres){

        // Downloads the image, scales it to the native pixel size of the default header resource
        // (inScaled false skips density scaling), crops it to a circle and saves it as
        // header_photo.png in the root folder. Returns true whenever a bitmap was downloaded, even
        // if the save then failed and only printed its error.
        Bitmap bitmap = null;
        bitmap = urltobmp(url);
        if(bitmap != null) {
            BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
            bfoOptions.inScaled = false;
            Bitmap defaultHeader = BitmapFactory.decodeResource(context.getResources(),headportraitres, bfoOptions);

            int bmpW = defaultHeader.getWidth(); // 得到图片的宽，高
            int bmpH = defaultHeader.getHeight();

            bitmap = getLocalBitmap(bitmap,bmpW,bmpH);
            bitmap = getCircleBitmap(bitmap);
            bmptopath(getRootPath()+"header_photo.png",bitmap);
            return true;
        }
        return false;
    }

    /** 截图从书架的封面或者是指定的图片 */
    public String CreateBmpFromOther(Map<String, Object> mapfilePath,String filename,int defaultcoverres)
    {
        // Builds a 2x2 collage of up to four cover files on a bordered grey card the size of the
        // default cover resource. mapfilePath keys must be "0" up to size()-1; a missing key makes
        // get return null and toString throw NullPointerException. Entries from index 4 on are
        // decoded but never drawn.
        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inScaled = false;
        Bitmap defaultcoverBmp= BitmapFactory.decodeResource(mcontext.getResources(),defaultcoverres, bfoOptions);

        int defaultcoverW = defaultcoverBmp.getWidth(); // 得到图片的宽，高
        int defaultcoverH = defaultcoverBmp.getHeight();


        Bitmap bitmap = Bitmap.createBitmap(defaultcoverW,defaultcoverH, Bitmap.Config.ARGB_8888);
        Canvas canvas  = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        // This opaque fill covers the white one, so the card ends up light grey (224,224,224).
        canvas.drawARGB(255, 224,224,224);


        // Gaps are integer fifths and thirds of 20% of each side: for a 300x400 cover, spacew is
        // 60/3 = 20 and spaceh is 80/5 = 16.
        int spacew = (int)(defaultcoverW * 0.2)/3;
        int spaceh = (int)(defaultcoverH * 0.2)/5;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        //画外边框
        paint.setStyle(Paint.Style.STROKE);
        paint.setARGB(255, 186,186,186);
        int StrokeWidth = 5;
        // The 7.5 px outer stroke is centred on the bitmap edge, so only about half of it is
        // visible; the white 5 px inner frame is inset by 5 px.
        paint.setStrokeWidth((float) (StrokeWidth * 1.5));
        canvas.drawRect(0, 0, defaultcoverW,defaultcoverH, paint);

        //画内边框
        paint.setARGB(255,255,255,255);
        paint.setStrokeWidth(StrokeWidth);
        canvas.drawRect(StrokeWidth, StrokeWidth, defaultcoverW-StrokeWidth,defaultcoverH-StrokeWidth, paint);

        //画4张小图

        //缩放比例小于1是缩小
        Matrix matrix = new Matrix();
        // Every tile is scaled by 0.4 whatever the cover size: a 300x400 source becomes 120x160.
        matrix.postScale(0.4f, 0.4f);

        for(int i=0;i<mapfilePath.size();i++){

            // For a 300x400 card and 300x400 sources, tiles land at (20,32), (160,32), (20,220)
            // and (160,220); the second row's y is spacew*3 plus the tile height, 60 + 160, so its
            // vertical gap follows the card width.
            Bitmap bmp = getBmpFromPath(mapfilePath.get(String.valueOf(i)).toString());
            // A cover file that is gone or does not decode leaves its place empty.
            if(bmp == null) continue;
            Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
                    true);
            /**
             * 图片按2x2的方式面放
             */
            if(i==0){
                canvas.drawBitmap(resizeBmp,spacew,spaceh+spaceh, paint);
            }
            else if(i==1){
                canvas.drawBitmap(resizeBmp,spacew*1+resizeBmp.getWidth()+spacew,spaceh+spaceh, paint);
            }
            else if(i==2){
                canvas.drawBitmap(resizeBmp,spacew,spacew+spacew+resizeBmp.getHeight()+spacew, paint);
            }
            else if(i==3){
                canvas.drawBitmap(resizeBmp,spacew*1+resizeBmp.getWidth()+spacew,spacew+spacew+resizeBmp.getHeight()+spacew, paint);
            }
        }
        // The collage is saved into the cover folder under filename, and that full path is
        // returned.
        String coverpath = getfilecoverpath();
        coverpath +=filename;
        saveBitmapToFile(coverpath, bitmap,defaultcoverres);
        return coverpath;
    }

    /**保存bitmap到指定路径*/
    public void saveBitmapToFile(String filePath, Bitmap bmp,int defaultcoverres)
    {
        // Decodes the default cover resource only to learn its size, then stretches bmp to exactly
        // that size with separate x and y factors: 600x800 into 300x400 uses 0.5 and 0.5. filter
        // false gives nearest-neighbour sampling. Any existing file is deleted before the PNG is
        // written, and the parent folder must already exist.
        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inScaled = false;
        Bitmap defaultcoverBmp= BitmapFactory.decodeResource(mcontext.getResources(),defaultcoverres, bfoOptions);

        int defaultcoverW = defaultcoverBmp.getWidth(); // 得到图片的宽，高
        int defaultcoverH = defaultcoverBmp.getHeight();


        File f = new File(filePath);

        // 得到缩放比。
        float scaleWidth = (float)defaultcoverW / bmp.getWidth();
        float scaleHeight = (float)defaultcoverH / bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap newbmp = Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(), matrix, false);

        if (f.exists())
        {
            f.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(f);
            newbmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /** 根据文件信息创建bitmap：textname文件名称，texttype文件类型，pathname保存的文件名，covertype决定绘制filedrmres或filecommandres图标,defaultcoverres指定判定的封面样式*/
    public String CreatBmpWithfileinfo(String textname,String texttype,String pathname, String covertype,int filedrmres,int filecommandres,int defaultcoverres)
    {
        //首页默认的封面参数

        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inScaled = false;

        // The default cover resource is decoded at its native size only to fix the card's width
        // and height.
        Bitmap defaultcoverBmp= BitmapFactory.decodeResource(mcontext.getResources(),defaultcoverres, bfoOptions);

        int defaultcoverW = defaultcoverBmp.getWidth(); // 得到图片的宽，高
        int defaultcoverH = defaultcoverBmp.getHeight();

        int[] backcolor = { 0xFF4578AC, 0xFFB452CD};

        String coverpath = getfilecoverpath();
        Bitmap bitmap = Bitmap.createBitmap(defaultcoverW,defaultcoverH, Bitmap.Config.ARGB_8888);

        Canvas canvas  = new Canvas(bitmap);

        //2和4的公倍数，取背景颜色
        GregorianCalendar tt=new GregorianCalendar();
        // The second colour is used only when the current millisecond count is a multiple of 4 and
        // texttype is not "0"; every other case gets the first colour, e.g. millis ending in 12
        // with texttype "1" gives 0xFFB452CD.
        long timemillis = tt.getTimeInMillis();

        if((timemillis%2)==0 && (timemillis%4)==0)
        {
            if(texttype.equalsIgnoreCase("0")) {
                canvas.drawColor(backcolor[0]);
            }
            else{
                canvas.drawColor(backcolor[1]);
            }
        }
        else{
            canvas.drawColor(backcolor[0]);
        }

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setARGB(255, 255, 255, 255);//转换颜色
        //字体大小
        p.setTextSize(24);

        //剩余宽度
        int visibleWidth = defaultcoverW-20-20;
        Vector<String> textLines = new Vector<String>();


        int nSize;
        //宽度可以容下多少个字符
        while (textname.length() > 0) {
            // breakText returns how many leading chars fit in visibleWidth; that chunk becomes a
            // line and is cut from textname until nothing is left. Only the final chunk gets
            // "\r\n" added.
            nSize = p.breakText(textname, true, visibleWidth, null);
            if (textname.length() == nSize) {
                textLines.add(textname.substring(0, nSize)+"\r\n");
            } else {
                textLines.add(textname.substring(0, nSize));
            }
            textname = textname.substring(nSize);
        }

        int drawh = 10;
        Rect bounds = new Rect();
        int textLinesize = textLines.size();
        //只能容下2行
        for (int i=0;i<textLinesize;i++)
        {
            String strtext = textLines.get(i).toString();
            //最后一行
            if(textLinesize>=2 && i==1)
            {
                int strtextlen = strtext.length();
                if(strtextlen>3)
                {
                    strtext =strtext.substring(0,strtext.length()-3)+"...";
                }
                else{
                    strtext =strtext+"...";
                }
            }
            p.getTextBounds(strtext, 0, strtext.length(), bounds);

            int bw = bounds.width();
            int bh = bounds.height();
            // Each line is centred on its measured width, and its baseline sits at drawh plus
            // twice its height. With bh 18 the first baseline is at 46, and drawh becomes 46, then
            // 82 after the second line; the loop stops after two lines.
            canvas.drawText(strtext, (defaultcoverW-bw)/2, drawh+bh*2, p);
            drawh += bh*2;
            if(i==1)
            {
                break;
            }
        }

        /** 在文字下方居中绘制covertype对应的图标 */
        if(covertype.length()>0){

            if(covertype.equalsIgnoreCase("1"))
            {
                Bitmap bmp = BitmapFactory.decodeResource(mcontext.getResources(), filedrmres);
                int bmpw = bmp.getWidth();
                int bmph = bmp.getHeight();
                if(textLinesize>=2) {
                    canvas.drawBitmap(bmp,(defaultcoverW-bmpw)/2,drawh/2+bmph*4/3, p);
                }
                else{
                    canvas.drawBitmap(bmp,(defaultcoverW-bmpw)/2,drawh+bmph, p);
                }
            }
            else if(covertype.equalsIgnoreCase("-2"))
            {
                Bitmap bmp = BitmapFactory.decodeResource(mcontext.getResources(), filecommandres);
                int bmpw = bmp.getWidth();
                int bmph = bmp.getHeight();
                if(textLinesize>=2) {
                    canvas.drawBitmap(bmp,(defaultcoverW-bmpw)/2,drawh/2+bmph*4/3, p);
                }
                else{
                    canvas.drawBitmap(bmp,(defaultcoverW-bmpw)/2,drawh+bmph, p);
                }
            }
        }

        // The type label is right-aligned 10 px from the right edge with its baseline 10 px above
        // the bottom; an unknown texttype leaves the label empty, so nothing is drawn.
        p.setTextSize(20);

        //右下角添加文件类型
        String strTip="";
        if(texttype.equalsIgnoreCase("0"))
        {
            strTip="PDF";
        }
        else if(texttype.equalsIgnoreCase("1"))
        {
            strTip="TXT";
        }
        else if(texttype.equalsIgnoreCase("2"))
        {
            strTip="EPUB";
        }
        else if(texttype.equalsIgnoreCase("3"))
        {
            strTip="VIDEO";
        }
        else if(texttype.equalsIgnoreCase("4"))
        {
            strTip="AUDIO";
        }
        p.getTextBounds(strTip, 0, strTip.length(), bounds);
        int bw = bounds.width();
        int bh = bounds.height();
        canvas.drawText(strTip, defaultcoverW-bw-10, defaultcoverH-10, p);

        // Saved as pathname + ".png" in the cover folder and scaled to the default cover size by
        // saveBitmapToFile.
        String filepath = coverpath+pathname+".png";

        saveBitmapToFile(filepath, bitmap,defaultcoverres);

        return filepath;

    }

    /** 创建透明的bitmap */
    public Bitmap CreateTransparentBmp(String readrate,String readernotecount,String readtime,int historyinfovalidres,int defaultcoverres)
    {
        //首页默认的封面参数
        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inScaled = false;
        // Only the default cover's size is used: the canvas is that height and a third wider, with
        // integer division, so a 300x400 cover gives 400x400.
        Bitmap defaultcoverBmp= BitmapFactory.decodeResource(mcontext.getResources(),defaultcoverres, bfoOptions);

        int defaultcoverW = defaultcoverBmp.getWidth(); // 得到图片的宽，高
        int defaultcoverH = defaultcoverBmp.getHeight();

        int defaultcoverWTmp = defaultcoverW + defaultcoverW/3;

        Bitmap bitmap = Bitmap.createBitmap(defaultcoverWTmp,defaultcoverH, Bitmap.Config.ARGB_8888);
        Canvas canvas  = new Canvas(bitmap);
        // Keeps every area the drawing does not touch fully transparent.
        canvas.drawColor(0x00000000);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        //字体大小
        p.setTextSize(26);


        Bitmap bmpvalid = BitmapFactory.decodeResource(mcontext.getResources(), historyinfovalidres);
        int bmpvalidw = bmpvalid.getWidth();
        int bmpvalidh = bmpvalid.getHeight();

        // The image is stretched to the whole canvas size but drawn from y = H/3, so its lower
        // third falls outside the canvas and is clipped: with H = 400 it starts at 133 and rows
        // 133 to 399 stay visible.
        float scaleWidth = (float)defaultcoverWTmp / bmpvalidw;
        float scaleHeight = (float)defaultcoverH / bmpvalidh;

        Matrix matrixvalid = new Matrix();
        matrixvalid.postScale(scaleWidth, scaleHeight);


        Bitmap newbmpvalid = Bitmap.createBitmap(bmpvalid, 0, 0, bmpvalidw, bmpvalidh, matrixvalid, false);
        canvas.drawBitmap(newbmpvalid, 0,defaultcoverH/3, p);

        p.setARGB(255,0,0,0);
        Rect bounds = new Rect();

        p.getTextBounds(readrate, 0, readrate.length(), bounds);
        int bh = bounds.height();
        //总共两倍高度,分3段
        int textlinedis = (2*defaultcoverH/3 - bh*5)/3;
        canvas.drawText(readrate, defaultcoverWTmp/8, defaultcoverH/3+bh+bh, p);
        canvas.drawText(readernotecount, defaultcoverWTmp/8, defaultcoverH/3+textlinedis+bh*3, p);
        canvas.drawText(readtime, defaultcoverWTmp/8, defaultcoverH/3+textlinedis*2+bh*4, p);

        // The bitmap is returned without being saved; the caller owns it.
        return bitmap;
    }

    //复制文件
    public void copyFile(String oldPath, String newPath) {
        // Copies in 1 KB chunks only when the source exists, creating or overwriting newPath. Any
        // exception is printed and swallowed, so the caller cannot tell failure apart from
        // success, and a copy that fails partway leaves a partial file behind.
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }

    }
}
