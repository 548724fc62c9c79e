package com.fenvanix.washingtonusa;

final class Radio111177$15 implements StreamInfoTask.Listener {
    final Radio111177 activity;
    final AudioItem selectedItem;
     Radio111177$15(Radio111177 paramRadio111177, AudioItem paramAudioItem) {
      this.activity = paramRadio111177;
      this.selectedItem = paramAudioItem;

    }
    @Override
    public final void onResult(ShoutcastStats paramTrackResult) {
      this.activity.showTrackInfo(this.selectedItem, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
      switch (paramInt)
      {
      // Code -2 and any unlisted code are ignored.
      case -2:
      default:
        return;
      case -1:
      case -3:
      }
      // Only codes -1 and -3 reach this line and keep the string in lastBadHtml.
      this.activity.lastBadHtml = paramString;
    }
  }
