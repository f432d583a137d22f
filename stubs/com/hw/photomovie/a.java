// Stand-in for PhotoMovie's PhotoMovie<T> (f = getPhotoSource); nothing is rendered.
package com.hw.photomovie;

import com.hw.photomovie.d.d;

public class a<T> {
    private final d source;
    public final PhotoMovieFactory.PhotoMovieType type;

    a(d source, PhotoMovieFactory.PhotoMovieType type) {
        this.source = source;
        this.type = type;
    }

    public d f() {
        return source;
    }
}
