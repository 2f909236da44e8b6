package rm.com.audiowave;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int animateExpansion = 0x7f040032;
        public static final int chunkHeight = 0x7f0400c2;
        public static final int chunkRadius = 0x7f0400c3;
        public static final int chunkSpacing = 0x7f0400c4;
        public static final int chunkWidth = 0x7f0400c5;
        public static final int minChunkHeight = 0x7f04023b;
        public static final int progress = 0x7f040269;
        public static final int waveColor = 0x7f040314;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_waveColor = 7;
        public static final int[] AudioWaveView;

        static {
            AudioWaveView = new int[]{R.attr.animateExpansion, R.attr.chunkHeight, R.attr.chunkRadius, R.attr.chunkSpacing, R.attr.chunkWidth, R.attr.minChunkHeight, R.attr.progress, R.attr.waveColor};
        }

        private styleable() {
        }
    }
}
