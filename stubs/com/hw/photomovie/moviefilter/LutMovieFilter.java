// Stand-in for PhotoMovie's LutMovieFilter: a marker filter keeping its LUT type.
package com.hw.photomovie.moviefilter;

public class LutMovieFilter implements d {
    public enum LutType { A, B, C, D, E }

    public final LutType type;

    public LutMovieFilter(LutType type) { this.type = type; }
}
