// Stand-in for PhotoMovie's CameoMovieFilter (obfuscated moviefilter.b): a marker filter.
package com.hw.photomovie.moviefilter;

public class b implements d { }
