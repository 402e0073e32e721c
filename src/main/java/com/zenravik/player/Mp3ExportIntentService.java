package com.zenravik.player;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.zenravik.models.Mibblet;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashSet;

/**
 * Wraps a raw audio buffer file in a WAV header and saves it in the app's gallery folder as mono,
 * 16-bit, 44100 Hz PCM. IntentService handles intents one at a time on a worker thread.
 */
public class Mp3ExportIntentService extends IntentService {
	/**
	 * Used to keep track of files being saved.
	 */
	private static HashSet<String> savedFiles = new HashSet<String>();
	
	public Mp3ExportIntentService() {
		super("Mp3ExportIntentService");
	}
	
	public Mp3ExportIntentService(String name) {
		super(name);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		//assume the intent includes a buffer that has audio data in it and a mibblet indicating what the title of the mibblet is
		String bufferFile=intent.getStringExtra("bufferfile");
		Mibblet currentMibblet=(Mibblet) intent.getSerializableExtra("mibblet");
		
		String recordingsPath = getFilesDir().getAbsolutePath() + "/gallery/";
		File recordingsParent = new File(recordingsPath);
		if (!recordingsParent.exists()) {
			recordingsParent.mkdirs();
		}
		// The name includes the title text and Date.toString(), so exports of the same title are
		// told apart by time. Date.toString() adds spaces and colons to the name.
		String fileName = recordingsParent.getAbsolutePath() + "/" + getResources().getString(currentMibblet.getTitle()) + " " + new Date() + ".wav";
		savedFiles.add(fileName);
		File inputFile = new File(bufferFile);
		// The whole buffer is held in memory, and its length also fills both size fields of the
		// header.
		int fileSize=(int) inputFile.length();
		byte[] byteData = new byte[fileSize];
		
		DataInputStream dis;
		try {
			dis = new DataInputStream(new FileInputStream(inputFile));
		} catch (FileNotFoundException e1) {
			// With no buffer file, nothing is written and no broadcast is sent.
			savedFiles.remove(fileName);
			return;
		}
		try {
			dis.readFully(byteData);
			dis.close();
		} catch (IOException e) {
			// A failed read saves nothing and keeps the buffer, as the other early returns do.
			try {
				dis.close();
			} catch (IOException e1) {
			}
			savedFiles.remove(fileName);
			return;
		}

		File file = new File(fileName);
		RandomAccessFile randomAccessWriter;
		try {
			randomAccessWriter = new RandomAccessFile(fileName, "rw");
		} catch (FileNotFoundException e) {
			savedFiles.remove(fileName);
			return;
		}
		
		try
		{
			randomAccessWriter.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
			// WAV fields are little-endian, but RandomAccessFile writes big-endian, hence every
			// reverseBytes below.
			randomAccessWriter.writeBytes("RIFF");
			// 36 is everything after this field up to the audio: "WAVE" 4 + fmt header 8 + fmt
			// body 16 + data header 8. An 88200-byte buffer gives 88236.
			randomAccessWriter.writeInt(Integer.reverseBytes(36 + fileSize)); // RIFF chunk size: header remainder plus audio data
			randomAccessWriter.writeBytes("WAVE");
			randomAccessWriter.writeBytes("fmt ");
			randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
			randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
			randomAccessWriter.writeShort(Short.reverseBytes((short)1));// Number of channels, 1 for mono, 2 for stereo
			randomAccessWriter.writeInt(Integer.reverseBytes(44100)); // Sample rate
			// 44100 * 16 * 1 / 8 = 88200 bytes per second.
			randomAccessWriter.writeInt(Integer.reverseBytes( 44100*16*1/8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
			randomAccessWriter.writeShort(Short.reverseBytes((short)(2))); // Block align, NumberOfChannels*BitsPerSample/8
			randomAccessWriter.writeShort(Short.reverseBytes((short)16)); // Bits per sample
			randomAccessWriter.writeBytes("data");
			randomAccessWriter.writeInt(Integer.reverseBytes(fileSize));
			randomAccessWriter.write(byteData);
		}
		catch(IOException ioe)
		{
			try {
				
				randomAccessWriter.close();
			} catch (IOException e) {
				
			}
			savedFiles.remove(fileName);
			return;
		}
		
		try {
			
			randomAccessWriter.close();
		} catch (IOException e) {
		
			savedFiles.remove(fileName);
			return;
		}
		// Maps the saved file path to the mibblet's asset name. commit() writes before the
		// broadcast, so receivers see the entry.
		SharedPreferences.Editor spe=getSharedPreferences("savedfiles", MODE_PRIVATE).edit();
		spe.putString(fileName, currentMibblet.getAssetName());
		spe.commit();
		savedFiles.remove(fileName);
		//notify the activity that the files have been saved.
		Intent i=new Intent("export-complete");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		// The buffer is deleted only after a full export. Every earlier return leaves it in place.
		new File(bufferFile).delete();
	}
	
	/**
	 * Returns whether the given file is in the set of files being saved.
	 */
	public static boolean isSaving(String filename){
		return savedFiles.contains(filename);
	}
}
