// Stand-in for the image slider library's SlideModel: one slide's image, caption and scaling.
package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

public class SlideModel {
    private final int imageRes;
    private final String title;
    private final ScaleTypes scaleType;

    public SlideModel(int imageRes, String title, ScaleTypes scaleType) {
        this.imageRes = imageRes;
        this.title = title;
        this.scaleType = scaleType;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getTitle() {
        return title;
    }

    public ScaleTypes getScaleType() {
        return scaleType;
    }
}
