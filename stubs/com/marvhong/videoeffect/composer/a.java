// Stand-in for videoeffect's Mp4Composer task (obfuscated composer.a): nothing is composed; a = cancel.
package com.marvhong.videoeffect.composer;

public class a {
    public void a() { }
}
