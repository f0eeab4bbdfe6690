// Stand-in for Umeng feedback (a feedback service, not rebuilt): one reply of the conversation.
package com.umeng.fb.model;

public class Reply {
	public final String content;
	/** Unix seconds */
	public final long created_at;

	public Reply(String content, long created_at) {
		this.content = content;
		this.created_at = created_at;
	}
}
