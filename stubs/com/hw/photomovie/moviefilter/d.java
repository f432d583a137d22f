// Stand-in for PhotoMovie's IMovieFilter (obfuscated moviefilter.d): filters are markers, nothing is drawn.
package com.hw.photomovie.moviefilter;

public interface d { }
