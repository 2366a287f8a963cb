/*
 * Lets the user pick a local file, file it under a category from a tree of up to four levels
 * fetched from the server, enter a name, prices, keywords and a description, and post the file as
 * a multipart upload. onCreate starts a worker thread that fetches the category tree. The result
 * comes back through handler, whose message builds the first spinner. Each spinner's selection
 * rebuilds the level below it and resets the deeper ids to -1. The upload button starts another
 * worker thread, and that thread reads those ids and reports its outcome through the same handler
 * as a toast.
 */
package dravonix.com.ycanreaderfilemanage.filesearchmain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvirex.database.dao.UserDao;
import com.selvirex.util.HttpUtil;
import com.selvirex.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

import dravonix.com.ycanreaderfilemanage.R;
import dravonix.com.ycanreaderfilemanage.fileshlef.importfile.ImportFile;
import dravonix.com.ycanreaderfilemanage.global.KeyUtil;

public class Fileupload extends Activity {
	/**
	 * Category tree from the server: each element is a HashMap with "id", "name" and an "items"
	 * list of the same shape; it holds an empty list until a successful fetch replaces it.
	 */
	private List<Object> sortsdatalist = null;
	private EditText edituploadfilepath = null;
	private EditText edituploadfilename = null;
	/**
	 * Cleared and refilled on each uploadFile call with just the path field's value, so exactly
	 * one file part is built.
	 */
	private List<String> uploadfilesPath = new ArrayList<String>();
	/*一级数据spinner相关*/
	private Spinner spinnerfirst = null;
	private ArrayAdapter<String> adpfirst = null;
	/**
	 * -1 means nothing is chosen at this level. A change at any higher level puts the deeper ids
	 * back to -1, and uploadFile relies on that to find the deepest real choice.
	 */
	private int spinnerfirstid = -1;
	private List<Object> sortsdatalistfirst = null;

	/*二级数据spinner相关*/
    private RelativeLayout rlyspinnersecond = null;
	private Spinner spinnersecond = null;
	private ArrayAdapter<String> adpsecond = null;
	private int spinnersecondid = -1;
	private List<Object> sortsdatalistsecond = null;

	/*三级数据spinner相关*/
	private RelativeLayout rlyspinnerthird = null;
	private List<Object> sortsdatalistthird = null;
	private Spinner spinnerthird = null;
	private ArrayAdapter<String> adpthird = null;
	private int spinnerthirdid = -1;

	/*四级数据spinner相关*/
	private RelativeLayout rlyspinnerfour = null;
	List<Object> sortsdatalistfour = null;
	private Spinner spinnerfour = null;
	private ArrayAdapter<String> adpfour = null;
	private int spinnerfourid = -1;

	/*每日价格，每次价格，总价格*/
	private EditText edituploadfiledailyprice = null;
	private EditText edituploadfiletimesprice = null;
	private EditText edituploadfiletotalprice = null;
    /*关键词*/
	private EditText edituploadfilekeyword = null;
	/*描述*/
	private EditText edituploadfiledescn = null;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileupload);

		if(sortsdatalist==null){
			sortsdatalist = new ArrayList<Object>();
		}

		initlayout();
		// The fetch runs off the main thread; handler was created on the main thread, so
		// initfirstitem runs there once the data arrives.
		new Thread(getSortData).start();
	}
	private void initlayout(){
		edituploadfilepath = findViewById(R.id.edit_uploadfilepath);
		// With no key listener the path cannot be typed in; it is filled only by onActivityResult
		// from the import screen.
		edituploadfilepath.setKeyListener(null);
		edituploadfilename = findViewById(R.id.edit_uploadfilename);
		TextView tvuploadfilepathselect = findViewById(R.id.tv_uploadfilepathselect);
		tvuploadfilepathselect.setOnClickListener(listener);

		ImageView activityback = findViewById(R.id.activity_back);
		activityback.setOnClickListener(listener);
		TextView activitytitle = findViewById(R.id.activity_title);
		activitytitle.setText("上传文件");
		TextView tvuploadok = findViewById(R.id.tv_uploadok);
		tvuploadok.setOnClickListener(listener);
		/*一级数据spinner相关*/
		spinnerfirst = findViewById(R.id.spinner_first);
		/*二级数据spinner相关*/
		rlyspinnersecond = findViewById(R.id.rly_spinnersecond);
		spinnersecond = findViewById(R.id.spinner_second);
		/*三级数据spinner相关*/
		rlyspinnerthird = findViewById(R.id.rly_spinnerthird);
		spinnerthird = findViewById(R.id.spinner_third);
		/*四级数据spinner相关*/
		rlyspinnerfour = findViewById(R.id.rly_spinnerfour);
		spinnerfour = findViewById(R.id.spinner_four);
		/*每日价格，每次价格，总价格*/
		edituploadfiledailyprice = findViewById(R.id.edit_uploadfiledailyprice);
		edituploadfiletimesprice = findViewById(R.id.edit_uploadfiletimesprice);
		edituploadfiletotalprice = findViewById(R.id.edit_uploadfiletotalprice);

		/*关键词*/
		edituploadfilekeyword = findViewById(R.id.edit_uploadfilekeyword);
		/*描述*/
		edituploadfiledescn = findViewById(R.id.edit_uploadfiledescn);

	}
	/*初始化 一级数据*/
	private void initfirstitem() {
		List<String> datafirst = new ArrayList<String>();
		sortsdatalistfirst = new ArrayList<Object>();
		// From here sortsdatalistfirst is the same list object as the fetched top level.
		sortsdatalistfirst = sortsdatalist;
		for(int i = 0; i < sortsdatalistfirst.size(); i++){
			// Every entry must be a map with a non-null "name"; otherwise the cast or toString
			// throws on the main thread.
			String strtitle = ((HashMap)sortsdatalistfirst.get(i)).get("name").toString();
			datafirst.add(strtitle);
		}
		// 将可选内容与ArrayAdapter连接起来
		adpfirst = new ArrayAdapter<String>(this,R.layout.spinner_item,datafirst);
		// 设置下拉列表的风格
		adpfirst.setDropDownViewResource(R.layout.spinnerdropdown_stytle);
		// 将adapter 添加到spinner中
		spinnerfirst.setAdapter(adpfirst);
		// 添加事件Spinner事件监听
		spinnerfirst.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Android fires onItemSelected for position 0 once the adapter is set, so level
				// two is built for the first item without a tap. Hiding the lower rows and
				// clearing their ids first keeps ids from an earlier branch out of uploadFile.
				rlyspinnersecond.setVisibility(View.GONE);
				spinnersecondid = -1;/*二级数据spinner相关*/
				rlyspinnerthird.setVisibility(View.GONE);
				spinnerthirdid = -1;/*三级数据spinner相关*/
				rlyspinnerfour.setVisibility(View.GONE);
				spinnerfourid = -1;/*四级数据spinner相关*/
				Map<String, Object> itemdata = (HashMap)sortsdatalistfirst.get(position);
				// The id goes through toString and Integer.valueOf, so both numeric values and
				// numeric strings work; any other text throws NumberFormatException.
				spinnerfirstid = Integer.valueOf(itemdata.get("id").toString());
				initseconditem(spinnerfirstid);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	/*初始化二级数据*/
	private void initseconditem(int selectid) {
		/*selectid  父id*/
		List<String> datasecond = new ArrayList<String>();
		sortsdatalistsecond = new ArrayList<Object>();
		// Finds the parent by id and takes its "items" as level two; if no id matches, the empty
		// list made above remains.
		for(int i = 0; i < sortsdatalistfirst.size(); i++){
			Map<String, Object> listclassifysortitem = (HashMap)sortsdatalistfirst.get(i);
			int dataid = Integer.valueOf(listclassifysortitem.get("id").toString());
			if(selectid==dataid){
				sortsdatalistsecond = (List<Object>)listclassifysortitem.get("items");
				break;
			}
		}
		// The row is shown only when there are children. With an empty adapter no selection event
		// fires, so spinnersecondid stays -1. Example: the first-level item has children B1 and
		// B2, and B1 has none. Row two shows and B1's id is stored. Row three stays hidden, and
		// the upload uses B1's id.
		if(sortsdatalistsecond.size()>0){
			rlyspinnersecond.setVisibility(View.VISIBLE);
		}
		for(int i = 0; i < sortsdatalistsecond.size(); i++){
			String strtitle = ((HashMap)sortsdatalistsecond.get(i)).get("name").toString();
			datasecond.add(strtitle);
		}

		// 将可选内容与ArrayAdapter连接起来
		adpsecond = new ArrayAdapter<String>(this,R.layout.spinner_item,datasecond);
		// 设置下拉列表的风格
		adpsecond.setDropDownViewResource(R.layout.spinnerdropdown_stytle);
		// 将adapter 添加到spinner中
		spinnersecond.setAdapter(adpsecond);
		// 添加事件Spinner事件监听
		spinnersecond.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				rlyspinnerthird.setVisibility(View.GONE);
				spinnerthirdid = -1;/*三级数据spinner相关*/
				rlyspinnerfour.setVisibility(View.GONE);
				spinnerfourid = -1;/*四级数据spinner相关*/
				// position indexes sortsdatalistsecond directly, because the adapter's name list
				// was built in the same order.
				Map<String, Object> itemdata = (HashMap)sortsdatalistsecond.get(position);
				spinnersecondid = Integer.valueOf(itemdata.get("id").toString());
				initthirditem(spinnersecondid);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	/*初始化三级数据*/
	private void initthirditem(int selectid) {
		/*selectid  父id*/
		List<String> datathird = new ArrayList<String>();
		sortsdatalistthird = new ArrayList<Object>();
		// Same lookup one level down, using the second-level list that is current at this moment.
		for(int i = 0; i < sortsdatalistsecond.size(); i++){
			Map<String, Object> listclassifysortitem = (HashMap)sortsdatalistsecond.get(i);
			int dataid = Integer.valueOf(listclassifysortitem.get("id").toString());
			if(selectid==dataid){
				sortsdatalistthird = (List<Object>)listclassifysortitem.get("items");
				break;
			}
		}
		if(sortsdatalistthird.size()>0){
			rlyspinnerthird.setVisibility(View.VISIBLE);
		}
		for(int i = 0; i < sortsdatalistthird.size(); i++){
			String strtitle = ((HashMap)sortsdatalistthird.get(i)).get("name").toString();
			datathird.add(strtitle);
		}
		// 将可选内容与ArrayAdapter连接起来
		adpthird = new ArrayAdapter<String>(this,R.layout.spinner_item,datathird);
		// 设置下拉列表的风格
		adpthird.setDropDownViewResource(R.layout.spinnerdropdown_stytle);
		// 将adapter 添加到spinner中
		spinnerthird.setAdapter(adpthird);
		// 添加事件Spinner事件监听
		spinnerthird.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Only the fourth level depends on this choice, so only it is reset.
				rlyspinnerfour.setVisibility(View.GONE);
				spinnerfourid = -1;/*四级数据spinner相关*/
				Map<String, Object> itemdata = (HashMap)sortsdatalistthird.get(position);
				spinnerthirdid = Integer.valueOf(itemdata.get("id").toString());
				initfouritem(spinnerthirdid);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	/*初始化四级数据*/
	private void initfouritem(int selectid) {
		/*selectid  父id*/
		List<String> datafour = new ArrayList<String>();
		// Same lookup as the second and third levels; an empty result keeps row four hidden and
		// spinnerfourid at -1.
		sortsdatalistfour = new ArrayList<Object>();
		for(int i = 0; i < sortsdatalistthird.size(); i++){
			Map<String, Object> listclassifysortitem = (HashMap)sortsdatalistthird.get(i);
			int dataid = Integer.valueOf(listclassifysortitem.get("id").toString());
			if(selectid==dataid){
				sortsdatalistfour = (List<Object>)listclassifysortitem.get("items");
				break;
			}
		}
		if(sortsdatalistfour.size()>0){
			rlyspinnerfour.setVisibility(View.VISIBLE);
		}
		for(int i = 0; i < sortsdatalistfour.size(); i++){
			String strtitle = ((HashMap)sortsdatalistfour.get(i)).get("name").toString();
			datafour.add(strtitle);
		}
		// 将可选内容与ArrayAdapter连接起来
		adpfour = new ArrayAdapter<String>(this,R.layout.spinner_item,datafour);
		// 设置下拉列表的风格
		adpfour.setDropDownViewResource(R.layout.spinnerdropdown_stytle);
		// 将adapter 添加到spinner中
		spinnerfour.setAdapter(adpfour);
		// 添加事件Spinner事件监听
		spinnerfour.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// This is the deepest level, so its selection only records the id.
				Map<String, Object> itemdata = (HashMap)sortsdatalistfour.get(position);
				spinnerfourid = Integer.valueOf(itemdata.get("id").toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	/**
	 * Posts to the sorts path with no parameters. The list is replaced only when "result" equals
	 * "1", ignoring case. Any other result sends no message, so the spinners stay empty and no
	 * toast appears.
	 */
	private Runnable getSortData = new Runnable() {
		@Override
		public void run() {
			try{
				Map<String,Object> params=new HashMap<String,Object>();
				String path="/mobile/book/sorts.do";
				try {
					Map<String,Object>responsemap=HttpUtil.getMapData(getApplication(), path, params);
					String strresult = responsemap.get("result").toString();
					if(strresult.equalsIgnoreCase("1")){
						sortsdatalist = (List<Object>)responsemap.get("sorts");
						MessageUtil.sendMsg(handler, "result", "sort数据获取完成");
					}
				}catch(Exception ex){
					ex.printStackTrace();
					MessageUtil.sendMsg(handler, "result", "sort数据获取异常");
				}
			}catch(Exception ex){
				ex.printStackTrace();
				MessageUtil.sendMsg(handler, "result", "sort数据获取异常");
			}
		}
	};
	/**
	 * The "result" string works as a command. The two fixed category strings are matched exactly,
	 * and any other text, such as upload outcomes, is shown as a toast as it is.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String result = (String) msg.getData().get("result");
			if(result.equals("sort数据获取完成")){
				initfirstitem();
			}else if(result.equals("sort数据获取异常")){
				Toast.makeText(getApplication(), "sort数据获取异常", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplication(),result, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * One listener serves the back icon, the file picker link and the upload button, and it
	 * dispatches on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id==R.id.activity_back) {
				finish();
			} else if (id==R.id.tv_uploadfilepathselect) {
				Intent intent = new Intent();
				intent.setClass(Fileupload.this,ImportFile.class);
				intent.putExtra("appkey", KeyUtil.strAppkey);
				intent.putExtra("appsecret", KeyUtil.strAppSecret);
				intent.putExtra("getfiletype", "1");
				intent.putExtra("fileimporttype", "Fragment");
				// Request code 3 must match the check in onActivityResult; the extras configure
				// what the import screen returns.
				startActivityForResult(intent, 3);
			}else if (id==R.id.tv_uploadok) {
				String strFilePath = edituploadfilepath.getText().toString();
				// Only an empty path is rejected here; the category check happens later in
				// uploadFile, on the worker thread.
				if(strFilePath.length()==0){
					Toast.makeText(getApplication(),"未选择上传文件", Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(uploadfile).start();
			}
		}
	};
	private Runnable uploadfile = new Runnable() {
		@Override
		public void run() {
			try{
				// Any exception thrown out of uploadFile is reported as a generic upload failure.
				uploadFile();
			}catch(Exception ex){
				try{
					ex.printStackTrace();
					MessageUtil.sendMsg(handler, "result", "上传失败");
				}catch(Exception exp){
					exp.printStackTrace();
					MessageUtil.sendMsg(handler, "result", "上传失败");
				}

			}
		}
	};

	/*URL参数编码*/
	private static String encodeParam(String value) {
		try {
			// Spaces become "+" and non-ASCII text becomes percent-encoded UTF-8 bytes; Java
			// platforms always support UTF-8, so the fallback is not reached in practice.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public void uploadFile() {
		uploadfilesPath.clear();
		String strfile=edituploadfilepath.getText().toString();
		uploadfilesPath.add(strfile);
		String filename = "";
		// A typed name wins. Otherwise the file name minus its last extension is used:
		// "novel.v2.txt" gives "novel.v2". ".hidden" has its dot at index 0, so it stays
		// ".hidden".
		if(edituploadfilename.getText().length() > 0){
			filename = edituploadfilename.getText().toString();
		}else{
			File file = new File(strfile);
			filename = file.getName();
			int index = filename.lastIndexOf(".");
			if(index > 0){
				filename = filename.substring(0,index);
			}
		}
		// The deepest chosen level wins. If the fourth id is -1 and the third is 12, sortId is 12.
		// A choice at the first level alone is refused, because spinnersecondid is still -1.
		int sortId = -1;
		if(spinnerfourid!=-1){/*四级数据spinner相关*/
			sortId = spinnerfourid;
		}else if(spinnerthirdid!=-1){/*三级数据spinner相关*/
			sortId = spinnerthirdid;
		}else if(spinnersecondid!=-1){/*二级数据spinner相关*/
			sortId = spinnersecondid;
		}else {
			MessageUtil.sendMsg(handler, "result", "分类数据异常,上传失败");
			return;
		}
		HttpClient httpClient = new DefaultHttpClient();
		UserDao userDao = new UserDao(getApplicationContext());
		// All metadata travels in the query string. The user-typed fields are URL-encoded, while
		// the token and the numeric sortId are appended as they are. Empty price fields are sent
		// as empty values.
		String httpurl = HttpUtil.getBaseUrl(getApplication()) +
				"/mobile/book/upload.do" +
				"?token="+userDao.getToken().toString() +
				"&name=" + encodeParam(filename)+
				"&sortId="+sortId +
				"&dailyPrice="+encodeParam(edituploadfiledailyprice.getText().toString()) +
				"&timesPrice="+encodeParam(edituploadfiletimesprice.getText().toString()) +
				"&price="+encodeParam(edituploadfiletotalprice.getText().toString()) +
				"&keywords="+encodeParam(edituploadfilekeyword.getText().toString()) +
				"&descn="+encodeParam(edituploadfiledescn.getText().toString())
		;
		HttpPost httpPost = new HttpPost(httpurl);
		MultipartEntity multipartEntity = new MultipartEntity();
		// Each path becomes one part under the field name "book"; here the list always holds a
		// single path.
		for (String path : uploadfilesPath) {
			ContentBody file = new FileBody(new File(path));
			multipartEntity.addPart("book", file);
		}
		httpPost.setEntity(multipartEntity);

		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The status line is already read; the connection and its pool are released.
		httpClient.getConnectionManager().shutdown();
		// Only HTTP 200 counts as success, and the response body is not examined.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			MessageUtil.sendMsg(handler, "result", "上传成功");
		} else {
			MessageUtil.sendMsg(handler, "result", "上传失败");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**
		 * 导入文件功能返回文件路径并显示
		 */
		if (requestCode==3) {
			// data is null when the import screen closes without setting a result. resultCode is
			// not checked, so any returned intent with a "filepath" extra fills the field.
			if(data!=null){
				Bundle b = data.getExtras();
				String strfilepath = b.getString("filepath");//得到新Activity 关闭后返回的数据
				edituploadfilepath.setText(strfilepath);
			}
		}
	}
}
