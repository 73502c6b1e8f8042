/*
 * Downloads videos from links with an external downloader into a video directory, then uses ffmpeg
 * to turn a video into an mp3 of the same base name in an audio directory. Each child process has
 * its error stream merged into its output, and that output is echoed to System.out, which the
 * three-argument constructor sends to a log file. After each download, the newest file in the
 * video directory is taken as the one to convert. The link loops handle one link at a time,
 * downloading then converting.
 */
package ZentaLor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;

public class ZentaLor_2 {
	
	private String videoDir;
	private String targetAudioDir;
	
	public ZentaLor_2(String videoDir, String targetAudioDir) {
		// Identical path strings are rejected before anything is created on disk.
		if(videoDir.equals(targetAudioDir)) {
			throw new IllegalArgumentException("Video directory and audio directory can't be the same");
		}
		this.videoDir = videoDir;
		this.targetAudioDir = targetAudioDir;
		createDirIfNonExistent(new File(videoDir));
		createDirIfNonExistent(new File(targetAudioDir));
	}
	
	public ZentaLor_2(String videoDir, String targetAudioDir, String logFilePath) throws IOException {
		this(videoDir, targetAudioDir);
		
		// The current millis make each run's log unique, e.g. "run" becomes "run_<millis>.log".
		File logFile = new File(logFilePath + "_" + System.currentTimeMillis() + ".log");
		logFile.createNewFile();
		// This redirects System.out for the whole JVM, not just this object.
		System.setOut(new PrintStream(logFile));
	}
	
	// Downloads the video into the video directory, then converts the newest file found there
	public void stripAudioFromVideoLink(String videoLink) throws IOException, InterruptedException {
		createDirIfNonExistent(new File(targetAudioDir));
		ProcessBuilder pb = new ProcessBuilder("lib/win/VideoDownloader.exe", videoLink, videoDir);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// The output is read to the end before waitFor, so the child cannot stall on a full pipe.
		handleProcessOutput(p);
		if(p.waitFor() != 0) {
			throw new IOException("Download failed: " + videoLink);
		}
		stripAudioFromVideo(getLastModifiedVideoPath());
	}
	
	public void stripAudioFromVideoLinks(String[] videoLinks) throws IOException, InterruptedException {
		for (String link : videoLinks) {
			stripAudioFromVideoLink(link);
		}
	}
	
	public void stripAudioFromVideoLinks(List<String> videoLinks) throws IOException, InterruptedException {
		for (String link : videoLinks) {
			stripAudioFromVideoLink(link);
		}
	}
	
	public void stripAudioFromVideo(String videoPath) throws IOException, InterruptedException {
		String fileName = new File(videoPath).getName();
		// Only the text after the last dot is replaced: "clip.v1.mp4" becomes "clip.v1.mp3".
		fileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".mp3";
		// The "-y" flag lets ffmpeg overwrite an existing mp3 without prompting.
		ProcessBuilder pb = new ProcessBuilder("lib/ffmpeg/ffmpeg", "-i", videoPath ,"-y", targetAudioDir + File.separator + fileName);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		handleProcessOutput(p);
		if(p.waitFor() != 0) {
			throw new IOException("Conversion failed: " + videoPath);
		}
	}
	
	public void clearAudioDir() {
		deleteDir(new File(targetAudioDir));
	}
	
	public void clearVideoDir() {
		deleteDir(new File(videoDir));
	}
	
	/**
	 * Subdirectories are emptied first because File.delete removes only empty directories. The
	 * directory itself is removed last, and stripAudioFromVideoLink recreates the audio directory.
	 */
	private void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if(files != null) {
			for (File f : files) {
				if(f.isDirectory()) {
					deleteDir(f);
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}

	public String getVideoDir() {
		return videoDir;
	}

	public void setVideoDir(String videoDir) {
		this.videoDir = videoDir;
	}

	public String getTargetAudioDir() {
		return targetAudioDir;
	}

	public void setTargetAudioDir(String targetAudioDir) {
		this.targetAudioDir = targetAudioDir;
	}
	
	public File getLastModifiedVideo() {
		File dir = new File(videoDir);
		File[] files = dir.listFiles();
		// A linear scan keeps the greatest lastModified value, and ties keep the earlier entry. An
		// empty directory yields null.
		if(files.length != 0) {
			File lastModifiedFile = files[0];
			for (File f : dir.listFiles()) {
				if(f.lastModified() > lastModifiedFile.lastModified()) {
					lastModifiedFile = f;
				}
			}
			return lastModifiedFile;
		}
		return null;
	}
	
	public String getLastModifiedVideoPath() {
		File f = getLastModifiedVideo();
		return f == null ? null : f.getAbsolutePath();
	}
	
	private void handleProcessOutput(Process p) {
		String line;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void createDirIfNonExistent(File dir) {
		if(!dir.exists()) {
			// mkdirs also creates any missing parent directories.
			dir.mkdirs();
		}
	}
}
