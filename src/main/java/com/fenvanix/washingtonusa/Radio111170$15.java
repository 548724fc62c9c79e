/*
 * Receives the outcome of a stream info request for one radio and item. A result is passed to
 * scheduleTrackInfo with that item. Error codes -3 and -1 store the returned html in lastBadHtml,
 * and other codes are ignored.
 */
package com.fenvanix.washingtonusa;

final class Radio111170$15
  implements StreamInfoTask.Listener
{
  final Radio111170 radio;
  final AudioItem item;

  Radio111170$15(Radio111170 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(ShoutcastStats result)
  {
    this.radio.scheduleTrackInfo(this.item, result);
  }
}
