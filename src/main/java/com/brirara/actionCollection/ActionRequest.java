/*
 * Sends the collected rows to the server as a POST with a JSON path. On a 200 reply it has
 * DataFileManager delete the rows read for this upload. Any other code leaves those rows stored
 * for a later upload.
 */
package com.brirara.actionCollection;

import android.util.Log;

import com.brirara.internal.request.BaseRequest;
import com.brirara.internal.request.OrderedArgList;

/**
 * 
 * 上传收集到的数据的请求，成功后删除已上传的记录
 * */
public class ActionRequest extends BaseRequest implements Symbol {

   final String path = "/recorder/save.json"; 
   
   final String TAG = "request";

   public ActionRequest(OrderedArgList args) {
		super(args);
	}

	@Override
	public String method() {
		return "POST";
	}
	@Override
	public String path() {
		return path;
	}

	@Override
	public void onResponse(int responseCode, byte[] body) {
		if(responseCode == 200){  
			DataFileManager.onResponseSucceed();
		}	
		Log.e(TAG, new String(body));
	}
 	
}
