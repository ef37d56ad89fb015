/*
 * Hands a loaded stream and its item to the owner's showTrackInfo, and keeps the HTML reported
 * with certain load statuses on the owner.
 */
package com.music.gurisongs;

final class TrackInfoLoadListener implements TrackInfoListener {

    final Audio469155 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio469155 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamLoaded(StreamStatus stream) {
        owner.showTrackInfo(item, stream);
    }

    @Override
    public final void onLoadStatus(String html, int status) {
        // Only the codes -3 and -1 store the HTML; any other status is ignored.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
