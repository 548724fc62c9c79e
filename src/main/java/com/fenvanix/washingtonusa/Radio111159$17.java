/*
 * Opens the track dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast blanked, after closing dialog 3.
 */
package com.fenvanix.washingtonusa;

final class Radio111159$17
implements Runnable
{
    final Radio111159 owner;
    final AudioItem item;
    
    Radio111159$17(Radio111159 r,
                        AudioItem audioItem) {
        this.owner=r;
        this.item=audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        // The menu is refreshed here before the fields are filled, whereas the track-info callback
        // refreshes it after.
        owner.refreshPlayerMenu();

        owner.trackTitle=item.title;
        owner.trackArtist="";
        owner.trackAlbum="";
        owner.trackYear="";
        owner.trackShoutcast="";
        owner.trackDescription=item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo=true;

        owner.showDialog(2);
    }
}
