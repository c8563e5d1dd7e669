/*
 * Serializable so that it can travel inside a ValvobexUser, which is Serializable too.
 */
package com.valvobex.api;

import java.io.Serializable;

/**
 * A position in degrees. distance is in metres.
 */
public class ValvobexLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	public double longitude;
	public double latitude;
	public double distance;

	public ValvobexLocation() {
	}
}
