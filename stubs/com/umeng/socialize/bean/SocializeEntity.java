// Stand-in for Umeng social sign-in (a sign-in service, not rebuilt): what a finished request is about.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
