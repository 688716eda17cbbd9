package com.velderix.Readerlib;

import android.content.Context;

import com.synjones.multireaderlib.MultiReader;

/**
 * Adds sector and block addressing, cached key verification and error codes on top of IcDevice.
 * mErrorCode indexes m_strArrayInfo, and -1 means no error has been recorded.
 */
public class ControlIC extends IcDevice {

	Context mContext = null;
	private int mSection = 16;
	private int loadSectionPass = 0;
	// The password that verified loadSectionPass, "" when LoadPass may have used either one.
	private String mstrLoadPass = "";
	private int mErrorCode = -1;
	private String mstrOldpass = "";
	private String mstrNewpass = "";
	private String mstrOldpassFull = "";
	private String mstrNewpassFull = "";
	private boolean bInit = false;
	IReadWriteListener iReadWriteListener;

	public ControlIC(MultiReader Reader, Context context) {
		super(Reader, context);
		mContext = context;
		loadSectionPass = -1;
	}

	private String[] m_strArrayInfo = { "未设置考勤卡信息", "写入的数据太长", "写入的数据失败",
			"未检测到考勤卡", "写入的数据失败", "读取数据失败", "验证考勤卡失败" };

	/**
	 * Codes outside 0..6, including -1, get the generic message.
	 */
	public String getErrorMsg() {
		if (mErrorCode < m_strArrayInfo.length && mErrorCode >= 0)
			return m_strArrayInfo[mErrorCode];
		return "写卡异常，请重试";
	}

	/**
	 * 初始化IC卡控制信息
	 * 
	 * @param nSection
	 *            指定最大扇区号
	 * @param oldpass
	 *            原密码
	 * @param newPass
	 *            新密码
	 * @param oldfull
	 *            原密码格式化后的信息
	 * @param newfull
	 *            新密码格式化后的信息
	 */
	public void initIcControl(int nSection, String oldpass, String newPass,
			String oldfull, String newfull) {
		mSection = nSection;
		mstrOldpass = oldpass;
		mstrNewpass = newPass;
		mstrOldpassFull = oldfull;
		mstrNewpassFull = newfull;
		bInit = true;
	}

	/**
	 * 根据扇区号返回数据块块号
	 * 
	 * @param nsect
	 * @param block
	 * @return
	 */
	public int getblock(int nsect, int block) {
		// Returns 0 for a sector at or beyond mSection, and for block index 3 or more in sectors
		// below 32. Sector 5, block 1 gives 4*5+1 = 21.
		int nret = 0;
		// 如果扇区号大于最大扇区
		if (nsect >= mSection) {
			return nret;
		}
		if (nsect < 32) {
			if (block > 2) {
				nret = 0; // 不要第四个数据块的数据
			} else {
				nret = nsect * 4 + block;
			}
		} else {
			nret = 128 + (nsect - 32) * 16 + block;
		}
		return nret;
	}

	/**
	 * 加载扇区密码A
	 * 
	 * @param Section
	 * @return
	 */

	public boolean LoadPass(int Section, boolean bOld) {
		boolean bRet = false;
		if (bInit) {
			// Section is a block number here, and dividing by 4 gives its four-block group (blocks
			// 8..11 give 2). A repeat call for the same group returns true without verifying
			// again.
			int nSectionCur = Section / 4;
			if (nSectionCur == loadSectionPass) {
				return true;
			} else {
				// 加载密钥
				if (bOld) {
					// The other password is passed as the fallback key, so a card still keyed with
					// either password can authenticate.
					bRet = DownloadKey(0, Section, mstrOldpass, mstrNewpass);
				} else {
					bRet = DownloadKey(0, Section, mstrNewpass, mstrOldpass);
				}
				if (!bRet) {
					// ReadICControl turns code 6 into the string "0".
					mErrorCode = 6; // 验证考勤卡失败
					loadSectionPass = -1;
				} else {
					loadSectionPass = Section / 4;
					mstrLoadPass = "";
				}
			}

		} else {
			// Code 0 means initIcControl has not been called yet.
			mErrorCode = 0;
		}
		return bRet;
	}

	/**
	 * 校验扇区KEY
	 * 
	 * @param Section
	 * @param bOld
	 * @return
	 */
	public boolean CheckPass(int Section, boolean bOld) {
		boolean bRet = false;
		if (bInit) {
			int nSectionCur = Section / 4;
			String strpass = bOld ? mstrOldpass : mstrNewpass;
			if (nSectionCur == loadSectionPass && strpass.equals(mstrLoadPass)) {
				return true;
			} else {
				if (bOld) {
					// With no fallback key, only the chosen password is tried, at most twice.
					bRet = DownloadKey(0, Section, mstrOldpass, "");
				} else {
					bRet = DownloadKey(0, Section, mstrNewpass, "");
				}
				if (!bRet) {
					mErrorCode = 6; // 验证考勤卡失败
					loadSectionPass = -1;
				} else {
					loadSectionPass = Section / 4;
					mstrLoadPass = strpass;
				}
			}
		} else {
			mErrorCode = 0;
		}
		return bRet;
	}

	/**
	 * 数据写入IC卡
	 * 
	 * @param nBlock
	 * @param szData
	 * @return 写入数据失败时返回false
	 */
	public boolean WriteICControl(int nBlock, byte[] szData, boolean bOld) {
		if (!LoadPass(nBlock, bOld)) {
			return false;
		}
		return WriteBlock(nBlock, szData);
	}

	/**
	 * 将字符串写入字节数大小为16的块
	 * 
	 * @param nBlock
	 * @param szData
	 * @return
	 */
	public boolean WriteICControl(int nBlock, String szData, boolean bOld) {
		boolean bRet = false;
		byte[] data;
		if (szData.getBytes().length > 16) {
			mErrorCode = 1;
			return bRet;
		}
		if (szData.equals("")) {
			data = new byte[16];
		} else {
			data = getWritedata(szData, 1);
		}
		bRet = WriteICControl(nBlock, data, bOld);
		return bRet;
	}

	/**
	 * 写入指定字节信息到IC的指定块
	 * 
	 * @param nBlock
	 *            起始块号
	 * @param szData
	 *            数据信息
	 * @param nBlockNum
	 *            要占用的块数目
	 * @return
	 */
	public boolean WriteICControl(int nBlock, String szData, int nBlockNum,
			boolean bOld) {
		boolean bRet = false;
		byte[] data;
		if (szData.equals("")) {
			// An empty string writes nBlockNum * 16 zero bytes.
			data = new byte[nBlockNum * 16];
		} else {
			data = getWritedata(szData, nBlockNum);
		}
		byte[] data2 = new byte[16];
		int i = 0;
		while (i < nBlockNum) {
			System.arraycopy(data, i * 16, data2, 0, 16);
			// Each write goes through LoadPass, which does nothing more while the block stays in
			// the same four-block group.
			bRet = WriteICControl(nBlock, data2, bOld);
			if (!bRet) {
				mErrorCode = 2; // 写入数据失败
				break;
			} else {
				nBlock++;
				// Every block where nBlock % 4 == 3 is skipped. Starting at block 5 with 3 blocks
				// writes 5, 6 and 8.
				if (nBlock % 4 == 3) {
					nBlock++;
				}
				i++;
			}
		}
		return bRet;
	}

	/**
	 * 将字符串写入字节数大小为16的块
	 * 
	 * @param nsection
	 * 
	 * @param nBlock
	 * @param szData
	 * @return
	 */
	public boolean WriteICControl(int nsection, int nBlock, String szData,
			int nBlockNum, boolean bOld) {
		// nBlock is the block index inside the sector, not an absolute block number.
		return WriteICControl(getblock(nsection, nBlock), szData, nBlockNum,
				bOld);
	}

	/**
	 * 将字符串写入字节数大小为16的块
	 * 
	 * @param nsection
	 * 
	 * @param nBlock
	 * @param szData
	 * @return
	 */
	public boolean WriteICControl(int nsection, int nBlock, String szData,
			boolean bOld) {
		return WriteICControl(getblock(nsection, nBlock), szData, bOld);
	}

	/**
	 * 读取IC卡内保存信息
	 * 
	 * @return 读取数据失败时返回null
	 */
	private byte[] ReadICInfo(int nBlock, boolean bOld) {
		if (!LoadPass(nBlock, bOld)) {
			return null;
		}
		return ReadBlock(nBlock);
	}

	/**
	 * 读取一个块,读取后会转换为String
	 * 
	 * @param nBlock
	 * @return
	 */
	public String ReadICControl(int nBlock, boolean bOld) {
		String str = "";
		byte[] reta = ReadICInfo(nBlock, bOld);
		if (reta != null) {
			str = Coding.hex2bin(reta);
		} else {
			// 密钥不正确
			if (mErrorCode == 6) {
				// "0" marks a key verification failure, and any other read failure returns "".
				str = "0";
			}
		}

		return str;
	}

	/**
	 * 读取IC卡的指定块
	 * 
	 * @param nBlock
	 * @return
	 */
	public byte[] ReadICControlHex(int nBlock, boolean bOld) {
		return ReadICInfo(nBlock, bOld);
	}

	/**
	 * 读IC卡内从指定数据块开始的nBlockNum个块的内容,
	 * 
	 * @param nBlock
	 *            起始块号
	 * @param nBlockNum
	 *            要读取的块数目
	 * @return 读取到的字符数据,读取数据失败时返回"0"
	 * 
	 */
	public String ReadICControl(int nBlock, int nBlockNum, boolean bOld) {
		String strRet = "";
		boolean bRet = true;
		byte[] data = null;
		byte[] readData = new byte[nBlockNum * 16];
		for (int i = 0; i < nBlockNum; i++) {
			data = ReadICInfo(nBlock, bOld);
			if (data == null) {
				bRet = false;
				break;
			}
			System.arraycopy(data, 0, readData, i * 16, 16);
			nBlock++;
			// Skips the same blocks as the multi-block write. A failure on any block discards the
			// blocks read so far and returns "0".
			if (nBlock % 4 == 3) {
				nBlock++;
			}
		}
		if (readData != null && bRet) {
			strRet = Coding.hex2bin(readData);
		} else {
			strRet = "0";
		}
		return strRet;
	}

	/**
	 * @param nsection
	 *            扇区号
	 * @param nBlock
	 *            块位置
	 * @param nBlockNum
	 *            要读取的块数目
	 * @param bOld
	 *            true 原密码， false新密码
	 * @return
	 */
	public String ReadICControl(int nsection, int nBlock, int nBlockNum,
			boolean bOld) {
		return ReadICControl(getblock(nsection, nBlock), nBlockNum, bOld);
	}

	/**
	 * @param nsection
	 *            扇区号
	 * @param nBlock
	 *            块位置,0,1,2
	 * @param bOld
	 * @return
	 */
	public String ReadICControl2(int nsection, int nBlock, boolean bOld) {
		return ReadICControl(getblock(nsection, nBlock), bOld);
	}

	/**
	 * 重置密码
	 * 
	 * @param bOld
	 *            true:为原密码， false:为新密码
	 * @param Sections
	 *            要更改密钥的扇区号，最大为16，也可以为扇区的块号
	 * @param bVerifyPass
	 *            true:先用原密码验证， false:先用新密码验证
	 * @return
	 */
	public boolean ChangPass(boolean bOld, int[] Sections, boolean bVerifyPass) {
		boolean bret = false;
		int len = Sections.length;
		// Each entry of Sections is used as a block number. The formatted password is written as
		// one 16-byte hex block, and bVerifyPass picks which password authenticates first.
		String strpass = bOld ? mstrOldpassFull : mstrNewpassFull;
		for (int i = 0; i < len; i++) {
			// 认证密码并写入adf
			bret = WriteICControl(Sections[i], getWritedataHex(strpass),
					bVerifyPass);
			if (!bret) {
				break;
			}
		}
		return bret;
	}

	/**
	 * 重置IC卡密码为新密码
	 * 
	 * @param Sections
	 *            要更改密钥的扇区号，最大为16，也可以为扇区的块号
	 * @return
	 */
	public boolean ChangNewPass(int[] Sections) {
		boolean bret = false;
		int len = Sections.length;
		String strpass = mstrNewpassFull;
		for (int i = 0; i < len; i++) {
			// 认证密码并写入adf
			bret = WriteICControl(Sections[i], getWritedataHex(strpass), true);
			if (!bret) {
				break;
			}
		}
		return bret;
	}

	/**
	 * 重置为老密码
	 * 
	 * @param Sections
	 *            要更改密钥的扇区号，最大为16，也可以为扇区的块号
	 * @return
	 */
	public boolean ChangOldPass(int[] Sections) {
		boolean bret = false;
		int len = Sections.length;
		String strpass = mstrOldpassFull;
		for (int i = 0; i < len; i++) {
			// 认证密码并写入adf
			bret = WriteICControl(Sections[i], getWritedataHex(strpass), false);
			if (!bret) {
				break;
			}
		}
		return bret;
	}

	@Override
	public boolean PendingCard() {
		return super.PendingCard();
	}

	public void ExitProgram() {
		stopFindLoop();
	}

	/**
	 * 寻卡操作
	 * 
	 * @param timeout
	 */
	@Override
	public boolean FindCardOnce(int timeout) {
		// Clears the recorded error before a new search.
		mErrorCode = -1;
		loadSectionPass = -1;
		return super.FindCardOnce(timeout);
	}

	/**
	 * 循环寻卡
	 * 
	 * @param timeout
	 */
	@Override
	public boolean FindCardLoop(int timeout) {
		mErrorCode = -1;
		loadSectionPass = -1;
		return super.FindCardLoop(timeout);
	}

	public void beginTrans() {
		m1Reader.beginTrans();
	}

	public boolean endTrans(long timeout) {
		boolean bRet = m1Reader.endTrans(timeout) != null;
		// If the first endTrans returns null, it is retried once after the card is found again.
		if (!bRet && findcard()) {
			bRet = m1Reader.endTrans(timeout) != null;
		}
		return bRet;
	}

	/**
	 * 独立写卡用
	 */
	public void setReadWriteInterface(IReadWriteListener iReadWriteListener) {
		this.iReadWriteListener = iReadWriteListener;
	}

	/**
	 * 寻卡成功,返回寻卡得到的数据
	 */
	@Override
	public void OnFindSuccess(byte[] cardid) {
		// setReadWriteInterface must be called before any search, or these callbacks throw
		// NullPointerException.
		iReadWriteListener.OnFindSuccess(cardid);
	}

	/**
	 * 寻卡失败
	 */
	@Override
	public void onFindFail() {
		mErrorCode = 3;
		iReadWriteListener.OnFindFail();
	}

	/**
	 * 读写卡操作异常
	 */
	@Override
	public void OnReadError() {
		mErrorCode = 5;
		iReadWriteListener.OnReadError();
	}

	/**
	 * 独立写卡用
	 * 
	 */
	public interface IReadWriteListener {

		/**
		 * 寻卡成功
		 * 
		 * @param cardid
		 *            寻到的id号
		 */
		public void OnFindSuccess(byte[] cardid);

		/**
		 * 寻卡失败, 可能无卡
		 */
		public void OnFindFail();

		/**
		 * 
		 * 读取异常,可能密钥不正确,或是扇区调用失败等
		 */
		public void OnReadError();
	}
}
