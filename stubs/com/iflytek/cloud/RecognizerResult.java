// Stand-in for the iFlytek speech SDK (a speech engine, not rebuilt): one recognition result, in the JSON form
// util.JsonParser.parseIatResult reads: {"sn":1,"ls":true,"ws":[{"cw":[{"w":"<text>"}]}]}.
package com.iflytek.cloud;

public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
