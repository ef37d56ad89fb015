/*
 * Run on the owner to close dialog 3 and show a long toast telling the user that track info could
 * not be obtained.
 */
package com.music.gurisongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio469155 owner;

    TrackInfoErrorRunnable(Audio469155 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // 3: working dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
