package com.pelnotra.tgsdklib.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;

// SKELETON: to be written for real (issue 4)
public class DanmuView extends View {
    public DanmuView(Context context) {
        super(context);
    }

    public void setData(JSONArray data) {
    }

    public void hide() {
    }

    public void show() {
    }

    public void setVis(int visibility) {
        setVisibility(visibility);
    }

    public void setOnDanmuAddListener(OnDanmuAddListener listener) {
    }

    public void showAddDanmu(Button anchor) {
    }

    public interface OnDanmuAddListener {
        void onDanmuAdd(String danmu);
    }
}
