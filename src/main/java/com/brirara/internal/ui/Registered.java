/*
 * Activity for signing up with a phone number, a code and a password. Its layout and view ids are
 * looked up by name through BriraRaInternal, so init() has to run after setContentView. The
 * get-code button sends the phone number to RegisterControl. The register button checks each field
 * and the checkbox in turn, then sends all three values. Both RegisterControl calls report back
 * through BaseCallback, and the callbacks post their toasts through mHandler so the toasts run on
 * the UI thread.
 */
package com.brirara.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirara.internal.BriraRaInternal;
import com.brirara.internal.control.BaseCallback;
import com.brirara.internal.control.RegisterControl;
import com.brirara.internal.screenshot.SoftInputUtils;

/**
 * 注册页面
 */
public class Registered extends Activity {
    /**
     * These view references stay null until init() fills them through findViewById, so no listener
     * can run before onCreate has called init().
     */
    private EditText ed_phone;
    private EditText ed_code;
    private EditText ed_password;
    private Button bt_code;
    private Button bt_registered;
    private CheckBox cb_registered;
    private TextView tx_registered;
    /**
     * Holds the activity itself, so the anonymous listeners and callbacks can pass it to Toast
     * without qualifying the outer instance.
     */
    private Context context;
    /**
     * Bound to the looper of the thread that runs onCreate, which is the main thread, so anything
     * posted to it runs there.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id is resolved at runtime from its resource name rather than from a compiled
        // constant, and it must be inflated before init() looks up the child views.
        setContentView(BriraRaInternal.getInstance().getResource("@layout/wo_registered"));
        mHandler = new Handler();

        context = this;
        // Runs after context and mHandler are assigned, so the listeners it installs can use both.
        init();
    }

    /**
     * Binds each view by its resource name and wires the keyboard, terms link, get-code and
     * register handlers, keeping no other state.
     */
    public void init() {
        ed_phone = (EditText) findViewById(BriraRaInternal.getInstance().getResource("@id/et_starting_registered_name"));
        ed_code = (EditText) findViewById(BriraRaInternal.getInstance().getResource("@id/et_starting_registered_code"));
        ed_password = (EditText) findViewById(BriraRaInternal.getInstance().getResource("@id/et_starting_registered_password"));
        bt_code = (Button) findViewById(BriraRaInternal.getInstance().getResource("@id/bt_registered_getcode"));
        bt_registered = (Button) findViewById(BriraRaInternal.getInstance().getResource("@id/bt_registered"));
        cb_registered = (CheckBox) findViewById(BriraRaInternal.getInstance().getResource("@id/cb_registered"));
        tx_registered = (TextView) findViewById(BriraRaInternal.getInstance().getResource("@id/tx_registered_info"));
        // Starts checked, so registration passes the agreement check unless the user unticks the
        // box.
        cb_registered.setChecked(true);
        tx_registered.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tx_registered.setText("沃商店服务条款");

        // Hides the soft keyboard on any editor action, and returning false leaves the default
        // action handling in place; the same handler is repeated for the code and password fields.
        ed_phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                SoftInputUtils.showKeyboard(Registered.this, false);
                return false;
            }
        });
        ed_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                SoftInputUtils.showKeyboard(Registered.this, false);
                return false;
            }
        });
        ed_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                SoftInputUtils.showKeyboard(Registered.this, false);
                return false;
            }
        });

        // Tapping the underlined text opens the Tiaokuan activity on top of this one, and this
        // activity stays on the stack beneath it.
        tx_registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("cxs", "跳转 《沃商店服务条款》");
                // 跳条款页面
                Intent intent = new Intent();
                intent.setClass(Registered.this, Tiaokuan.class);
                Registered.this.startActivity(intent);
            }
        });

        // Nothing is sent and no message is shown when the phone field is empty; any non-empty
        // text is passed on without a format check.
        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = ed_phone.getText().toString();
                if (phone != null && !phone.equals("")) {
                    RegisterControl.getInstance().getRegisteredCode(phone, new BaseCallback() {
                        @Override
                        public void onSuccess(Object model) {
                            // The callback may not arrive on the UI thread, so the toast is posted
                            // to mHandler instead of being shown directly.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "验证码已发送到您的手机，请及时查看", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onFailed(Status status, final String message) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        });

        // Checks run in a fixed order of phone, code, password, then agreement, and the first
        // failure shows its toast and returns; for example a filled phone with an empty code stops
        // at the code toast, and the password is never checked.
        bt_registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = ed_phone.getText().toString();
                String code = ed_code.getText().toString();
                String password = ed_password.getText().toString();
                if (phone == null || phone.equals("")) {
                    Toast.makeText(context, "请填写手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (code == null || code.equals("")) {
                    Toast.makeText(context, "请填写验证码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password == null || password.equals("")) {
                    Toast.makeText(context, "请填写密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!cb_registered.isChecked()) {
                    Toast.makeText(context, "请阅读并同意沃商店服务条款", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Runs only when all four checks pass; on success only a toast appears and the
                // activity stays open.
                RegisterControl.getInstance().reqRegistered(phone, code, password, new BaseCallback() {
                    @Override
                    public void onSuccess(Object model) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailed(Status status, final String message) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });
    }
}
