/*
 * Fills the owner's track info fields from a lookup result and the item, then replaces the working
 * dialog with dialog 2.
 */
package com.music.gurisongs;

final class TrackInfoResultHandler implements TrackInfoResultListener {

    final Audio469155 owner;
    final AudioItem item;

    TrackInfoResultHandler(Audio469155 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // 3: working dialog, 2: track info dialog
        owner.removeDialog(3);

        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty; the title and description come from
        // the item in both cases.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        // The task and the pending item are cleared before the dialog is shown.
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
