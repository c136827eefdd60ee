/*
 * Common base for the app's activities: onCreate stores the activity as m_context, styles the
 * status bar, binds ButterKnife fields and registers the activity with the ActivityManager
 * singleton. The other helpers fill a shared top bar by looking up fixed view ids (title,
 * top_bar_line, right_tv, right_image), so they only work once a subclass has set a layout that
 * contains those views.
 */
package com.view.ppcs.activity.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.view.ppcs.R;
import com.view.ppcs.util.ActivityManager;
import com.view.ppcs.util.StatusBarUtil;
import com.view.ppcs.util.UiUtil;

public class BaseActivity extends AppCompatActivity {
    /**
     * Holds the activity itself once onCreate has run and is null before then.
     */
    public Context m_context = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        StatusBarUtil.setStatusBarLayoutStyle(this);
        // ButterKnife.bind looks the views up in the window, so subclasses must call
        // setContentView before super.onCreate, as AccPwdActivity does.
        ButterKnife.bind(this);
        ActivityManager.getInstance().addActivity(this);
    }

    public void setTopBarLine() {
        ImageView line=findViewById(R.id.top_bar_line);
        line.setBackgroundColor(getResources().getColor(R.color.line_color));
    }

    public void back(View view){
        finish();
    }

    public void setRightTitle(String title){
        TextView titleTextview = findViewById(R.id.right_tv);
        titleTextview.setVisibility(View.VISIBLE);

        titleTextview.setText(title);
    }

    public void showRightTitle(String title, View.OnClickListener onClickListener,int tintColor){
        // Hides the right icon so the text takes its place; showRightIcon does not hide the text
        // in turn.
        findViewById(R.id.right_image).setVisibility(View.GONE);
        TextView rightTextview = findViewById(R.id.right_tv);
        rightTextview.setVisibility(View.VISIBLE);

        rightTextview.setOnClickListener(onClickListener);
        rightTextview.setText(title);
        rightTextview.setTextColor(tintColor);
    }

    /**
     * A String argument picks this overload over Activity.setTitle(CharSequence), so the text goes
     * into the layout's title view rather than the window title, and the top bar line is recolored
     * as well.
     */
    public void setTitle(String title) {
        setTopBarLine();

        TextView titleTextview = findViewById(R.id.title);

        titleTextview.setText(title);
    }

    public void showRightIcon(int resId, View.OnClickListener onClickListener) {
        ImageView rightImage = findViewById(R.id.right_image);
        rightImage.setVisibility(View.VISIBLE);
        rightImage.setOnClickListener(onClickListener);
        UiUtil.setSelectorDrawable(rightImage, getResources().getColor(R.color.line_color), getResources().getColor(R.color.title_blue));
        rightImage.setImageResource(resId);
    }

    /**
     * ShowMessage
     *
     * @param ctx context
     * @param msg content
     */
    public void showMsg(Context ctx, String msg) {
        // Uses the context passed in rather than this activity.
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
