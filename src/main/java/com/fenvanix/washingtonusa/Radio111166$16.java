package com.fenvanix.washingtonusa;

final class Radio111166$16 implements TrackInfoCallback
{
    final Radio111166 this$0;
    final AudioItem item;

    Radio111166$16(Radio111166 radio111166, AudioItem audioitem)
    {
        this$0 = radio111166;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Radio111166.clearPendingTrackInfo(this$0);
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // With no track info, blank fields replace those left from an earlier track.
            String s = "";
            this$0.trackInfoAlbum = s;
            this$0.trackInfoArtist = s;
            this$0.trackInfoYear = s;
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio111166.refreshTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        // Saved after showingTrackInfo is set, so the stored state records the info as shown.
        Radio111166.saveTrackInfoState(this$0);
        this$0.showDialog(2);
    }
}
