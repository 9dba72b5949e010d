// Stand-in for the MP3 recorder library (microphone and encoder: a device, and no registry serves it).
// There is no microphone here: startRecording only creates the file at its path.
package com.buihha.audiorecorder;

import java.io.File;
import java.io.IOException;

public class Mp3Recorder {
	private final String filePath;

	public Mp3Recorder(String filePath) {
		this.filePath = filePath;
	}

	public void startRecording() throws IOException {
		new File(filePath).createNewFile();
	}

	public void stopRecording() throws IOException {
	}

	public String getFilePath() {
		return filePath;
	}
}
