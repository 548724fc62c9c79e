/*
 * Forwards a stream-info task's outcome for one held item to the outer screen.
 */
package com.fenvanix.washingtonusa;

final class Radio111164$15 implements StreamInfoTask.Listener {
  final Radio111164 outer;
  final AudioItem item;

  Radio111164$15(Radio111164 outer, AudioItem item) {
    this.outer = outer;
      this.item = item;
  }

  @Override
  public final void onResult(ShoutcastStats stats) {
    outer.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String badHtml, int result) {
    // Only codes -3 and -1 store the bad HTML; any other error is ignored.
    if ((result == -3) || (result == -1)) {
      outer.lastBadHtml = badHtml;
    }
  }
}
