/*
 * Tests ZentaLor_2 against a real one-second clip that the bundled ffmpeg makes once for the whole
 * class. The tests cover folder creation, audio extraction from a file and from HTTP links, a
 * separate log file, clearing folders and finding the newest video. Each test gets its own temp
 * dir, and the clip stays read-only in a shared static one, so the tests do not depend on each
 * other's order.
 */
package ZentaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Runs from stubs/ (see pom.xml), so lib/ is stubs/lib/.
class ZentaLor_2Test {
	
	/**
	 * Static, so one folder serves every test and ffmpeg runs only once.
	 */
	@TempDir
	static File shared;
	static File video;
	
	@TempDir
	File dir;
	
	@BeforeAll
	static void makeVideo() throws Exception {
		// The name has two dots, and the test expecting clip.v1.mp3 shows that only the last
		// extension is swapped.
		video = new File(shared, "clip.v1.mp4");
		// Two lavfi inputs give a 1 s sine tone and 32x32 blue frames, and -shortest trims the
		// output to the shorter stream, so the clip has an audio track to strip.
		Process p = new ProcessBuilder("lib/ffmpeg/ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=1",
				"-f", "lavfi", "-i", "color=c=blue:s=32x32:d=1", "-shortest", video.getPath()).inheritIO().start();
		// A nonzero ffmpeg exit fails setup, so no test runs without a clip.
		assertEquals(0, p.waitFor());
	}
	
	@Test
	void createsBothFoldersAndRefusesTheSameFolder() {
		// Nested paths check that missing parent folders are created too.
		new ZentaLor_2(dir + "/v/x", dir + "/a/y");
		assertTrue(new File(dir, "v/x").isDirectory() && new File(dir, "a/y").isDirectory());
		assertThrows(IllegalArgumentException.class, () -> new ZentaLor_2(dir + "/same", dir + "/same"));
	}
	
	@Test
	void logsOutsideProgramOutputToItsOwnFile() throws Exception {
		// Restored in finally in case the logging run swaps System.out.
		PrintStream out = System.out;
		try {
			new ZentaLor_2(dir + "/v", dir + "/a", dir + "/run").stripAudioFromVideo(video.getPath());
		} finally {
			System.setOut(out);
		}
		// The log is named from the "run" prefix plus an underscore and digits, and exactly one is
		// expected.
		File[] logs = dir.listFiles((d, name) -> name.matches("run_\\d+\\.log"));
		assertEquals(1, logs.length);
		// "Output #0" is ffmpeg's stream summary, so the log holds ffmpeg's own output.
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("Output #0"));
	}
	
	@Test
	void stripsAudioFromVideoOnDisk() throws Exception {
		ZentaLor_2 converter = new ZentaLor_2(dir + "/v", dir + "/a");
		converter.stripAudioFromVideo(video.getPath());
		assertTrue(new File(dir, "a/clip.v1.mp3").length() > 0);
		assertThrows(IOException.class, () -> converter.stripAudioFromVideo(dir + "/missing.mp4"));
	}
	
	@Test
	void downloadsEachLinkAndStripsItsAudio() throws Exception {
		byte[] body = Files.readAllBytes(video.toPath());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			if(exchange.getRequestURI().getPath().equals("/missing.mp4")) {
				// A length of -1 sends a 404 with no body, which the download must report as
				// IOException.
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "video/mp4");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			ZentaLor_2 converter = new ZentaLor_2(dir + "/v", dir + "/a");
			converter.stripAudioFromVideoLinks(new String[] {base + "one.mp4"});
			// Covers the List overload as well as the array one.
			converter.stripAudioFromVideoLinks(Arrays.asList(base + "two.mp4"));
			assertThrows(IOException.class, () -> converter.stripAudioFromVideoLink(base + "missing.mp4"));
		} finally {
			server.stop(0);
		}
		// The failed 404 download leaves no file behind, so only the two good videos remain.
		assertEquals(2, new File(dir, "v").list().length);
		assertEquals(2, new File(dir, "a").list((d, name) -> name.endsWith(".mp3")).length);
	}
	
	@Test
	void clearsAudioAndVideoFolders() throws Exception {
		ZentaLor_2 converter = new ZentaLor_2(dir + "/v", dir + "/a");
		for (String folder : new String[] {"v", "a"}) {
			new File(dir, folder + "/nested").mkdir();
			new File(dir, folder + "/nested/file").createNewFile();
			new File(dir, folder + "/file").createNewFile();
		}
		// Deletes the audio folder itself, nested content included, and leaves the video folder
		// alone.
		converter.clearAudioDir();
		assertFalse(new File(dir, "a").exists());
		assertTrue(new File(dir, "v/nested/file").exists());
		converter.clearVideoDir();
		assertFalse(new File(dir, "v").exists());
	}
	
	@Test
	void findsTheNewestVideo() throws Exception {
		ZentaLor_2 converter = new ZentaLor_2(dir + "/v", dir + "/a");
		// An empty video folder yields null.
		assertNull(converter.getLastModifiedVideoPath());
		for (String name : new String[] {"old", "new", "older"}) {
			new File(dir, "v/" + name).createNewFile();
		}
		// "new" is 5 s after "old" and "older" is earliest, so the newest is "new", returned as an
		// absolute path.
		new File(dir, "v/old").setLastModified(2000000000000L);
		new File(dir, "v/new").setLastModified(2000000005000L);
		new File(dir, "v/older").setLastModified(1000000000000L);
		assertEquals(new File(dir, "v/new").getAbsolutePath(), converter.getLastModifiedVideoPath());
	}
}
