/*
 * Shows a loading dialog built from a layout looked up by resource name, with an indeterminate
 * spinner and an optional message. Both constructors inflate the layout in init and keep its text
 * view. onCreate then makes the inflated view the content, and showDialog creates, configures and
 * shows a dialog in one call.
 */
package com.brirara.internal.screenshot;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirara.internal.BriraRaInternal;

/**
 * Loading dialog with an indeterminate spinner and optional text; resources are resolved by name
 * through BriraRaInternal.
 */
public class LoadingDialog extends Dialog {
    private FrameLayout headerView;
    private Context context;

    public LoadingDialog(Context context,String tv) {
          super(context, BriraRaInternal.getInstance().getResource("@style/Loading"));
        this.context = context;
        this.init(tv);
    }

    private void init(String tv) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        this.headerView = (FrameLayout) layoutInflater.inflate(
        		BriraRaInternal.getInstance().getResource("@layout/wo_loading"),null
        );
        // The views are found by id names resolved at run time, so the inflated layout must
        // contain both ids.
        this.textView = (TextView) this.headerView.findViewById(BriraRaInternal.getInstance().getResource("@id/of_loading_tx"));
        ProgressBar progressBar = (ProgressBar) this.headerView.findViewById(BriraRaInternal.getInstance().getResource("@id/of_loading_progressbar"));
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(BriraRaInternal.getInstance().getResource("@drawable/wo_native_loader_progress")));
        // A null message leaves the text that the layout itself sets.
        if(tv!=null){
        	textView.setText(tv);
        }
    }

      public LoadingDialog(Context context) {
          super(context, BriraRaInternal.getInstance().getResource("@style/Loading"));
          this.context = context;
          this.init(null);
      }

      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // -1 is MATCH_PARENT for both width and height, so the content fills the dialog window.
          ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
          this.setContentView(this.headerView, layoutParams);
      }

      //设置提示文字
      public void setTitle(CharSequence title) {
          // A title set on this dialog changes the loading message, not a window title.
          this.textView.setText(title);
      }

      private TextView textView;
      /**
       * 显示一个进度条
       */
      public static LoadingDialog showDialog(Context context, String title, boolean cancelable) {
          // A null title picks the constructor without text. The dialog is already showing when it
          // is returned, so callers keep it to dismiss it later.
          LoadingDialog d;
          if (title != null)
          d = new LoadingDialog(context, title);
          else
          d = new LoadingDialog(context);
          d.setCancelable(cancelable);
          d.show();
          return d;
      }
}
