package com.synjones.idcard;

import android.graphics.Bitmap;

/**
 * Stand-in for the reader SDK's ID card, which no registry serves.
 */
public class IDCard {
	public static int SW1;
	public static int SW2;
	public static int SW3;

	private final String name;
	private final String number;
	private final Bitmap photo;

	public IDCard(String name, String number, Bitmap photo) {
		this.name = name;
		this.number = number;
		this.photo = photo;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public Bitmap getPhoto() {
		return photo;
	}
}
