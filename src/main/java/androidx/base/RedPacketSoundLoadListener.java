/*
 * Sets soundLoaded on the chat room when SoundPool reports a finished load, whatever the sample
 * id.
 */
package androidx.base;

import android.media.SoundPool;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** Marks the chat room's red-packet sound ready once it has loaded. */
public class RedPacketSoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final ChatRoomActivity activity;

    public RedPacketSoundLoadListener(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // SoundPool reports status 0 for success; a failed load leaves soundLoaded unchanged.
        if (status == 0) activity.soundLoaded = true;
    }
}
