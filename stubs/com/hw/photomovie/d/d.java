// Stand-in for PhotoMovie's PhotoSource (obfuscated d.d): a snapshot of the photo list.
package com.hw.photomovie.d;

import java.util.ArrayList;
import java.util.List;

public class d {
    public final List<b> photos;

    public d(List<? extends b> photos) {
        this.photos = new ArrayList<>(photos);
    }
}
