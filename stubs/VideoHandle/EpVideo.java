// Stand-in for EpMedia's EpVideo: keeps the path and the clip range (seconds); no real clipping happens (see EpEditor).
package VideoHandle;

public class EpVideo {
    final String path;
    float clipStart, clipDuration;

    public EpVideo(String path) { this.path = path; }

    public EpVideo clip(float start, float duration) {
        clipStart = start;
        clipDuration = duration;
        return this;
    }
}
