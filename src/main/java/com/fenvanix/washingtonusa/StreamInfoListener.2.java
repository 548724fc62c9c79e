package com.fenvanix.washingtonusa;

final class StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Radio111169 owner;
  final AudioItem item;

  StreamInfoListener(Radio111169 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ShoutcastStats stats)
  {
    // Forwards the stats for this listener's item to its owner.
    Radio111169.access$3100(this.owner, this.item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    // only these two error codes carry a response worth keeping
    if (code != -3 && code != -1)
      return;
    this.owner.lastBadHtml = html;
  }
}
