package com.synjones.multireaderlib;

import com.synjones.idcard.IDCard;

/**
 * Stand-in for the reader device and its SDK, which no registry serves. It holds what lies on the
 * reader, laid there by whoever plays the card holder: a Mifare 1K card and an ID card. Asleep,
 * it reads no card.
 */
public class MultiReader {
	private static final MultiReader reader = new MultiReader();

	private DataTransInterface dataTrans;
	private volatile boolean awake = true;
	private volatile byte[][] m1Card;
	private volatile IDCard idCard;

	public static MultiReader getReader() {
		return reader;
	}

	public void setDataTransInterface(DataTransInterface dataTrans) {
		this.dataTrans = dataTrans;
	}

	public void openReader() {
		awake = true;
	}

	public void EnterWorkMode() {
		awake = true;
	}

	public void EnterSavePowerMode() {
		awake = false;
	}

	/**
	 * Lays a new blank Mifare 1K card: 16 sectors of 4 blocks, block 0 starting with the serial,
	 * every sector trailer holding key A and key B FFFFFFFFFFFF and access bytes FF078069.
	 */
	public void putM1Card(byte[] serial) {
		byte[][] blocks = new byte[64][16];
		System.arraycopy(serial, 0, blocks[0], 0, 4);
		byte[] trailer = { -1, -1, -1, -1, -1, -1, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1 };
		for (int n = 3; n < 64; n += 4) {
			blocks[n] = trailer.clone();
		}
		m1Card = blocks;
	}

	public void putIdCard(IDCard card) {
		idCard = card;
	}

	public void removeCards() {
		m1Card = null;
		idCard = null;
	}

	/**
	 * The blocks of the M1 card on the awake reader, else null.
	 */
	public byte[][] getM1Card() {
		return awake ? m1Card : null;
	}

	/**
	 * The ID card on the awake reader, else null.
	 */
	public IDCard getIdCard() {
		return awake ? idCard : null;
	}
}
