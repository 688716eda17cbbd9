package com.synjones.idcard;

import android.content.Context;

import com.synjones.multireaderlib.MultiReader;

/**
 * Stand-in for the reader SDK's ID card reader, which no registry serves: reads the ID card that
 * lies on the stand-in MultiReader.
 */
public class IDcardReader {
	private final MultiReader multiReader;

	public IDcardReader(MultiReader multiReader) {
		this.multiReader = multiReader;
	}

	public void open(Context context) {
		multiReader.openReader();
	}

	/**
	 * The ID card on the awake reader, else null.
	 */
	public IDCard getIDcardBlocking() {
		return multiReader.getIdCard();
	}
}
