// Stand-in for PhotoMovie's PhotoMovieFactory (c = generatePhotoMovie): the movie only keeps its photos and transition type.
package com.hw.photomovie;

import com.hw.photomovie.d.d;

public class PhotoMovieFactory {
    public enum PhotoMovieType { HORIZONTAL_TRANS, VERTICAL_TRANS, SCALE_TRANS, WINDOW, GRADIENT, SCALE, THAW }

    public static a<Object> c(d source, PhotoMovieType type) {
        return new a<>(source, type);
    }
}
