/*
 * A reusable dialog with two buttons, built from a layout that has its own title and content text
 * views. Text setters for the buttons return the dialog so calls can be chained. The other setters
 * return nothing.
 */
package com.prinotia;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 游戏通用的两个按钮的对话框
 */
public class NhwcDialog extends Dialog {

    private TextView txtTitle;
    private TextView txtContent;
    private Button btnLeft;
    private Button btnRight;

    public NhwcDialog(Context context) {
        super(context);
        // Android requires this call before setContentView. It hides the window's title bar so
        // that the layout's own title view is the only one shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.nhwc_common_dialog);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtContent = (TextView) findViewById(R.id.txt_content);
        btnLeft = (Button) findViewById(R.id.btn_left);
        btnRight = (Button) findViewById(R.id.btn_right);
    }

    /**
     * This is overridden because the window title is hidden. The text goes into the layout's title
     * view instead.
     */
    @Override
    public void setTitle(CharSequence title) {
        txtTitle.setText(title);
    }

    public void setContent(CharSequence content) {
        txtContent.setText(content);
    }

    public NhwcDialog setLeftText(CharSequence text) {
        btnLeft.setText(text);
        return this;
    }

    public NhwcDialog setRightText(CharSequence text) {
        btnRight.setText(text);
        return this;
    }

    /**
     * A plain button listener does not close the dialog. The listener must call dismiss itself.
     */
    public void setLeftListener(View.OnClickListener l) {
        btnLeft.setOnClickListener(l);
    }

    public void setRightListener(View.OnClickListener l) {
        btnRight.setOnClickListener(l);
    }
}
