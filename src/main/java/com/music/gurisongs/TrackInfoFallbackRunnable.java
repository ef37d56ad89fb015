/*
 * Shows the owner's track info dialog using only the item's own title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.music.gurisongs;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio469155 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio469155 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3: working dialog, 2: track info dialog
        owner.removeDialog(3);
        // Both are cleared so that no lookup is still recorded as pending once the dialog is
        // shown.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
