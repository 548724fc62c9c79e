/*
 * Callback that turns a track-info lookup for one item into the track-info dialog: it closes
 * dialog 3, fills the activity's track fields, saves that state and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111166$16 implements TrackInfoCallback
{
    final Radio111166 activity;
    final AudioItem item;

    Radio111166$16(Radio111166 radio111166, AudioItem audioitem)
    {
        activity = radio111166;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Radio111166.clearPendingTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result blanks artist, album and year rather than leaving values from a
            // previous item.
            String s = "";
            activity.trackInfoAlbum = s;
            activity.trackInfoArtist = s;
            activity.trackInfoYear = s;
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio111166.refreshTrackInfoText(activity);
        activity.showingTrackInfo = true;
        Radio111166.saveTrackInfoState(activity);
        activity.showDialog(2);
    }
}
