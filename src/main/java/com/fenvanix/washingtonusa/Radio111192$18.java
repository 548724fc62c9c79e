/*
 * Removes Radio111192's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.fenvanix.washingtonusa;

final class Radio111192$18 implements Runnable
{
    final Radio111192 outer;

    Radio111192$18(Radio111192 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        android.widget.Toast.makeText(outer, com.fenvanix.washingtonusa.R.string.unable_to_get_track_info,
                android.widget.Toast.LENGTH_LONG).show();
    }
}
