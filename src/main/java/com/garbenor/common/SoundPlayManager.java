package com.garbenor.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.garbenor.core.XApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Plays short sounds from raw resources, one MediaPlayer per sound, released when done.
 */
public class SoundPlayManager {

	// players are held until they finish, so they are not collected mid-sound
	private static final Set<MediaPlayer> sPlayingPlayers = new HashSet<MediaPlayer>();

	public static void playSound(int rawResId) {
		Context context = XApplication.getApplication();
		if (context == null) {
			return;
		}
		final MediaPlayer mp = MediaPlayer.create(context, rawResId);
		if (mp == null) {
			return;
		}
		synchronized (sPlayingPlayers) {
			sPlayingPlayers.add(mp);
		}
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				release(player);
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				release(player);
				return true;
			}
		});
		mp.start();
	}

	private static void release(MediaPlayer mp) {
		synchronized (sPlayingPlayers) {
			sPlayingPlayers.remove(mp);
		}
		mp.release();
	}
}
