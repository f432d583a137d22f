// Stand-in for PhotoMovie's GLSurfaceMovieRenderer (obfuscated render.b): keeps the movie (k) and filter (s); draws nothing.
package com.hw.photomovie.render;

public class b {
    public com.hw.photomovie.a<?> movie;
    public com.hw.photomovie.moviefilter.d filter;

    protected b() { }

    public b(b other) {
        movie = other.movie;
        filter = other.filter;
    }

    public void k(com.hw.photomovie.a<?> movie) { this.movie = movie; }

    public void s(com.hw.photomovie.moviefilter.d filter) { this.filter = filter; }
}
