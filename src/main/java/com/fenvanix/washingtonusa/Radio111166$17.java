/*
 * Runnable that opens the track-info dialog for one item with no looked-up data: only the item's
 * title and description are kept, the other fields emptied.
 */
package com.fenvanix.washingtonusa;

final class Radio111166$17 implements Runnable {
    final Radio111166 activity;
    final AudioItem item;

    Radio111166$17(Radio111166 radio111166, AudioItem audioitem) {
        activity = radio111166;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio111166.clearPendingTrackInfo(activity);
        // Unlike the lookup callback, state is saved before the fields and showingTrackInfo are
        // set.
        Radio111166.saveTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        String s = "";
        activity.trackInfoAlbum = s;
        activity.trackInfoArtist = s;
        activity.trackInfoYear = s;
        activity.trackInfoShoutcast = s;
        activity.trackInfoDescription = item.description;
        Radio111166.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
