// Stand-in for PhotoMovie's GrayMovieFilter (obfuscated moviefilter.c): a marker filter.
package com.hw.photomovie.moviefilter;

public class c implements d { }
