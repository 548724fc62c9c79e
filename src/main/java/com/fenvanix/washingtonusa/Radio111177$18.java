package com.fenvanix.washingtonusa;

import android.widget.Toast;

final class Radio111177$18 implements Runnable {
    final Radio111177 this$0;
     Radio111177$18(Radio111177 paramRadio111177) {
      this.this$0 = paramRadio111177;}
    @Override
    public final void run() {
      // Dialog 3 is removed first.
      this.this$0.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
