/*
 * Declares no members of its own, so it behaves exactly as SPoint.
 */
package com.zero.app.scenicmap.bean;

public class BDFacility extends SPoint {
}
