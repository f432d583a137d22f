/*
 * Supplies three cached lists of filter choices, one each for albums, single images and video, and
 * each entry pairs an icon resource with a display title. Each list is built on the first call to
 * its getter and reused after that, because the static lists are filled only while they are empty.
 * Video entries also carry a MagicFilterType. initFilter turns an album entry's icon id back into
 * a filter object, so the icon id also serves as the key that links a choice to its effect.
 */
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
import com.velnevia.pic.edit.R;

import java.util.ArrayList;

public class FilterModel {
    /**
     * These lists are static and shared by all callers, and the getters return the same list
     * objects. A caller that removes entries changes what every later call sees, and a list that
     * is cleared gets rebuilt by its getter.
     */
    private static final ArrayList<FilterModel> imageModel = new ArrayList<>();
    private static final ArrayList<FilterModel> videoModel = new ArrayList<>();
    private static final ArrayList<FilterModel> albumModel = new ArrayList<>();
    private final int icon;
    private final String title;
    /**
     * Only getVideoModel sets type; album and image entries keep null.
     */
    private MagicFilterType type;

    public FilterModel(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public static ArrayList<FilterModel> getAlbumModel() {
        // Ten entries in display order. Every icon except filter_none has a case in initFilter, so
        // the first entry maps to null.
        if (albumModel.isEmpty()) {
            albumModel.add(new FilterModel(R.drawable.filter_none, "原图"));
            albumModel.add(new FilterModel(R.drawable.filter_gray, "黑白"));
            albumModel.add(new FilterModel(R.drawable.filter_watercolor, "水彩"));
            albumModel.add(new FilterModel(R.drawable.filter_snow, "雪花"));
            albumModel.add(new FilterModel(R.drawable.filter_emboss, "浮雕"));
            albumModel.add(new FilterModel(R.drawable.filter_lut_a, "怀旧"));
            albumModel.add(new FilterModel(R.drawable.filter_lut_b, "奶蓝"));
            albumModel.add(new FilterModel(R.drawable.filter_lut_c, "加州"));
            albumModel.add(new FilterModel(R.drawable.filter_lut_d, "旺角"));
            albumModel.add(new FilterModel(R.drawable.filter_lut_e, "水雾"));
        }
        return albumModel;
    }

    public static ArrayList<FilterModel> getImageModel() {
        // Thirteen entries with mipmap icons and no type; none of these icons has a case in
        // initFilter.
        if (imageModel.isEmpty()) {
            imageModel.add(new FilterModel(R.mipmap.img_filter_00, "原图"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_01, "软化"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_02, "暗黑"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_03, "经典"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_04, "华丽"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_05, "复古"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_06, "黑白"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_07, "电影"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_08, "回忆"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_09, "优格"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_10, "流年"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_11, "发光"));
            imageModel.add(new FilterModel(R.mipmap.img_filter_12, "马赛克"));
        }
        return imageModel;
    }

    public static ArrayList<FilterModel> getVideoModel() {
        if (videoModel.isEmpty()) {
            // This array decides which fourteen types appear and in what order. App.getContext()
            // is called here on first use, because the titles come from string resources rather
            // than literals.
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
                // The icon is whatever a.b returns for the type, and the title is the string that
                // App's context resolves from a.a's result.
                FilterModel model = new FilterModel(a.b(filterType),
                        App.getContext().getString(a.a(filterType)));
                model.setType(filterType);
                videoModel.add(model);
            }
        }
        return videoModel;
    }

    // Maps an album filter icon resource to its movie filter
    @SuppressLint("NonConstantResourceId")
    public static d initFilter(int iconId) {
        // iconId is an album icon id from getAlbumModel. Each call builds a
        // new filter object.
        switch (iconId) {
            case R.drawable.filter_gray:
                return new c();
            case R.drawable.filter_watercolor:
                return new e_2();
            case R.drawable.filter_snow:
                return new f_2();
            case R.drawable.filter_emboss:
                return new b();
            case R.drawable.filter_lut_a:
                return new LutMovieFilter(LutMovieFilter.LutType.A);
            case R.drawable.filter_lut_b:
                return new LutMovieFilter(LutMovieFilter.LutType.B);
            case R.drawable.filter_lut_c:
                return new LutMovieFilter(LutMovieFilter.LutType.C);
            case R.drawable.filter_lut_d:
                return new LutMovieFilter(LutMovieFilter.LutType.D);
            case R.drawable.filter_lut_e:
                return new LutMovieFilter(LutMovieFilter.LutType.E);
            default:
                break;
        }
        // Any other id, including filter_none and every image or video icon, falls through to
        // here, so such a choice gets null.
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
