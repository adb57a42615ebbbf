package app.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * Sound id N is the asset snd/N.wav: one-shot effects through a SoundPool, music tracks through a
 * MediaPlayer. A missing file plays nothing.
 */
public final class SoundPlayer implements SoundPool.OnLoadCompleteListener {

	// sound switched on (settings)
	public boolean enabled = true;
	public boolean loaded;
	public boolean paused;
	public boolean looping;
	public int currentTrack = -1;
	Context context;
	SoundPool pool;
	// pool sample per id: 0 not loaded, -1 no file
	int[] samples = new int[64];
	// sample to play once its load completes
	int waiting;
	MediaPlayer music;

	// Keeps the context and loads the effects listed in ids (-1 entries skipped).
	public void load(Context context, int[] ids) {
		this.context = context;
		pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		pool.setOnLoadCompleteListener(this);
		for (int id : ids) {
			if (id >= 0) {
				loadSample(id);
			}
		}
		loaded = true;
	}

	void loadSample(int id) {
		samples[id] = -1;
		try {
			AssetFileDescriptor fd = context.getAssets().openFd("snd/" + id + ".wav");
			samples[id] = pool.load(fd, 1);
			fd.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void onLoadComplete(SoundPool pool, int sample, int status) {
		if (status == 0 && sample == waiting) {
			pool.play(sample, 1.0F, 1.0F, 1, 0, 1.0F);
		}
	}

	// No track: stops the music and forgets it.
	public void init() {
		stop();
		currentTrack = -1;
	}

	// One-shot effect (loaded now if load did not list it).
	public void playSound(int id) {
		if (!enabled || pool == null) {
			return;
		}
		if (samples[id] == 0) {
			loadSample(id);
			waiting = samples[id];
		} else if (samples[id] > 0) {
			pool.play(samples[id], 1.0F, 1.0F, 1, 0, 1.0F);
		}
	}

	// Music track; resume continues the paused player instead of starting over. The track is
	// remembered even when sound is off.
	public void playMusic(int track, boolean loop, boolean resume) {
		currentTrack = track;
		looping = loop;
		if (!enabled || track < 0 || context == null) {
			return;
		}
		if (resume && music != null) {
			music.start();
			return;
		}
		stop();
		try {
			AssetFileDescriptor fd = context.getAssets().openFd("snd/" + track + ".wav");
			music = new MediaPlayer();
			try {
				music.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				fd.close();
			}
			music.setLooping(loop);
			music.prepare();
			music.start();
		} catch (Exception e) {
			stop();
		}
	}

	public void pause() {
		if (music != null) {
			music.pause();
		}
	}

	// Stops the music; currentTrack and looping stay for a later resume.
	public void stop() {
		if (music != null) {
			music.release();
			music = null;
		}
	}
}
