package com.fenvanix.washingtonusa;

final class Radio111177$15 implements StreamInfoTask.Listener {
    final Radio111177 this$0;
    final AudioItem val$selectedItem;
     Radio111177$15(Radio111177 paramRadio111177, AudioItem paramAudioItem) {
      this.this$0 = paramRadio111177;
      this.val$selectedItem = paramAudioItem;

    }
    @Override
    public final void onResult(ShoutcastStats paramTrackResult) {
      this.this$0.showTrackInfo(this.val$selectedItem, paramTrackResult);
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
      this.this$0.lastBadHtml = paramString;
    }
  }
