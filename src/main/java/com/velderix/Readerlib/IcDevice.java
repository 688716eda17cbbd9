/*
 * Finds M1 cards, verifies sector keys and reads or writes 16-byte blocks through an M1CardReader
 * built on the given MultiReader, and reports search results to subclasses through the overridable
 * OnFindSuccess, onFindFail and OnReadError methods. FindCardOnce and FindCardLoop search on
 * background threads, copy the card response into the shared data buffer and post a message to
 * myMessageHandler, which calls the matching method on the handler's thread and then sets
 * bcontinue back to true so a running loop resumes polling. DownloadKey and WriteBlock retry after
 * a 100 ms pause and a fresh findcard. The getWritedata helpers turn strings into zero-padded
 * multiples of 16 bytes.
 */
package com.velderix.Readerlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.code.microlog4android.Logger;
import com.synjones.m1card.M1CardReader;
import com.synjones.multireaderlib.MultiReader;

public class IcDevice {
	private static final int RECV_DONE = 1;
	private static final int CRC_ERR = 2;
	private static final int RECV_ERR = 3;

	/**
	 * Both search threads and the handler share this buffer; each response is copied to its start,
	 * and the handler passes the whole 1024-byte array, not just the response's bytes, to
	 * OnFindSuccess.
	 */
	private byte[] data = new byte[1024];
	private int dataLen = 0;
	private static Logger log;
	private static final String TAG = "M1Card";
	long time = 0;
	public M1CardReader m1Reader;
	private MultiReader multiReader = null;
	private Context mcontext = null;
	/**
	 * Static, so it is shared by every instance; FindCardLoop sets it false, and cancelReadThread
	 * or StopReadThread set it true.
	 */
	public static boolean bStopThread = false;
	private static RecvThread recvThread = null;
	/**
	 * RecvThread clears this when it finds a card, so it stops polling until the handler has
	 * delivered the callback.
	 */
	protected static boolean bcontinue = true;

	public IcDevice(MultiReader Reader, Context context) {
		super();
		multiReader = Reader;
		this.m1Reader = new M1CardReader(Reader);
		mcontext = context;
		log = util.getLogger();
		// The no-argument Handler binds to the Looper of the constructing thread, so instances
		// must be built on a thread that has one, and the callbacks run there.
		myMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RECV_DONE:
					OnFindSuccess(data);
					break;
				case CRC_ERR:
					OnReadError();
					break;
				case RECV_ERR:
					onFindFail();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
				// Runs after every message, including failures and unknown codes.
				bcontinue = true; // 恢复寻卡
			}
		};
	}

	private Handler myMessageHandler;

	public void OnFindSuccess(byte[] cardid) {
		// 寻卡成功
	}

	public void onFindFail() {
		// 寻卡失败
	}

	public void OnReadError() {
		// 读取异常
	}

	/**
	 * Returns true at once, and the result arrives later as one RECV_DONE or RECV_ERR message. The
	 * thread calls findM1Card back to back, with no pause, until it answers or timeout ms have
	 * passed.
	 */
	public boolean FindCardOnce(final int timeout) {
		// 打开读卡器
		multiReader.openReader();
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] recv = null;
				long t = System.currentTimeMillis();
				while ((System.currentTimeMillis() - t) < timeout
						&& recv == null) {
					recv = m1Reader.findM1Card();
					if (recv != null) {
						System.arraycopy(recv, 0, data, 0, recv.length);
						dataLen = recv.length;
						myMessageHandler.sendEmptyMessage(RECV_DONE);
						break;
					}

				}
				if (recv == null) {
					myMessageHandler.sendEmptyMessage(RECV_ERR);
				}
			}

		}).start();
		return true;
	}

	public boolean FindCardLoop(int timeout) {
		// 打开读卡器
		bStopThread = false;
		multiReader.openReader();
		// Each call starts a new thread and replaces the static reference, so cancelReadThread can
		// join only the latest one.
		recvThread = new RecvThread();
		recvThread.start();
		return true;
	}

	class RecvThread extends Thread {
		private int timeout = 1000;
		private int sleeptime = 2000;
		private boolean mLoop = true;

		/**
		 * Sets the flag and sleeps one poll interval instead of joining.
		 */
		public void StopReadThread() {
			bStopThread = true;
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			byte[] recv = null;
			// Each pass polls once while bcontinue is true, then sleeps 2000 ms and resets recv so
			// the next pass polls again.
			while (!bStopThread) {
				try {
					long t = System.currentTimeMillis();
					if ((System.currentTimeMillis() - t) < timeout
							&& recv == null && bcontinue) {
						if (bcontinue) {
							recv = m1Reader.findM1Card();
							if (recv != null) {
								System.arraycopy(recv, 0, data, 0, recv.length);
								dataLen = recv.length;
								bcontinue = false; // 使循环等待寻卡操作执行完毕
								myMessageHandler.sendEmptyMessage(RECV_DONE);
							}
						}

					}
					if (!bStopThread) {
						Thread.sleep(sleeptime);
						recv = null;
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 寻卡
	 * 
	 * @return 是否成功
	 */
	public boolean findcard() {
		if (this.m1Reader.findM1Card() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取消读取线程
	 */
	private void cancelReadThread() {
		// Waits until the loop thread has ended, which can take its 2000 ms sleep.
		if (!bStopThread) {
			bStopThread = true;
			try {
				if (recvThread != null) {
					recvThread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bStopThread = true;
	}

	public void stopFindLoop() {
		cancelReadThread();
	}

	public enum KeyType {
		KeyA, KeyB
	}

	/**
	 * 加载密钥
	 * 
	 * @param type
	 *            0 为KEYA, 1 KEYB
	 * @param bNum
	 *            加载密钥的扇区
	 * @param strkey
	 *            密钥字符串
	 * @param strkey2
	 *            密钥2字符串
	 * @return 成功则返回true，失败则返回false
	 */
	public boolean DownloadKey(int type, int bNum, String strkey, String strkey2) {
		// The first key is tried. If that fails and strkey2 has at least 12 characters, the card
		// is found again after 100 ms and strkey2 is tried. If that still fails, the first key is
		// tried once more after another pause and findcard, for up to three verifyKey calls.
		boolean bRet = false;
		if (strkey.length() < 12) {
			return bRet;
		}
		byte[] key = getKey(strkey);
		M1CardReader.KeyType ktype = type == 1 ? M1CardReader.KeyType.KeyB
				: M1CardReader.KeyType.KeyA;
		// Only the low byte of bNum is kept, so 260 (0x104) verifies block 4.
		byte block = getBlock(bNum);
		bRet = m1Reader.verifyKey(ktype, block, key);
		if (!bRet) {
			try {
				if (strkey2.length() < 12) {
					bRet = false;
				} else {
					Thread.sleep(100);

					if (findcard()) {
						byte[] key1 = getKey(strkey2);
						bRet = m1Reader.verifyKey(ktype, block, key1);
					}
				}
				// 重新用第一个密钥验证
				if (!bRet) {
					Thread.sleep(100);
					if (findcard()) {
						bRet = m1Reader.verifyKey(ktype, block, key);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return bRet;
	}

	/**
	 * @param No
	 *            要写入的块号
	 * @param str
	 *            写入的数据
	 * @param isHex
	 *            真表示str先经转换再写入，假的情况str每两个字符转成一个字节，若数据长度不够数据块大小补0
	 * @return
	 */
	public boolean WriteBlock(int No, String str, boolean isHex) {
		// When isHex is true, str is first converted by Coding.bin2hex; the result is always
		// exactly 16 bytes.
		byte[] data = getWritedata(str, isHex, 1);
		return WriteBlock(No, data);
	}

	/**
	 * 写入数据
	 * 
	 * @param blockNo
	 *            块号
	 * @param data
	 * @return
	 */
	public boolean WriteBlock(int blockNo, byte[] data) {
		// One retry only, and only if the card is found again after 100 ms.
		boolean bret = m1Reader.writeBlock(blockNo, data);
		if (!bret) {
			try {
				Thread.sleep(100);
				// 再次寻卡
				if (findcard()) {
					bret = m1Reader.writeBlock(blockNo, data);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return bret;
	}

	/**
	 * 获取写入的数据
	 * 
	 * @param str
	 *            数据str会先转换为十六进制字符串再转成字节，
	 * @return
	 */
	public byte[] getWritedata(String str) {
		return getWritedata(str, true, 1);
	}

	/**
	 * 获取写入的数据
	 * 
	 * @param str
	 *            数据str会先转换为十六进制字符串再转成字节，
	 * @return
	 */
	public byte[] getWritedata(String str, int bNum) {
		return getWritedata(str, true, bNum);
	}

	/**
	 * 获取写入的数据
	 * 
	 * @param str
	 *            数据为str的每两个十六进制字符会转成一个字节，
	 * @return
	 */
	public byte[] getWritedataHex(String str, int bNum) {
		return getWritedata(str, false, bNum);
	}

	/**
	 * 获取写入的数据
	 * 
	 * @param str
	 *            数据为str的每两个十六进制字符会转成一个字节，
	 * @return
	 */
	public byte[] getWritedataHex(String str) {
		return getWritedata(str, false, 1);
	}

	/**
	 * @param str
	 *            要写入的数据
	 * @param btrans
	 *            会进行转换
	 * @param bNum
	 *            要写入的块数，数据不足时补0
	 * @return
	 */
	private byte[] getWritedata(String str, boolean btrans, int bNum) {
		// Each pair of characters in str2 becomes one byte; an odd trailing character is ignored.
		// For "1A2" with bNum 1, this gives 0x1A followed by 15 zero bytes. A bad pair, or a pair
		// beyond bNum*16 bytes, is caught and logged, and the bytes it would have filled stay 0 or
		// are dropped.
		String str2 = btrans ? Coding.bin2hex(str) : str;
		byte[] Writedata;
		int len = str2.length() / 2;
		Writedata = new byte[bNum * 16];
		for (int i = 0; i < len; i++) {

			String hexStr = "0x" + str2.substring(2 * i, 2 * (i + 1));
			try {
				int tmp = Integer.decode(hexStr);
				Writedata[i] = (byte) (tmp & 0xff);
			} catch (Exception e) {

				String err = "getWritedata() err" + e.getMessage();
				log.debug(err);
			}
		}
		return Writedata;
	}

	public byte[] ReadBlock(int block) {
		return m1Reader.readBlock(block);
	}

	/**
	 * get the card no via bytes
	 * 
	 * @param buf
	 * @return
	 */
	public byte[] getCardNo(byte[] buf) {
		// A response starting 0x0a gives the 4 bytes at offset 2; 0x03 or any other first byte
		// gives null.
		if (buf[0] == 0x03)
			return null;
		else if (buf[0] == 0x0a) {
			byte[] cardNo = new byte[4];
			int cardNOoffset = 2;
			System.arraycopy(buf, cardNOoffset, cardNo, 0, cardNo.length);
			return cardNo;
		} else
			return null;
	}

	public boolean PendingCard() {
		return m1Reader.pend();
	}

	public byte getBlock(int block) {
		// The low 8 bits become a signed byte, so 200 becomes -56.
		return (byte) (block & 0xFF);
	}

	/**
	 * Parses the first 12 characters as six hex pairs; longer input is cut off there. A bad pair
	 * is logged and leaves that byte 0.
	 */
	public byte[] getKey(String strkey) {
		if (strkey.length() < 12) {
			return null;
		}
		byte[] key = new byte[6];
		for (int i = 0; i < 6; i++) {
			String hexStr = "0x" + strkey.substring(2 * i, 2 * (i + 1));
			try {
				int tmp = Integer.decode(hexStr);
				key[i] = (byte) (tmp & 0xff);
			} catch (Exception e) {

				String err = "getKey() err" + e.getMessage();
				log.debug(err);
			}
		}
		return key;
	}

	/**
	 * get the card type via bytes
	 * 
	 * @param buf
	 * @return
	 */
	public byte[] getCardType(byte[] buf) {
		// Same layout check as getCardNo, returning the 2 bytes at offset 6.
		if (buf[0] == 0x03)
			return null;
		else if (buf[0] == 0x0a) {
			byte[] cardType = new byte[2];
			int cardTypeoffset = 6;
			System.arraycopy(buf, cardTypeoffset, cardType, 0, cardType.length);
			return cardType;
		} else
			return null;
	}

	/**
	 * get the card size via bytes
	 * 
	 * @param buf
	 * @return
	 */
	public byte[] getCardSize(byte[] buf) {
		// Returns the single byte at offset 8 when the first byte is 0x0a.
		if (buf[0] == 0x03)
			return null;
		else if (buf[0] == 0x0a) {
			int cardSizeoffset = 8;
			byte[] cardSize = new byte[1];
			cardSize[0] = buf[cardSizeoffset];
			return cardSize;
		} else
			return null;
	}

	/**
	 * Null or empty input returns null. Otherwise, for src {0x0A, 0xFF} and len 2, this gives
	 * "0x0A,0xFF,". A len above src.length throws.
	 */
	public static String bytesToHexString(final byte[] src, int len) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < len; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			stringBuilder.append("0x");
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv.toUpperCase());
			stringBuilder.append(",");
		}
		return stringBuilder.toString();
	}

}
