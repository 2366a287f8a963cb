/*
 * Helpers for a reader view: they find or create working folders on external or internal storage,
 * unpack a bundled zip resource into them, draw selection handles, a bookmark marker and a
 * magnifier onto canvases, and hit-test those handles. The constructor decodes the two handle
 * bitmaps and sets up the paints once. The up handle's size, kept in SelectBmpW and SelectBmpH,
 * then drives every handle drawing, every hit box and the magnifier's vertical offset.
 * initOpenFilerc chains the folder checks and reports whether the RC folder exists, and
 * CreateFilesRcDir is the method that unpacks the resource when RC is missing. initBeepSound must
 * run before PlayShock for a beep to play; PlayShock vibrates either way.
 */
package com.jalriria;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.zalratec.ycanbookreader.R;
import com.selvirex.func.SelviRex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Func {

    /**
     * Supplies the resources, the system services and, when no external storage is mounted, the
     * internal files folder.
     */
    private Context mcontext = null;
    private Paint paintselectpic = null;
    private Bitmap SelectBmpDown = null;
    private Bitmap SelectBmpUp = null;
    /**
     * Both handles are positioned and hit-tested with these dimensions, which are taken from the
     * up handle only.
     */
    private int SelectBmpW = 0;
    private int SelectBmpH = 0;
    /**
     * Size of the magnifier in pixels. GetBigglassBmp crops exactly this size, and
     * AddBookNoteSelectBigglass places the crop using the same values.
     */
    private int bigGlassW = 210;
    private int bigGlassH = 130;
    private Paint paintbigglass = null;

    private SelviRex selvirex=null;

    public Func(Context context) {
        mcontext = context;

        if (selvirex == null) {
            selvirex = new SelviRex(mcontext);
        }

        // 批注选择图片
        if (paintselectpic == null) {
            paintselectpic = new Paint();
            paintselectpic.setDither(true);
            paintselectpic.setAntiAlias(true);
            paintselectpic.setDither(true);
            paintselectpic.setFilterBitmap(true);
        }

        if (SelectBmpDown == null) {
            SelectBmpDown = BitmapFactory.decodeResource(
                    mcontext.getResources(), R.mipmap.selecttextdown);
        }

        if (SelectBmpUp == null) {
            SelectBmpUp = BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.selecttextup);
            SelectBmpW = SelectBmpUp.getWidth();
            SelectBmpH = SelectBmpUp.getHeight();
        }

        // 放大镜
        if (paintbigglass == null) {
            paintbigglass = new Paint();
            paintbigglass.setColor(Color.GREEN);
            // setARGB overrides the green set just before, so the frame is a dark stroke at alpha
            // 100 of 255.
            paintbigglass.setARGB(100, 0, 0, 0);
            paintbigglass.setStyle(Paint.Style.STROKE);
            paintbigglass.setStrokeWidth(8);
        }
    }

    public void initBeepSound() {
        // 响铃模式为正常时初始化提示音
        AudioManager audioService = (AudioManager) mcontext
                .getSystemService(mcontext.AUDIO_SERVICE);

        // The beep is prepared only in normal ringer mode. Otherwise mediaPlayer stays null and
        // PlayShock only vibrates.
        if (audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if (mediaPlayer == null) {
                audioService.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_SAME, 0);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(beepListener);

                AssetFileDescriptor file = mcontext.getResources()
                        .openRawResourceFd(R.raw.beep);
                try {
                    mediaPlayer.setDataSource(file.getFileDescriptor(),
                            file.getStartOffset(), file.getLength());
                    file.close();
                    mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                    // prepare() runs synchronously here, so PlayShock can call start() straight
                    // away without waiting for a callback.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    // Dropping the player on failure makes PlayShock skip the sound.
                    mediaPlayer = null;
                }
            }
        }
    }

    public void PlayShock() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        // 震动
        Vibrator vibrator = (Vibrator) mcontext
                .getSystemService(mcontext.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_DURATION);
    }

    private MediaPlayer mediaPlayer;

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding when playback ends lets the next start() replay the beep from the
            // beginning.
            mediaPlayer.seekTo(0);
        }
    };

    private static final long VIBRATE_DURATION = 100L;
    private static final float BEEP_VOLUME = 0.10f;

    /**
     * Returns the path, or "" when the folder is absent. The callers test for "" and never for
     * null, and the two sibling methods below follow the same rule.
     */
    public String isUserDirExists() {
        String PDFUsePath = "";

        String sdrootDir = GetNoRootPath();
        PDFUsePath = sdrootDir + "/ycanPDFReader";

        File fileUse = new File(PDFUsePath);
        if (!fileUse.exists()) {
            PDFUsePath = "";
        }

        return PDFUsePath;
    }

    public String isUserTmpDirExists() {
        String PDFUsePath = "";

        String sdrootDir = GetNoRootPath();
        PDFUsePath = sdrootDir + "/ycanPDFReader/tmp";

        File fileTmp = new File(PDFUsePath);
        if (!fileTmp.exists()) {
            PDFUsePath = "";
        }

        return PDFUsePath;
    }

    public String isUserRcDirExists() {
        String PDFUsePath = "";

        String sdrootDir = GetNoRootPath();
        PDFUsePath = sdrootDir + "/ycanPDFReader/RC";

        File fileres = new File(PDFUsePath);
        if (!fileres.exists()) {
            PDFUsePath = "";
        }

        return PDFUsePath;
    }

    /**
     * mkdir creates only the last level, and the path is returned even if creation fails.
     */
    public String CreateUserDir() {
        String PDFUsePath = "";

        String sdrootDir = GetNoRootPath();
        PDFUsePath = sdrootDir + "/ycanPDFReader";

        File fileUse = new File(PDFUsePath);
        if (!fileUse.exists()) {
            fileUse.mkdir();
        }

        return PDFUsePath;
    }

    /**
     * Only the folder's direct children are removed. DeleteFileTmp does not recurse, so a child
     * folder that still holds files stays, because File.delete refuses non-empty directories.
     */
    public void delPDFTmpFile(String PDFUseTmpPath) {
        File fileTmp = new File(PDFUseTmpPath);
        if (fileTmp.exists()) {
            DeleteFileTmp(fileTmp);
        }
    }

    /**
     * Uses the external storage root when it is mounted and falls back to the app's internal files
     * folder otherwise. All of the working-folder paths above are built on this result.
     */
    public String GetNoRootPath() {
        String fileDirPath = "";

        // 判断sdcard是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);

        // 获取跟目录
        if (sdCardExist) {
            File sdDir = null;
            sdDir = Environment.getExternalStorageDirectory();
            fileDirPath = sdDir.getAbsolutePath();
        } else {
            File fileTmp = mcontext.getFilesDir();// 获取手机内置空间的路径
            fileDirPath = fileTmp.getAbsolutePath();
        }
        return fileDirPath;
    }

    public String CreateFilesTmpDir(String path) {
        // 创建tmp目录（不存在时）
        String strRCUsePath = path + "/tmp";
        File ftemp = new File(strRCUsePath);
        if (!ftemp.exists()) {
            ftemp.mkdir();
        }
        return strRCUsePath;
    }

    public String CreateFilesRcDir(String path) {
        // RC目录不存在时，解压资源包
        String strRCUsePath = path + "/RC";
        File frc = new File(strRCUsePath);
        // The RC path is returned whether or not unpack succeeds, because its boolean result is
        // ignored here.
        if (!frc.exists()) {// 如果不存在，
            unpack(path);
        }
        return strRCUsePath;
    }

    /**
     * Extracts the raw rc zip resource under root. It returns true once every entry has been read,
     * and false on any IOException. For example, with root "/sdcard/x" the entry "RC/a/b.dat"
     * canonicalizes to "/sdcard/x/RC/a/b.dat", which gives dirname "/sdcard/x/RC/a" and filename
     * "b.dat".
     */
    boolean unpack(String root) {
        String path = root + "/";
        int numread;
        final int bufsize = 16 * 1024;
        byte buf[] = new byte[bufsize];
        boolean ret = false;
        InputStream stream = null;
        ZipInputStream dataFile = null;
        try {
            Resources res = mcontext.getResources();// 从rc文件读取
            AssetFileDescriptor assetFileDescriptor = res
                    .openRawResourceFd(R.raw.rc);
            stream = assetFileDescriptor.createInputStream();
            dataFile = new ZipInputStream(stream);
            for (ZipEntry entry = dataFile.getNextEntry(); entry != null; entry = dataFile
                    .getNextEntry()) {
                if (entry.isDirectory() == false) {
                    String name = entry.getName();
                    String f = new File(path + name).getCanonicalPath();
                    String filename = f.substring(f.lastIndexOf("/") + 1);
                    String dirname = f.substring(0, f.lastIndexOf("/"));
                    // mkdirs builds every missing parent, so a file entry can be extracted even
                    // when its folder entry is absent or comes later in the archive.
                    new File(dirname).mkdirs();
                    File aFile = new File(dirname, filename);
                    aFile.createNewFile();
                    FileOutputStream o = new FileOutputStream(aFile);
                    do {
                        // ZipInputStream returns -1 at the end of the current entry, which ends
                        // this copy loop; the next getNextEntry then moves on.
                        numread = dataFile.read(buf);
                        if (numread <= 0)
                            break;
                        o.write(buf, 0, numread);
                    } while (true);
                    o.close();
                } else
                    new File(path + entry.getName()).mkdir();
            }
            ret = true;
        } catch (IOException t) {
            ret = false;
            t.printStackTrace();
        }
        return ret;
    }

    public void DeleteFileTmp(File file) {
        File[] childFile = file.listFiles();
        if (childFile != null) {
            for (int i = 0; i < childFile.length; i++) {
                childFile[i].delete();
            }
        }
    }

    /**
     * The bookmark bitmap is decoded again on every call and drawn right-aligned. For example, a
     * view 1080 wide and a bitmap 60 wide put it at x 1020, at height mfStartY.
     */
    public void AddBookMarkStyle(Canvas canvas,float mViewWidth,float mfStartY)
    {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Bitmap BookMarkBmp= BitmapFactory.decodeResource(mcontext.getResources(), R.mipmap.bookmarkclick);
        canvas.drawBitmap(BookMarkBmp, mViewWidth-BookMarkBmp.getWidth(), mfStartY, paint);
    }

    /**
     * Each vector is read as left, top, right, bottom at indices 0 to 3. The up handle sits just
     * above the start rectangle and the down handle just below the end rectangle, each centred on
     * its rectangle's horizontal midpoint. For example, left 100 and right 140 give a midpoint of
     * 120, so a handle 40 wide is drawn from x 100.
     */
    public void AddBookNoteSelectPic(Canvas canvas, Vector<Float> StartNotePt,
                                     Vector<Float> EndNotePt) {
        float startleftrightmid = StartNotePt.get(0) + (StartNotePt.get(2) - StartNotePt.get(0)) / 2;
        float endleftrightmid = EndNotePt.get(0) + (EndNotePt.get(2) - EndNotePt.get(0)) / 2;
        float top = StartNotePt.get(1);
        float bottom = EndNotePt.get(3);

        // 对称
        canvas.drawBitmap(SelectBmpUp, startleftrightmid - SelectBmpW / 2, top - SelectBmpH, paintselectpic);
        canvas.drawBitmap(SelectBmpDown, endleftrightmid - SelectBmpW / 2, bottom, paintselectpic);
    }

    /**
     * Renders the whole view into a bitmap and crops a bigGlassW by bigGlassH region around the
     * touch, starting one handle height above it. For example, with a view 1080 wide and ptx 1050,
     * x is first 945; since 945+210 exceeds 1080, it is clamped to 870.
     */
    public Bitmap GetBigglassBmp(View view, long ptx, long pty) {
        // 将视图绘制到位图上
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvass = new Canvas(bitmap);
        view.draw(canvass);

        // 左上角坐标
        long x = ptx - bigGlassW / 2;
        long y = pty - SelectBmpH;

        int bmpw = bitmap.getWidth();
        int bmph = bitmap.getHeight();
        // 计算边界
        if (x < 0) {
            x = 0;
        } else if ((x + bigGlassW) > bmpw) {
            x = bmpw - bigGlassW;
        }

        if (y < 0) {
            y = 0;
        } else if ((y + bigGlassH) > bmph) {
            y = bmph - bigGlassH;
        }

        // 剪切
        bitmap = Bitmap.createBitmap(bitmap, (int) x, (int) y, bigGlassW, bigGlassH);
        Canvas canvas = new Canvas(bitmap);
        // The clip bounds of a new canvas cover the whole cropped bitmap, so the stroke frames the
        // entire magnifier.
        Rect rect = canvas.getClipBounds();
        canvas.drawRect(rect, paintbigglass);

        return bitmap;
    }

    /**
     * Places the magnifier centred on ptx and two heights above pty, keeping a 10-pixel margin
     * from the screen sides. The offset arguments are compared by absolute value. For example,
     * with ptx 1000, ScreenW 1080 and obligateleft 0, 1000+105 is at least 1080, so left becomes
     * 1080-210-10 = 860.
     */
    public void AddBookNoteSelectBigglass(Canvas canvas, Bitmap selectBmp,
                                          float ptx, float pty, int ScreenW, int ScreenH, float obligateleft,
                                          float obligatetop) {
        // 画选择放大镜，规划点击位置与放大镜位置的映射关系
        float left = ptx - bigGlassW / 2;
        float top = pty - bigGlassH - bigGlassH;

        if (ptx - Math.abs(obligateleft) + bigGlassW / 2 >= ScreenW) {
            left = ScreenW - bigGlassW - 10 + Math.abs(obligateleft);
        }

        if ((left - Math.abs(obligateleft) - 10) <= 0) {
            left = 10 + Math.abs(obligateleft);
        }

        // 1判断top位置，2暂时显示在点击位置上方
        if (obligatetop < 0) {
            if ((top - Math.abs(obligatetop)) <= 0) {
                top = pty + bigGlassH;
            }
        } else {
            if ((top) <= 0) {
                top = pty + bigGlassH;
            }
        }

        canvas.drawBitmap(selectBmp, left, top, paintselectpic);
    }

    /**
     * Clamps the top-left corner so the bitmap stays inside the page, and returns true if any edge
     * was clamped. For example, with pageW 800 and a bitmap 300 wide, ptx 600 becomes 500. The
     * right and bottom checks run after the left and top checks, so a bitmap larger than the page
     * ends up at a negative origin.
     */
    public boolean DrawMoveSelNote(Canvas canvas, Bitmap noteselcachebmp,
                                   float ptx, float pty, int pageW, int pageH) {
        boolean bMoveinvalid = false;

        if (ptx < 0) {
            ptx = 0;
            bMoveinvalid = true;
        }

        if (pty < 0) {
            pty = 0;
            bMoveinvalid = true;
        }

        if ((ptx + noteselcachebmp.getWidth()) > pageW) {
            ptx = pageW - noteselcachebmp.getWidth();
            bMoveinvalid = true;
        }

        if ((pty + noteselcachebmp.getHeight()) > pageH) {
            pty = pageH - noteselcachebmp.getHeight();
            bMoveinvalid = true;
        }
        canvas.drawBitmap(noteselcachebmp, ptx, pty, paintselectpic);

        return bMoveinvalid;
    }

    /**
     * Builds the same rectangles AddBookNoteSelectPic draws. It returns 1 for the up handle and 2
     * for the down handle, and because the top rectangle is tested first, a point inside both
     * returns 1. It returns 0 when neither handle is hit.
     */
    public int onClickSelectPic(Vector<Float> StartNotePt,
                                Vector<Float> EndNotePt, float x, float y) {
        float startleftrightmid = StartNotePt.get(0) + (StartNotePt.get(2) - StartNotePt.get(0)) / 2;
        float endleftrightmid = EndNotePt.get(0) + (EndNotePt.get(2) - EndNotePt.get(0)) / 2;
        float top = StartNotePt.get(1);
        float bottom = EndNotePt.get(3);
        RectF mrectftop = new RectF(startleftrightmid - SelectBmpW / 2, top - SelectBmpH,
                startleftrightmid + SelectBmpW / 2, top);
        RectF mrectfbottom = new RectF(endleftrightmid - SelectBmpW / 2, bottom,
                endleftrightmid + SelectBmpW / 2, bottom + SelectBmpH);

        if (mrectftop.contains(x, y)) {
            return 1;
        } else if (mrectfbottom.contains(x, y)) {
            return 2;
        }
        return 0;
    }

    /**
     * The map always holds a single entry, and its value is the working folder path. Key "1" means
     * RC already exists; key "0" means it still has to be unpacked.
     */
    public Map<String, String> initOpenFilerc() {
        Map<String, String> mapresult = new HashMap<>();
        // 创建使用工程类
        String strUsePath = isUserDirExists();
        if (strUsePath.equals("")) {
            strUsePath = CreateUserDir();
        }

        // 创建缓存tmp文件夹（不存在时），并删除其中所有文件
        String strUseTmpPath = isUserTmpDirExists();
        if (strUseTmpPath.equals("")) {
            strUseTmpPath = CreateFilesTmpDir(strUsePath);
        }
        // The tmp folder is emptied on every call, whether it was just created or already existed.
        delPDFTmpFile(strUseTmpPath);

        // 检查RC目录是否存在："0"表示不存在，"1"表示存在
        String strRCUsePath = isUserRcDirExists();
        if (strRCUsePath.equals("")) {// 如果不存在，
            mapresult.put("0", strUsePath);
        } else {
            mapresult.put("1", strUsePath);
        }
        return mapresult;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) mcontext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection, so the method returns false.
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * Converts seconds to milliseconds and then splits off days, hours, minutes and seconds,
     * skipping units that are zero. For example, 3725 becomes 3725000 ms, which gives 1 hour, 2
     * minutes and 5 seconds, each followed by its localized unit string. Since the input is whole
     * seconds, the millisecond part is 0 and is never appended, and an input of 0 gives "".
     */
    public String sectoformat(long sec) {
        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Integer dd = hh * 24;

        // long times Integer is computed in long arithmetic, so the millisecond total does not
        // wrap for large inputs.
        long ltmsec = sec * 1000;
        Long day = ltmsec / dd;
        Long hour = (ltmsec - day * dd) / hh;
        Long minute = (ltmsec - day * dd - hour * hh) / mi;
        Long second = (ltmsec - day * dd - hour * hh - minute * mi) / ss;
        Long milliSecond = ltmsec - day * dd - hour * hh - minute * mi
                - second * ss;

        StringBuffer sb = new StringBuffer();
        if (day > 0) {
            sb.append(day + mcontext.getResources().getString(R.string.day));
        }
        if (hour > 0) {
            sb.append(hour + mcontext.getResources().getString(R.string.hour));
        }
        if (minute > 0) {
            sb.append(minute + mcontext.getResources().getString(R.string.minute));
        }
        if (second > 0) {
            sb.append(second + mcontext.getResources().getString(R.string.second));
        }
        if (milliSecond > 0) {
            sb.append(milliSecond+ mcontext.getResources().getString(R.string.millisecond));
        }

        return sb.toString();
    }

    public String getfilecoverpath() {
        String rootpath=selvirex.getRootPath();//应该读确认sd卡存在
        // "cover/" is appended straight onto getRootPath's result with no separator added, and
        // only that last folder level is created.
        rootpath=rootpath+"cover/";
        File file=new File(rootpath);
        if(!file.exists())
        {
            file.mkdir();
        }

        return rootpath;
    }

    /**
     * Returns "" when external storage is not mounted. A random UUID names the file, so saves
     * never overwrite each other. "" is returned too when the file could not be opened.
     */
    public String SavePicToLocal(Bitmap mBitmap,String strSuffix)  {
        FileOutputStream fileOut = null;
        String picpath="";
        if (!Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
        {
            return picpath;
        }
        else{
            // 创建签名图片目录
            String rootpath=selvirex.getRootPath();//应该读确认sd卡存在
            rootpath=rootpath+"signature/";
            File fileroot=new File(rootpath);
            if(!fileroot.exists()){
                fileroot.mkdir();
            }
            // Only the lowercase-independent suffix "png" selects PNG. Any other suffix is encoded
            // as JPEG but still becomes the file's extension.
            String struuid = UUID.randomUUID().toString();
            picpath=rootpath+struuid+"."+strSuffix;
            try {
                fileOut = new FileOutputStream(picpath);
                if (strSuffix.equalsIgnoreCase("png")) {
                    // PNG is lossless and ignores the quality argument; 100 matters only for JPEG.
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
                } else {
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
                }
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
                picpath = "";
            } finally {
                // The stream is flushed and closed on both success and failure, and close errors
                // are only printed, so they never change the returned path.
                if (fileOut != null) {
                    try {
                        fileOut.flush();
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return picpath;
    }
}
