/*
 * Stand-in for Umeng's update service, which no registry serves: an update that is never offered.
 */
package com.umeng.update;

public class UpdateResponse {
}
