/*
 * Track-info callback that removes dialog 3, clears the activity's track fields, fills them from
 * the captured item and the TrackInfo, and shows dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111195$16
    implements TrackInfoCallback
{

    final Radio111195 activity;
    final AudioItem item;

    Radio111195$16(Radio111195 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.prepareTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
