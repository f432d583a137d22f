// Stand-in for PhotoMovie's SnowMovieFilter (obfuscated moviefilter.f_2): a marker filter.
package com.hw.photomovie.moviefilter;

public class f_2 implements d { }
