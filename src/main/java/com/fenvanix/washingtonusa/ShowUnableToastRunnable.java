package com.fenvanix.washingtonusa;

import android.widget.Toast;

/**
 * This class can be passed to a Handler so that it pops up a 
 * Toast that indicates that we weren't able to get the 
 * track info.
 * 
 */
final class ShowUnableToastRunnable implements Runnable {

	final Radio111176 radio;
	
	/**
	 * Instantiates a ShowUnableToastRunnable.
	 */
	ShowUnableToastRunnable(Radio111176 radio) {
		this.radio = radio;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Stop waiting for the track info to load (dialog 3)
		radio.removeDialog(3);
		
		// The radio serves as the Context. Toast needs a thread with a Looper, which is why this
		// runs through a Handler.
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
