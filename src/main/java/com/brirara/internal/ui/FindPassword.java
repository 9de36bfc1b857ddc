/*
 * Screen that asks the server, through RegisterControl.reqFindPassword, to send a password to the
 * phone number typed in. Both outcomes show their Toast through a Handler built in onCreate, so it
 * runs on the thread that created the activity whatever thread the callback arrives on. The title
 * bar's right button sends the request and its back button closes the screen.
 */
package com.brirara.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.RegisterControl;
import com.brirara.internal.screenshot.SoftInputUtils;

public class FindPassword extends Activity{
	
	private Button bt_left,bt_right;
	private EditText ed_findpassword;
	/**
	 * Created in onCreate before init runs, so the callbacks wired up in init can always post to
	 * it.
	 */
	private Handler		mHandler;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//显示当前的窗体view
		setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_findpassword"));
		context = this;
		mHandler = new Handler();
		init();
		
		
	}
	
	public void init(){
		ed_findpassword = (EditText)findViewById(BriraRaInternal.getInstance().getResource("@id/et_starting_findpassword_name"));
		bt_right = (Button)findViewById(BriraRaInternal.getInstance().getResource("@id/bt_wo_title_right"));
		
		ed_findpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Hides the keyboard and returns false, so the editor's default action handling
				// still runs.
				SoftInputUtils.showKeyboard(FindPassword.this, false);
				return false;
			}
		});
		
		bt_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phone = ed_findpassword.getText().toString();
				// An empty field sends nothing and shows no message.
				if(null!=phone && !phone.equals("")){
					RegisterControl.getInstance().reqFindPassword(phone,new BaseCallback() {
						
						@Override
						public void onSuccess(Object model) {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, "密码已发送到您的手机，请及时查看",Toast.LENGTH_SHORT).show();;
								}
							});
						}
						
						@Override
						public void onFailed(Status status, String message) {
							// Copied into a final local so the anonymous Runnable can capture it.
							final String msg = message;
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();;
								}
							});
						}
					});
				}
			}
		});
		
		bt_left = (Button)findViewById(BriraRaInternal.getInstance().getResource("@id/bt_wo_title_back"));
		bt_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishing returns to whichever screen started this one, such as the login
				// screen's forgot-password link.
				FindPassword.this.finish();
			}
		});
	}	
	

}
