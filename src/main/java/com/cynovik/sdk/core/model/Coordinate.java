/*
 * Holds a point as public, mutable latitude, longitude and altitude fields; altitude is 0.0 unless
 * it is passed in.
 */
package com.cynovik.sdk.core.model;

import java.io.Serializable;

public class Coordinate implements Serializable {
	private static final long serialVersionUID = 3983014956837231812L;
	public double latitude;
	public double longitude;
	public double altitude;
	
	public Coordinate(){
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.altitude = 0.0;
	}
	
	public Coordinate(double latitude, double longitude){
		this(latitude, longitude, 0.0);
	}
	
	public Coordinate(double latitude, double longitude, double altitude){
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	/**
	 * Parses "lat,lng" text, so "52.5,13.4" gives latitude 52.5 and longitude 13.4, and altitude
	 * stays 0.0. Parts after the second are ignored, and fewer than two parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Coordinate(final String coordinate) {
		final String[] split = coordinate.split(",");
		latitude = Double.parseDouble(split[0]);
		longitude = Double.parseDouble(split[1]);
	}
}
