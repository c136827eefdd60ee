/*
 * A toolbar of delete, download and share buttons that passes each tap to a single callback. Init
 * inflates the layout, labels and wires each button, then applies the local album type. After
 * that, setToolViewType decides which buttons are visible and setEnabled turns all three on or off
 * together. Taps are ignored while no callback is set.
 */
package com.view.ppcs.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.view.ppcs.R;

public class LuAlbumToolView extends LuBasicView {
    private Context m_context = null;
    /**
     * Values that setToolViewType accepts; any other value leaves button visibility as it was.
     */
    public static int LuToolViewType_local_album = 0;
    public static int LuToolViewType_dev_file = 1;
    public static int LuToolViewType_message = 2;
    private LuLinearLayoutButton mDeleteBtn = null;
    private LuLinearLayoutButton mDownloadBtn = null;
    private LuLinearLayoutButton mShareBtn = null;
    /**
     * Receives button taps; it stays null until setInterface is called.
     */
    private LuAlbumToolViewCallback mInterface = null;

    public LuAlbumToolView(@NonNull Context context) {
        super(context);
        Init(context);
    }

    public LuAlbumToolView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuAlbumToolView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context) {
        this.m_context = context;
        LayoutInflater.from(context).inflate(R.layout.view_lu_album_tool, this, true);

        Log.d(TAG, "....hellooo");

        // The inflated layout must declare these ids as LuLinearLayoutButton views, or the cast on
        // assignment fails during Init.
        mDeleteBtn = findViewById(R.id.delete_btn);
        mDeleteBtn.setTitleText(R.string.global_delete);
        mDeleteBtn.setImageResource(R.mipmap.btn_shan_def, R.mipmap.btn_shan_dis);
        // Each listener reads mInterface when the tap happens, so a callback set after Init still
        // receives clicks.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.willDeleteFiles();
                }
            }
        });

        mDownloadBtn = findViewById(R.id.download_btn);
        mDownloadBtn.setTitleText(R.string.liveview_download);
        mDownloadBtn.setImageResource(R.mipmap.btn_fen_def, R.mipmap.btn_fen_dis);
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.willDownloadFiles();
                }
            }
        });

        mShareBtn = findViewById(R.id.share_btn);
        mShareBtn.setTitleText(R.string.global_share);
        mShareBtn.setImageResource(R.mipmap.btn_fen_def, R.mipmap.btn_fen_dis);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterface != null) {
                    mInterface.willShareFiles();
                }
            }
        });

        // Until a caller picks a type, the bar shows share and delete, with download hidden.
        setToolViewType(LuToolViewType_local_album);
    }

    /*
        设置工具栏类型
     */
    public void setToolViewType(int type) {
        // Delete shows for every known type. Local album adds share, device files add download,
        // and messages show delete alone.
        if (type == LuToolViewType_local_album) {
            mDownloadBtn.setVisibility(GONE);
            mShareBtn.setVisibility(VISIBLE);
            mDeleteBtn.setVisibility(VISIBLE);
        } else if (type == LuToolViewType_dev_file) {
            mDownloadBtn.setVisibility(VISIBLE);
            mShareBtn.setVisibility(GONE);
            mDeleteBtn.setVisibility(VISIBLE);
        } else if (type == LuToolViewType_message) {
            mDownloadBtn.setVisibility(GONE);
            mShareBtn.setVisibility(GONE);
            mDeleteBtn.setVisibility(VISIBLE);
        }
    }

    /*
        更新按钮状态
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Hidden buttons are updated too, so if the type changes later they appear already in the
        // matching state.
        mDeleteBtn.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mDownloadBtn.setEnabled(enabled);
    }

    public void setInterface(LuAlbumToolViewCallback callback) {
        mInterface = callback;
    }

    public interface LuAlbumToolViewCallback {
        void willDownloadFiles();

        void willDeleteFiles();

        void willShareFiles();
    }
}
