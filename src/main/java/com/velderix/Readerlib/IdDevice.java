/*
 * Opening the reader, the notification player and the static mHandler all happen in the
 * constructor. ReadOnce blocks the caller; ReadLoopCard starts a ReadRecvThread that enters work
 * mode, waits 800 ms and reads repeatedly. Both store the result in the shared idcard field and
 * post a message, and the handler loads the photo, beeps, passes the result to the listener and
 * zeroes IDCard's static SW fields. The reading flag stops a second thread from starting and is
 * cleared by ExitProgram, a CONNECT_ERR message or the end of the thread.
 */
package com.velderix.Readerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.synjones.idcard.IDCard;
import com.synjones.idcard.IDcardReader;
import com.synjones.multireaderlib.MultiReader;

/**
 * Reads ID cards through IDcardReader and reports to IReadListener on the thread that created
 * mHandler.
 */
public class IdDevice {
	private static final String TAG = "ReaderCard";
	private Bitmap bmp;
	private MediaPlayer mediaPlayer;
	private static ReadRecvThread recvThread = null;
	IReadListener iReadListener;

	private static final int ReadOnceDone = 0xA1;
	private static final int LoopRead = 0xA2;
	private static final int CONNECT_ERR = 0xA3;
	/**
	 * mHandler and recvThread are static, so the most recently constructed instance's handler
	 * gets every thread's messages.
	 */
	private static Handler mHandler = null;
	private IDCard idcard = null;
	IDcardReader Reader;
	private boolean reading = false;

	public IdDevice(MultiReader Reader, Context context) {
		super();
		multiReader = Reader;
		mcontext = context;
		this.InitReader();
	}

	/**
	 * The Handler created here binds to the calling thread's Looper, so the constructor must run
	 * on a thread that has one.
	 */
	private void InitReader() {
		Reader = new IDcardReader(multiReader);
		Reader.open(mcontext);
		mediaPlayer = MediaPlayer.create(mcontext, Settings.System.DEFAULT_NOTIFICATION_URI);
		// 多线程处理
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case ReadOnceDone:
						// A null idcard is still passed to the listener, with no photo.
						bmp = null;
						if (idcard != null) {
							bmp = idcard.getPhoto();
							Beep();
						}
						// 单次读卡应答
						iReadListener.OnReadInfo(idcard, bmp);
						clearZero();
						break;
					case LoopRead:
						// bmp is not reset in this branch, so with a null idcard it still holds
						// the previous photo.
						if (idcard != null) {
							bmp = idcard.getPhoto();
							Beep();
						}
						// 循环读卡应答
						iReadListener.OnReadInfo(idcard, bmp);
						clearZero();
						break;
					case CONNECT_ERR:
						reading = false;
						break;
					default:
						break;
					}
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					iReadListener.onReadError();
				}
				super.handleMessage(msg);
			}
		};

	}

	public boolean ReadLoopCard() {
		this.multiReader.openReader();
		// openReader runs on every call, but a thread starts only when none is marked as reading.
		if (!reading) {
			reading = true;
			recvThread = new ReadRecvThread(false);
			recvThread.start();
		}
		return true;
	}

	/**
	 * 单次读卡操作
	 */
	public boolean ReadOnce() {

		// Blocks the caller until the reader returns; a null result is still posted.
		idcard = Reader.getIDcardBlocking();
		mHandler.sendEmptyMessage(ReadOnceDone);
		return true;
	}

	public void Beep() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private MultiReader multiReader = null;

	private Context mcontext = null;

	/**
	 * 读卡线程运行状态
	 * 
	 */
	public static boolean ReadThreadStat = false;

	class ReadRecvThread extends Thread {
		private boolean mLoop = false;
		private int readcs = 0;
		private boolean bfind = false;

		/**
		 * The join waits until the current blocking read returns and the loop sees reading is
		 * false.
		 */
		public void StopReadThread() {
			reading = false;
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		ReadRecvThread(boolean bLoop) {
			// 是否循环读卡
			this.mLoop = bLoop;
			this.readcs = 0;
		}

		@Override
		public void run() {
			ReadThreadStat = true;
			try {
				multiReader.EnterWorkMode();
				// If entering work mode fails, CONNECT_ERR clears reading only once the handler
				// runs, so the loop may still begin.
				Thread.sleep(800);
			} catch (Exception e) {
				e.printStackTrace();
				SEND_MSG(CONNECT_ERR, null);
			}

			while (reading) {
				try {
					idcard = Reader.getIDcardBlocking();
					// The thread is always started with false, so only the else branch runs
					// through ReadLoopCard.
					if (mLoop) {
						if (idcard != null) {
							// 读取到身份证信息就发消息通知
							SEND_MSG(LoopRead, null);
							Thread.sleep(300);
						} else {
							// 没有读取到身份证就延时再试
							Thread.sleep(200);
						}
					} else {
						// 无卡时最多再读取3次
						if (idcard != null || readcs > 2) {
							// readcs counts misses 0, 1, 2, 3, and the fourth null read reports
							// the null result, so at most four blocking reads happen.
							SEND_MSG(ReadOnceDone, null);
							break;
						} else {
							this.readcs++;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					// The loop does not break here and keeps reading until the handler clears
					// reading.
					SEND_MSG(CONNECT_ERR, null);
				}
			}
			reading = false;
			ReadThreadStat = false;
		}

	}

	public void cancelReadThread() {
		if (recvThread != null) {
			recvThread.StopReadThread();
		}
		recvThread = null;
	}

	/**
	 * Clears reading without joining the thread before requesting power-save mode.
	 */
	public void ExitProgram() {
		reading = false;
		try {
			this.multiReader.EnterSavePowerMode();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	private void SEND_MSG(int toMsg, Object obj) {
		Message m = new Message();
		m.what = toMsg;
		m.obj = obj;
		mHandler.sendMessage(m);
	}

	/**
	 * Runs after each delivered result, in both single and loop modes.
	 */
	private void clearZero() {
		IDCard.SW1 = 0;
		IDCard.SW2 = 0;
		IDCard.SW3 = 0;
	}

	public static final Logger logger = LoggerFactory.getLogger();

	/**
	 * 独立读卡用
	 */
	public void setReadInterface(IReadListener iReadListener) {
		this.iReadListener = iReadListener;
	}

	/**
	 * 独立读卡用
	 * 
	 */
	public interface IReadListener {

		/**
		 * 得到读取到的信息
		 * 
		 * @param idCard
		 *            身份证信息
		 * @param photo
		 *            照片
		 */
		public void OnReadInfo(IDCard idCard, Bitmap photo);

		/**
		 * 读取异常
		 */
		public void onReadError();
	}
}
