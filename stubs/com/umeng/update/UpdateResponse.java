// Stand-in for Umeng's update check (an app-store service, not rebuilt): the description of a newer version.
// The stand-in never finds one, so none is made.
package com.umeng.update;

public class UpdateResponse {
}
