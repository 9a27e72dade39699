/*
 * Plays a sample as soon as it finishes loading, provided it is the fragment's reward sound and a
 * reward is waiting for it.
 */
package androidx.base;

import android.media.SoundPool;

import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

/** Plays the reward sound once it has loaded, if a reward came in before. */
public class RewardSoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final TaskFragment fragment;

    public RewardSoundLoadListener(TaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0 && sampleId == fragment.rewardSoundId && fragment.rewardPending) {
            // The flag is cleared before play so that a repeated callback cannot play the sound
            // twice. play uses full volume on both channels, priority 1, no loop and normal rate.
            fragment.rewardPending = false;
            soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
        }
    }
}
