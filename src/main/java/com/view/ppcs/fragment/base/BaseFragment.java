/*
 * Base fragment whose helpers set up a shared top bar inside a root view that the caller passes
 * in. Each helper finds its view by a fixed id: title, back, left_tv, right_image, right_tv or
 * top_bar_line. Each call acts on that root alone, so a subclass passes the view it inflated and
 * may call the helpers in any order. The text-only setters leave visibility as it was. Any root
 * passed must contain the id being looked up, because findViewById returns null otherwise and the
 * next call on the result throws.
 */
package com.view.ppcs.fragment.base;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.view.ppcs.R;
import com.view.ppcs.util.UiUtil;

public class BaseFragment extends Fragment {

    /**
     * Adds nothing to the platform behaviour; subclasses that override it still call through to
     * super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Paints the divider under the top bar with the line_color resource. setTitle calls this, so
     * every screen with a title gets the same divider colour.
     */
    public void setTopBarLine(View root) {
        ImageView open_line = root.findViewById(R.id.top_bar_line);
        open_line.setBackgroundColor(getResources().getColor(R.color.line_color));
    }

    /**
     * Closes the whole hosting activity rather than only this fragment. It needs the fragment to
     * be attached, since getActivity returns null otherwise.
     */
    public void back(View view) {
        getActivity().finish();
    }

    /**
     * 设置标题
     *
     * @param title 标题文字
     * @param root
     */
    public void setTitle(String title, View root) {
        TextView titleView = root.findViewById(R.id.title);
        titleView.setText(title);
        // Recolours the divider each time a title is set, so callers do not need to call
        // setTopBarLine themselves.
        setTopBarLine(root);
    }

    /**
     * 显示左边图标按钮
     *
     * @param root root view
     */
    public void showLeftIcon(View root) {
        ImageView leftIv = root.findViewById(R.id.back);
        leftIv.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏左边图标按钮
     *
     * @param root root view
     */
    public void hiddenLeftIcon(View root) {
        ImageView leftIv = root.findViewById(R.id.back);
        leftIv.setVisibility(View.GONE);
    }

    /**
     * 显示左边文字按钮
     *
     * @param root root view
     */
    public void showLeftTitle(View root) {
        TextView leftTv = root.findViewById(R.id.left_tv);
        leftTv.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏左边文字按钮
     *
     * @param root root view
     */
    public void hiddenLeftTitle(View root) {
        TextView leftTv = root.findViewById(R.id.left_tv);
        leftTv.setVisibility(View.GONE);
    }

    /**
     * 显示右边图标按钮
     *
     * @param root
     */
    public void showRightIcon(View root) {
        ImageView rightIv = root.findViewById(R.id.right_image);
        rightIv.setVisibility(View.VISIBLE);
    }

    /**
     * 显示右边按钮
     *
     * @param root
     * @param resId    资源图片
     * @param listener 监听
     * @param hoverId  触摸背景颜色
     */
    public void showRightIcon(View root, int resId, View.OnClickListener listener,
                              int hoverId) {
        // Makes the right image visible and clickable, then passes line_color and hoverId
        // unchanged to UiUtil.setSelectorDrawable before setting the picture.
        ImageView rightIv = root.findViewById(R.id.right_image);
        rightIv.setVisibility(View.VISIBLE);
        rightIv.setOnClickListener(listener);
        UiUtil.setSelectorDrawable(rightIv, getResources()
                .getColor(R.color.line_color), hoverId);
        rightIv.setImageResource(resId);
    }

    /**
     * 显示左边按钮
     *
     * @param root
     * @param resId    资源图片
     * @param listener 监听
     */
    public void showLeftIcon(View root, int resId, View.OnClickListener listener) {
        ImageView leftIv = root.findViewById(R.id.back);
        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(listener);
        leftIv.setImageResource(resId);
        // Clears any background so that only the given image shows. Unlike the right icon, the
        // left icon gets no selector.
        leftIv.setBackground(null);
    }

    /**
     * 显示左边按钮
     *
     * @param root
     * @param leftTitle to show
     * @param listener 监听
     */
    public void showLeftTitle(View root, String leftTitle, View.OnClickListener listener, int color) {
        TextView leftTv = root.findViewById(R.id.left_tv);
        leftTv.setVisibility(View.VISIBLE);
        leftTv.setOnClickListener(listener);
        leftTv.setText(leftTitle);
        // color is a packed ARGB value, not a resource id, because setTextColor(int) applies it
        // directly; resolve a colour resource with getResources().getColor first.
        leftTv.setTextColor(color);
    }

    /**
     * 隐藏右边按钮
     *
     * @param root
     */
    public void hiddenRightIcon(View root) {
        ImageView rightIv = root.findViewById(R.id.right_image);
        rightIv.setVisibility(View.GONE);
    }

    /**
     * 设置右边标题
     *
     * @param root
     * @param rightTitle 右边标题文字
     */
    public void showRightTitle(View root, String rightTitle, View.OnClickListener listener, int color) {
        // Shows the right text, wires the listener, then sets the text and colour. setRightTitle
        // and hiddenRightTitle work on this same right_tv view.
        TextView rightTv = root.findViewById(R.id.right_tv);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setOnClickListener(listener);
        rightTv.setText(rightTitle);
        rightTv.setTextColor(color);
    }

    /**
     * 影藏右边标题
     *
     * @param root
     */
    public void hiddenRightTitle(View root) {
        TextView rightTv = root.findViewById(R.id.right_tv);
        rightTv.setVisibility(View.GONE);
    }

    /**
     * 显示显示toast
     *
     * @param msg
     */
    public void showMsg(Context context, final String msg) {
        // Uses the context it is given rather than the fragment's, so callers holding only a
        // context can use it; the toast uses the short duration.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置右边标题
     *
     * @param msg
     */
    public void setRightTitle(String msg, View root) {
        TextView rightTv = root.findViewById(R.id.right_tv);
        // Changes only the text. If hiddenRightTitle ran earlier, the view stays gone until
        // showRightTitle makes it visible again.
        rightTv.setText(msg);
    }

    /**
     * 设置左边标题
     *
     * @param msg
     */
    public void setLeftTitle(String msg, View root) {
        TextView leftTv = root.findViewById(R.id.left_tv);
        // Changes only the text, so a left title hidden by hiddenLeftTitle stays gone until
        // showLeftTitle runs.
        leftTv.setText(msg);
    }
}
