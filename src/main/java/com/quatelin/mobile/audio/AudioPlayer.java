package com.quatelin.mobile.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays short sounds that are loaded once from raw resources and played often.
 */
@SuppressWarnings("deprecation")
public class AudioPlayer {

	private static final int MAX_STREAMS = 4;

	private Context context;

	private SoundPool soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

	public AudioPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Loads a sound resource.
	 * 
	 * @param resId a raw resource id
	 * @return the id to hand to {@link #playLoadedSound(int)}; never -1
	 * @throws Exception if the resource cannot be loaded
	 */
	public int loadSoundResource(int resId) throws Exception {
		int soundId = soundPool.load(context, resId, 1);
		if (soundId <= 0) {
			throw new Exception("Could not load sound resource " + resId);
		}
		return soundId;
	}

	/**
	 * Plays a sound that {@link #loadSoundResource(int)} loaded, once, at full volume.
	 * 
	 * @param soundId
	 */
	public void playLoadedSound(int soundId) {
		soundPool.play(soundId, 1.0F, 1.0F, 1, 0, 1.0F);
	}
}
