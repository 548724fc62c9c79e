/*
 * Passes the result of a stream info lookup for the chosen item to the activity, or records the
 * URL that failed.
 */
package com.fenvanix.washingtonusa;

final class Radio111177$15 implements StreamInfoTask.Listener {
    final Radio111177 activity;
    final AudioItem selectedItem;
     Radio111177$15(Radio111177 activity, AudioItem selectedItem) {
      this.activity = activity;
      this.selectedItem = selectedItem;

    }
    @Override
    public final void onResult(ShoutcastStats stats) {
      this.activity.showTrackInfo(this.selectedItem, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
      // Only -1 and -3 fall out of the switch to record the URL; -2 and any other code return
      // first.
      switch (errorCode)
      {
      case -2:
      default:
        return;
      case -1:
      case -3:
      }
      this.activity.lastBadHtml = url;
    }
  }
