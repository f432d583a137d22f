/*
 * Provides a cached list of seven transition choices for building a photo movie, each pairing an
 * int icon value and a display title with a PhotoMovieFactory.PhotoMovieType. The list is filled
 * on the first call to getTurnModel, and the same static list is returned after that.
 */
package com.velnevia.pic.edit.entity;

import com.hw.photomovie.PhotoMovieFactory;

import java.util.ArrayList;

public class TurnModel {
    private static final ArrayList<TurnModel> turnModel = new ArrayList<>();
    private final int icon;
    private final String title;
    /**
     * All three fields are final, so entries are fixed once built; any change goes through the
     * list itself, which every caller shares.
     */
    private final PhotoMovieFactory.PhotoMovieType type;

    public TurnModel(int icon, String title, PhotoMovieFactory.PhotoMovieType type) {
        this.icon = icon;
        this.title = title;
        this.type = type;
    }

    public static ArrayList<TurnModel> getTurnModel() {
        if (turnModel.isEmpty()) {
            // The icons here are literal ints, unlike the resource ids used in FilterModel.
            turnModel.add(new TurnModel(1, "右左", PhotoMovieFactory.PhotoMovieType.HORIZONTAL_TRANS));
            turnModel.add(new TurnModel(2, "下上", PhotoMovieFactory.PhotoMovieType.VERTICAL_TRANS));
            turnModel.add(new TurnModel(2, "上下左右", PhotoMovieFactory.PhotoMovieType.SCALE_TRANS));
            turnModel.add(new TurnModel(4, "窗口", PhotoMovieFactory.PhotoMovieType.WINDOW));
            turnModel.add(new TurnModel(5, "渐变", PhotoMovieFactory.PhotoMovieType.GRADIENT));
            turnModel.add(new TurnModel(6, "缩放", PhotoMovieFactory.PhotoMovieType.SCALE));
            turnModel.add(new TurnModel(7, "闪动", PhotoMovieFactory.PhotoMovieType.THAW));
        }
        return turnModel;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public PhotoMovieFactory.PhotoMovieType getType() {
        return type;
    }
}
