// Stand-in for OpenTok's Publisher.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

	public Publisher(Context context, String name) {
		super(context);
	}
}
