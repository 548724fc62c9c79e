package com.fenvanix.washingtonusa;

final class TrackMetadataCallback implements MetadataTask.Callback {
  final Radio111175 owner;
  final AudioItem item;
  
  TrackMetadataCallback(Radio111175 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onResult(TrackResult result) {
    Radio111175.showTrackInfo(owner, item, result);
  }
  
  public final void onError(String html, int result) {
    // Only results -3 and -1 keep the HTML; other error codes are ignored.
    if(result==-3 || result==-1) {
      owner.lastBadHtml = html;
    }
  }
}
