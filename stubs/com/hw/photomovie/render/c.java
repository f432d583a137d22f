// Stand-in for PhotoMovie's GLTextureMovieRender (obfuscated render.c): a renderer bound to a GLTextureView.
package com.hw.photomovie.render;

public class c extends b {
    public final GLTextureView view;

    public c(GLTextureView view) { this.view = view; }
}
