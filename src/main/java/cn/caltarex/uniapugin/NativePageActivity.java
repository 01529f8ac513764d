/*
 * Plain native screen built entirely in code: one large text view that, when tapped, sets a result
 * carrying the string extra "respond" and closes itself, so the activity that started it gets that
 * extra in its result callback.
 */
package cn.caltarex.uniapugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativePageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //新建存放textview的layout
        FrameLayout mLayout = new FrameLayout(this);
        //新建一个textview并添加到layout
        TextView mTextView = new TextView(this);
        mTextView.setTextColor(0xFF000000);
        mTextView.setTextSize(30);
        mTextView.setText("点击我将返回 并携带参数返回");
        // The height 300 is in raw pixels, because FrameLayout.LayoutParams takes pixel sizes, not
        // dp.
        mLayout.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));

        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //点击就执行返回 并携带参数返回
                Intent in = new Intent();
                in.putExtra("respond", "我是原生页面");
                // The caller receives TestModule.REQUEST_CODE as the resultCode, so that is the
                // value its result handler must match.
                NativePageActivity.this.setResult(TestModule.REQUEST_CODE, in);
                NativePageActivity.this.finish();
            }
        });
        //设置View
        setContentView(mLayout);
    }
}
