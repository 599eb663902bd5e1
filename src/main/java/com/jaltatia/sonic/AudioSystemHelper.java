/*
 * Plays a PCM WAV signal held in a byte array through a static AudioTrack on the ring stream.
 * While it plays, the ring stream's volume is raised, the speakerphone is on, the ringer mode is
 * normal and the device's audio effects are disabled; all of these are put back afterwards.
 * playSonicSignal checks the header, restores anything left by a previous signal, saves the
 * current settings, starts playback and posts playFinishedCallback after the computed duration.
 * That callback either replays the buffer while looping, or restores the settings and reports
 * completion to native code. The saved settings, the player and the effect states are static and
 * shared by these paths.
 */
package com.jaltatia.sonic;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

class AudioSystemHelper
{
	/**
	 * PCM samples are read from this offset, which matches the header layout the parser enforces:
	 * 12 bytes of RIFF/WAVE, 8 of fmt header, 16 of fmt body and 8 of data header.
	 */
	private static final int WAV_HEADER_LENGTH = 44;

	private static final int STREAM_TYPE = AudioManager.STREAM_RING;

	/**
	 * Serves both as the default volume and as the divisor, so a volume argument is a percentage
	 * of the stream maximum.
	 */
	private static final int SONIC_VOLUME_VALUE = 100;

	/**
	 * The user's settings captured before playback, written back by restoreVolumeLevel.
	 */
	private static int currentVolume = 0;
	private static boolean isSpeakerphoneOn = false;
	private static boolean volumeNeedsRestore = false;

	private static int ringerMode = AudioManager.RINGER_MODE_NORMAL;
	private static int vibrateRinger = 0;
	private static int vibrateNotification = 0;

	private static ReentrantLock lock = new ReentrantLock();

	private static AudioTrack player = null;

	/**
	 * Bound to the main looper, so the finish callback runs on the main thread; timing comes from
	 * the computed duration, not from the track's state.
	 */
	private static Handler playFinishedHandler = new Handler(Looper.getMainLooper());
	private static float durationSeconds = 0;
	private static boolean bPlayInLoop = false;

	private static Runnable playFinishedCallback = new Runnable()
	{
		public void run()
	    {
			// stopPlaySonicSignal clears this flag, so the pass in progress plays to its end
			// before restore and notification happen here.
			if (!bPlayInLoop)
			{
				restoreVolumeLevel();
				onPlaySonicSignalFinishedJNI(true);
			}
			else
			{
				// reloadStaticData rewinds the static buffer so play starts again from the first
				// sample; the callback then reposts itself with the same delay.
				player.pause();
				player.reloadStaticData();
				player.play();
				playFinishedHandler.postDelayed(playFinishedCallback, (long) (durationSeconds*1000));
			}
		}
	};

	private static void restoreVolumeLevel()
	{
		lock.lock();

		try
		{
			if (volumeNeedsRestore)
			{
				// Cleared first, so the callback, the error path and the next play can all call
				// this without restoring twice.
				volumeNeedsRestore = false;

				Context context = SonicApp.getContext();

				// A track that could not be created leaves no player; the settings still go back.
				if (player != null)
				{
					disableAllEffects(player.getAudioSessionId(), true);

					player.release();
					player = null;
				}

				final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(STREAM_TYPE, currentVolume, 0);
				am.setSpeakerphoneOn(isSpeakerphoneOn);

				// Playback changes the ringer only when it was not normal, so only that case needs
				// its ringer and vibrate settings written back.
				if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
				{
					am.setRingerMode(ringerMode);
					am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrateRinger);
					am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION , vibrateNotification);
				}
			}
		}
		catch (Exception e)
		{
			Log.LOGE("restoreVolumeLevel() " + e.getMessage());
		}
		finally
		{
			lock.unlock();
		}
	}

	// key - full GUID, value - current effect state
	private static HashMap<UUID, Boolean> effectsMap = new HashMap<>();
	
	/**
	 * With false, each effect's enabled state is saved in effectsMap and the effect is disabled;
	 * with true, the saved state is reapplied, and an effect without one stays disabled.
	 */
	private static void disableAllEffects(int sessionID, boolean isRestoreDisableEffects)
	{
		int minBufferSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// This recorder only provides a second audio session for effects that cannot be attached
		// to the track's session.
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

		AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
		
		Constructor<AudioEffect> constructor = null;
		int priority = 0;
		
		for (AudioEffect.Descriptor effect : effects)
		{
			try
			{
				// Reflection reaches the four-argument constructor (type, uuid, priority,
				// session), which attaches an effect instance to the given session.
				constructor = AudioEffect.class.getConstructor(UUID.class, UUID.class, int.class, int.class);

				AudioEffect backEffect = constructor.newInstance(effect.type, effect.uuid, priority, sessionID);

				if (isRestoreDisableEffects)
				{
					Boolean savedState = effectsMap.get(effect.uuid);
					backEffect.setEnabled(savedState != null ? savedState : false);
				}
				else
				{
					effectsMap.put(effect.uuid, backEffect.getEnabled());
					backEffect.setEnabled(false);
				}
			
				backEffect.release();
			}
			catch(Exception e1)
			{
				try
				{// retry on the audio session of the recorder
					AudioEffect backEffect = constructor.newInstance(effect.type, effect.uuid, priority, audioRecord.getAudioSessionId());

					if (isRestoreDisableEffects)
					{
						Boolean savedState = effectsMap.get(effect.uuid);
						backEffect.setEnabled(savedState != null ? savedState : false);
					}
					else
					{
						effectsMap.put(effect.uuid, backEffect.getEnabled());
						backEffect.setEnabled(false);
					}
				
					backEffect.release();
				}
				catch(Exception e2)
				{// do nothing, just not all effects may by disabled
				}
			}
		}

		audioRecord.release();
	}

	/**
	 * Uses the first size bytes of bytes as a WAV file; returns the ordinal of SUCCESS only if
	 * playback started, otherwise of FAILED.
	 */
	private static int playSonicSignal(byte[] bytes, int size, float volume, boolean playInLoop)
	{
		Log.LOGI("AudioSystemHelper::playSonicSignal(byte[] data = " + bytes
				+ ", int length = " + size
				+ ", float volumeLevel = " + volume
				+ ", boolean playInLoop = " + playInLoop + ")");

		SonicResult result = SonicResult.FAILED;
		boolean settingsChanged = false;

		try
		{
			Context context = SonicApp.getContext();

			if (context == null)
				throw new IOException("there is no SonicApp.context");

			bPlayInLoop = playInLoop;

			InputStream inputStream = new BufferedInputStream(new ByteArrayInputStream(bytes, 0, size));

			//Read out 4 chunk id "RIFF"
			readId(inputStream, "RIFF");

			//Read the size of the RIFF chunk
			int chunkSize = readInt(inputStream) - 36;

			//Read out "WAVE" header
			readId(inputStream, "WAVE");

			//Read out "fmt " chunk header
			readId(inputStream, "fmt ");

			//Read the length of fmt chunk
			int pcmChunkLength = readInt(inputStream); //SubChunk1Size - must be 16 for PCM
			// A 16-byte fmt body, followed directly by the data chunk, is what places the samples
			// at WAV_HEADER_LENGTH.
			if (16 != pcmChunkLength)
			{
				throw new IOException("fmt chunk length not 16");
			}

			//Read out audio format code
			readShort(inputStream); //AudioFormat - PCM = 1

			//Read out count of channels
			short numCh = readShort(inputStream); //NumChannels - Mono = 1, Stereo = 2, etc.

			//Read out sample rate
			int sampleRate = readInt(inputStream); //SampleRate - 8000, 44100, etc.

			//Read out byte rate
			int byteRate = readInt(inputStream); //ByteRate = SampleRate * NumChannels * BitsPerSample/8

			//Read out block align
			short blockAlign = readShort(inputStream); //BlockAlign = NumChannels * BitsPerSample/8;

			//Read out bits per sample
			short bps = readShort(inputStream); //BitsPerSample - 8 bits = 8, 16 bits = 16, etc.

			// Check byteRate
			if (byteRate != numCh * sampleRate * bps / 8)
				throw new IOException("fmt.ByteRate field inconsistent");

			// Check blockAlign
			if (blockAlign != numCh * bps / 8)
				throw new IOException("fmt.BlockAlign field inconsistent");

			//Read out data chunk header
			readId(inputStream, "data");

			//Read out data size
			int dataSize = readInt(inputStream);

			// Drops the previous signal's pending callback so it cannot replay or restore settings
			// while this one is set up.
			playFinishedHandler.removeCallbacks(playFinishedCallback);
			
			if (player != null)
			{
				player.stop();
				player.release();
			}

			// Puts back a previous signal's changes before the settings are read below, so the
			// saved values are the user's own and not the raised ones.
			restoreVolumeLevel();

			final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			ringerMode = am.getRingerMode();
			vibrateRinger = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
			vibrateNotification = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

			if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

			isSpeakerphoneOn = am.isSpeakerphoneOn();
			am.setSpeakerphoneOn(true);

			currentVolume = am.getStreamVolume(STREAM_TYPE);

			// a zero volume means the default level
			if (Math.abs(volume) < Float.MIN_NORMAL)
				volume = SONIC_VOLUME_VALUE;

			int maxVolume = am.getStreamMaxVolume(STREAM_TYPE);
			// For example, volume 50 with a maximum of 7 gives 3.5, which is set as 4; volume 0
			// becomes 100 and gives 7.
			double vol = (double) (maxVolume * volume) / SONIC_VOLUME_VALUE;

			am.setStreamVolume(STREAM_TYPE, (int) Math.round(vol), 0);

			// From here on, any failure must undo the changes made above.
			volumeNeedsRestore = true;
			settingsChanged = true;

			// The track is always mono 16-bit PCM, with a buffer exactly the size of the data
			// chunk, written once in static mode.
			player = new AudioTrack(STREAM_TYPE,
									sampleRate,
					                AudioFormat.CHANNEL_OUT_MONO,
					                AudioFormat.ENCODING_PCM_16BIT,
					                dataSize,
					                AudioTrack.MODE_STATIC);

			disableAllEffects(player.getAudioSessionId(), false);

			int bytesWritten = player.write(bytes, WAV_HEADER_LENGTH, dataSize);

			if (bytesWritten != dataSize)
				throw new IOException("AudioTrack.write() did not write all buffer data");

			player.play();

			// For example, 96000 data bytes at 16 bits, 1 channel, 48000 Hz give 96000 / 2 / 48000
			// = 1.0 second, posted as 1000 ms.
			durationSeconds = (float) dataSize / (bps / 8 * numCh) / sampleRate;

			playFinishedHandler.postDelayed(playFinishedCallback, (long) (durationSeconds*1000));

			result = SonicResult.SUCCESS;
		}
		catch (Exception e)
		{
			Log.LOGE("playSonicSignal() " + e.getMessage());

			// A track that could not be created or filled must not leave the settings changed.
			if (settingsChanged)
				restoreVolumeLevel();
		}

		return result.ordinal();
	}

	/**
	 * Playback is not stopped here; the callback ends it after the current pass.
	 */
	private static void stopPlaySonicSignal()
	{
		bPlayInLoop = false;
	}

	/**
	 * Compares each character of id with the next byte and throws on the first mismatch.
	 */
	private static void readId(InputStream inputStream, String id) throws IOException
	{
		for (int i = 0; i < id.length(); i++)
		{
			if (id.charAt(i) != inputStream.read())
			{
				throw new IOException(id + " tag not present");
			}
		}
	}

	/**
	 * Assembles four bytes little-endian, so 10 00 00 00 reads as 16.
	 */
	private static int readInt(InputStream inputStream) throws IOException
	{
		return inputStream.read() | inputStream.read() << 8 | inputStream.read() << 16 | inputStream.read() << 24;
	}

	private static short readShort(InputStream inputStream) throws IOException
	{
		return (short) (inputStream.read() | inputStream.read() << 8);
	}

	/**
	 * In this code it is called only with true, when a non-looping signal has finished and the
	 * settings have been restored.
	 */
	private static native void onPlaySonicSignalFinishedJNI(boolean isSuccess);
}
