// Stand-in for PhotoMovie's KuwaharaMovieFilter (obfuscated moviefilter.e_2): a marker filter.
package com.hw.photomovie.moviefilter;

public class e_2 implements d { }
