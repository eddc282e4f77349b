/*
 * The consent states GeolocalisationManager moves between.
 */
package com.pelverex.cn;

public enum GeolocalisationAutorisationState {
	DISABLED,
	AUTORISED,
	REFUSED,
	PENDING
}
