// Stand-in for OpenTok's Stream: a media stream known by its id.
package com.opentok.android;

public class Stream {

	private final String streamId;

	Stream(String streamId) {
		this.streamId = streamId;
	}

	public String getStreamId() {
		return streamId;
	}
}
