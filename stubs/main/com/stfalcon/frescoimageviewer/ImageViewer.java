/*
 * Stand-in for com.stfalcon:frescoimageviewer's ImageViewer, which no registry serves here: only
 * the members the app calls. show() opens a full-screen dialog on the picture at the start position.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewer {

    public static class Builder {
        private final Context context;
        private final String[] urls;
        private int startPosition;

        public Builder(Context context, String[] urls) {
            this.context = context;
            this.urls = urls;
        }

        public Builder setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public void show() {
            SimpleDraweeView view = new SimpleDraweeView(context);
            view.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
            view.setImageURI(urls[startPosition]);
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(view);
            dialog.show();
        }
    }
}
