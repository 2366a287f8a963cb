/*
 * Lets the user rate a file and write a comment, then posts both to the server. The submit button
 * checks the rating and the text on the UI thread, stores them in fields and starts a background
 * thread. That thread sends them with the file id from the "fileid" extra and the token from
 * UserDao. It then passes the server's "msg" to a Handler, which shows it as a toast and closes
 * the screen.
 */
package dravonix.com.ycanreaderfilemanage.filecity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.database.dao.UserDao;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.util.HashMap;
import java.util.Map;

import dravonix.com.ycanreaderfilemanage.R;

/*
 * 类名：写评论活动
 * */
public class FileCommentwrite extends Activity{
    private String strfileid = "";
    private float rating = 0;
    private String strcommentcontent = "";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The no-title feature has to be requested before content is set, because Android rejects
        // window feature requests after setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filecommentwrite);
        strfileid = getIntent().getExtras().get("fileid").toString();
        initlayout();
    }

    private void initlayout(){
        ImageView activityback = findViewById(R.id.activity_back);
        activityback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvtitle = findViewById(R.id.activity_title);
        tvtitle.setText("发表评论");
        final RatingBar ratingBarfilecommentwrite = findViewById(R.id.ratingBar_filecommentwrite);
        final EditText editcommentwrite = findViewById(R.id.edit_commentwrite);
        TextView tvcommentok = findViewById(R.id.tv_commentok);
        tvcommentok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are copied into fields here on the UI thread, before the worker
                // starts, and Thread.start makes them visible to the worker.
                rating = ratingBarfilecommentwrite.getRating();
                strcommentcontent = editcommentwrite.getText().toString();
                // A zero rating is rejected first, then an empty comment; a request is sent only
                // when both checks pass, so a blank form never reaches the server.
                if (rating==0){
                    Toast.makeText(getApplication(),"评分不能为0",Toast.LENGTH_SHORT).show();
                }else {
                    if (strcommentcontent.length()==0){
                        Toast.makeText(getApplication(),"评论不能为空",Toast.LENGTH_SHORT).show();
                    }else {
                        new Thread(commentwriteok).start();
                    }
                }
            }
        });
    }

    private Runnable commentwriteok = new Runnable() {
        @Override
        public void run() {
            try {
                Map<String, Object> params = new HashMap<>();
                UserDao userDao = new UserDao(getApplication());
                String  strToken = userDao.getToken().toString();
                params.put("id", strfileid);
                params.put("token", strToken);
                params.put("score", rating);
                params.put("comment", strcommentcontent);
                Map<String, Object> result = HttpUtil.getMapData(getApplication(), "/mobile/book/bookComment.do", params);
                // If any step throws, the stack trace is printed and no message is sent, so the
                // screen stays open without feedback.
                MessageUtil.sendMsg(handler, "result", result.get("msg").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Bound to the thread that built the activity, so the toast and finish run there, and only
     * after a reply arrives.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String result = (String)msg.getData().get("result");
            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            finish();
        }
    };
}
