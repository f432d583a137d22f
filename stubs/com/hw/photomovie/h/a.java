// Stand-in for PhotoMovie's IMovieTimer (obfuscated h.a); a_2 = its MovieListener (started/paused/resumed/end, update).
package com.hw.photomovie.h;

public interface a {
    interface a_2 {
        void a();

        void b();

        void h();

        void l();

        void f(int elapsed);
    }
}
