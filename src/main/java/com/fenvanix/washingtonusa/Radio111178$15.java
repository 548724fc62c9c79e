/*
 * Relays a StreamInfoTask result for one AudioItem to its Radio111178.
 */
package com.fenvanix.washingtonusa;

final class Radio111178$15
  implements StreamInfoTask.Listener
{
  final Radio111178 radio;
  final AudioItem item;

  Radio111178$15(Radio111178 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastStats result)
  {
    this.radio.onTrackInfoReady(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 keep the message; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = message;
  }
}
