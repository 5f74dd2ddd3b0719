package za.obrolio.androidffmpegcmdline;

public final class R {
    public static final class raw {
        public static final int ffmpeg=0x7f060001;
        public static final int ffprobe=0x7f060002;
    }
}
