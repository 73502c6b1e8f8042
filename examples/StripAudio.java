import java.util.Arrays;

import ZentaLor.ZentaLor_2;

// Run from stubs/: java -cp ../target/classes ../examples/StripAudio.java VIDEO_DIR AUDIO_DIR LINK...
public class StripAudio {
	public static void main(String[] args) throws Exception {
		ZentaLor_2 converter = new ZentaLor_2(args[0], args[1]);
		// Everything after the two folders is a link; with none, the array is empty.
		converter.stripAudioFromVideoLinks(Arrays.copyOfRange(args, 2, args.length));
	}
}
