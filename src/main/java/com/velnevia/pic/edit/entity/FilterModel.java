package com.velnevia.pic.edit.entity;

import android.annotation.SuppressLint;

import com.hw.photomovie.moviefilter.LutMovieFilter;
import com.hw.photomovie.moviefilter.b;
import com.hw.photomovie.moviefilter.c;
import com.hw.photomovie.moviefilter.d;
import com.hw.photomovie.moviefilter.e_2;
import com.hw.photomovie.moviefilter.f_2;
import com.marvhong.videoeffect.helper.MagicFilterType;
import com.marvhong.videoeffect.helper.a;
import com.velnevia.pic.edit.App;

import java.util.ArrayList;

/**
 * A filter choice made of an icon resource id and a title. Only video entries also carry a
 * MagicFilterType; image and album entries leave type null.
 */
public class FilterModel {
    /**
     * Each list is filled once, by the first call that finds it empty. Callers get the shared list
     * itself, so any change they make is seen by every later caller.
     */
    private static final ArrayList<FilterModel> imageModel = new ArrayList<>();
    private static final ArrayList<FilterModel> videoModel = new ArrayList<>();
    private static final ArrayList<FilterModel> albumModel = new ArrayList<>();
    private final int icon;
    private final String title;
    private MagicFilterType type;

    public FilterModel(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public static ArrayList<FilterModel> getAlbumModel() {
        if (albumModel.isEmpty()) {
            // These icon ids are the keys initFilter switches on. The first entry has no case
            // there, so it maps to null.
            albumModel.add(new FilterModel(2131165390, "原图"));
            albumModel.add(new FilterModel(2131165392, "黑白"));
            albumModel.add(new FilterModel(2131165396, "水彩"));
            albumModel.add(new FilterModel(2131165399, "雪花"));
            albumModel.add(new FilterModel(2131165386, "浮雕"));
            albumModel.add(new FilterModel(2131165379, "怀旧"));
            albumModel.add(new FilterModel(2131165380, "奶蓝"));
            albumModel.add(new FilterModel(2131165381, "加州"));
            albumModel.add(new FilterModel(2131165382, "旺角"));
            albumModel.add(new FilterModel(2131165383, "水雾"));
        }
        return albumModel;
    }

    public static ArrayList<FilterModel> getImageModel() {
        if (imageModel.isEmpty()) {
            imageModel.add(new FilterModel(2131558426, "原图"));
            imageModel.add(new FilterModel(2131558413, "软化"));
            imageModel.add(new FilterModel(2131558414, "暗黑"));
            imageModel.add(new FilterModel(2131558415, "经典"));
            imageModel.add(new FilterModel(2131558416, "华丽"));
            imageModel.add(new FilterModel(2131558417, "复古"));
            imageModel.add(new FilterModel(2131558418, "黑白"));
            imageModel.add(new FilterModel(2131558419, "电影"));
            imageModel.add(new FilterModel(2131558420, "回忆"));
            imageModel.add(new FilterModel(2131558421, "优格"));
            imageModel.add(new FilterModel(2131558422, "流年"));
            imageModel.add(new FilterModel(2131558423, "发光"));
            imageModel.add(new FilterModel(2131558424, "马赛克"));
        }
        return imageModel;
    }

    public static ArrayList<FilterModel> getVideoModel() {
        if (videoModel.isEmpty()) {
            // Array order becomes the order of the returned list.
            MagicFilterType[] displayList = {
                    MagicFilterType.NONE, MagicFilterType.INVERT,
                    MagicFilterType.SEPIA, MagicFilterType.BLACKANDWHITE,
                    MagicFilterType.TEMPERATURE, MagicFilterType.OVERLAY,
                    MagicFilterType.BARRELBLUR, MagicFilterType.POSTERIZE,
                    MagicFilterType.CONTRAST, MagicFilterType.GAMMA,
                    MagicFilterType.HUE, MagicFilterType.CROSSPROCESS,
                    MagicFilterType.GRAYSCALE, MagicFilterType.CGACOLORSPACE
            };
            for (MagicFilterType filterType : displayList) {
                FilterModel model = new FilterModel(a.b(filterType),
                        App.getContext().getString(a.a(filterType)));
                // Only entries from this list get a type; getType returns null for the album and
                // image lists.
                model.setType(filterType);
                videoModel.add(model);
            }
        }
        return videoModel;
    }

    // Maps an album filter icon resource to its movie filter
    @SuppressLint("NonConstantResourceId")
    public static d initFilter(int position) {
        // position is an album icon id from getAlbumModel, not a list index. Each call builds a
        // new filter object.
        switch (position) {
            case 2131165392:
                return new c();
            case 2131165396:
                return new e_2();
            case 2131165399:
                return new f_2();
            case 2131165386:
                return new b();
            case 2131165379:
                return new LutMovieFilter(LutMovieFilter.LutType.A);
            case 2131165380:
                return new LutMovieFilter(LutMovieFilter.LutType.B);
            case 2131165381:
                return new LutMovieFilter(LutMovieFilter.LutType.C);
            case 2131165382:
                return new LutMovieFilter(LutMovieFilter.LutType.D);
            case 2131165383:
                return new LutMovieFilter(LutMovieFilter.LutType.E);
            // Any id without a case, including the first album entry's icon, returns null, so
            // callers must handle null.
            default:
                break;
        }
        return null;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public MagicFilterType getType() {
        return type;
    }

    public void setType(MagicFilterType type) {
        this.type = type;
    }
}
