/*
 * Receives track info for one AudioItem and shows it: it closes dialog 3, resets the owner's track
 * fields, takes title and description from the item and artist, album and year from the info, then
 * refreshes the views and menu and opens dialog 2.
 */
package com.fenvanix.washingtonusa;

final class Radio111159$16
implements TrackInfoCallback
{
    final Radio111159 owner;
    final AudioItem item;
    
    Radio111159$16(Radio111159 r,
                        AudioItem audioItem) {
        this.owner=r;
        this.item=audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackTitle=item.title;

        // With no track info, artist, album and year are blanked rather than kept from an earlier
        // track; the shoutcast field is blank in both cases.
        if(trackInfo!=null) {
            owner.trackArtist=trackInfo.artist;
            owner.trackAlbum=trackInfo.album;
            owner.trackYear=trackInfo.year;
            owner.trackShoutcast="";
        } else {
            owner.trackArtist="";
            owner.trackAlbum="";
            owner.trackYear="";
            owner.trackShoutcast="";
        }

        owner.trackDescription=item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo=true;

        owner.refreshPlayerMenu();
        owner.showDialog(2);
    }
}
