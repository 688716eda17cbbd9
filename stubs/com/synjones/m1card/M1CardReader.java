package com.synjones.m1card;

import com.synjones.multireaderlib.MultiReader;

import java.util.Arrays;

/**
 * Stand-in for the reader SDK's M1 card reader, which no registry serves: works on the blocks of
 * the Mifare 1K card that lies on the stand-in MultiReader. One sector at a time is open, after
 * its key has been verified.
 */
public class M1CardReader {
	public enum KeyType {
		KeyA, KeyB
	}

	private final MultiReader multiReader;
	private byte[][] openCard;
	private int openSector = -1;

	public M1CardReader(MultiReader multiReader) {
		this.multiReader = multiReader;
	}

	/**
	 * Selects the card anew: 0x0a, 7, the 4-byte serial, the type 0x00 0x04 and the size 0x08.
	 */
	public byte[] findM1Card() {
		byte[][] card = multiReader.getM1Card();
		openSector = -1;
		if (card == null) {
			return null;
		}
		byte[] info = { 0x0a, 7, 0, 0, 0, 0, 0x00, 0x04, 0x08 };
		System.arraycopy(card[0], 0, info, 2, 4);
		return info;
	}

	public boolean verifyKey(KeyType type, byte block, byte[] key) {
		byte[][] card = multiReader.getM1Card();
		int sector = (block & 0xFF) / 4;
		openSector = -1;
		if (card == null || key == null || sector >= card.length / 4) {
			return false;
		}
		int from = type == KeyType.KeyA ? 0 : 10;
		if (!Arrays.equals(Arrays.copyOfRange(card[sector * 4 + 3], from, from + 6), key)) {
			return false;
		}
		openCard = card;
		openSector = sector;
		return true;
	}

	public byte[] readBlock(int block) {
		byte[][] card = openBlocks(block);
		return card == null ? null : card[block].clone();
	}

	public boolean writeBlock(int block, byte[] data) {
		byte[][] card = openBlocks(block);
		if (card == null || block == 0 || data == null || data.length < 16) {
			return false;
		}
		System.arraycopy(data, 0, card[block], 0, 16);
		return true;
	}

	/**
	 * Halts the card: no sector stays open.
	 */
	public boolean pend() {
		openSector = -1;
		return multiReader.getM1Card() != null;
	}

	public void beginTrans() {
	}

	/**
	 * The card's serial while it lies on the awake reader, else null.
	 */
	public byte[] endTrans(long timeout) {
		byte[][] card = multiReader.getM1Card();
		return card == null ? null : Arrays.copyOf(card[0], 4);
	}

	private byte[][] openBlocks(int block) {
		byte[][] card = multiReader.getM1Card();
		if (card == null || card != openCard || block < 0 || block / 4 != openSector) {
			return null;
		}
		return card;
	}
}
