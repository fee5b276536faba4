/*
 * Drives an in-game SMS purchase flow. It reads the price text, message payload and target number
 * from bundled resources, draws the page chosen by the static screen value, and sends one text
 * message on a background thread per confirm. handleInput and draw both switch on screen, so
 * whatever sets screen decides which page shows and which keys act. run calls sendSms, which
 * writes status; drawSendStatus and handleResultKeys read status to show the outcome and move on
 * to page 6. Per-type send counts persist in the "payRecode" record store and unlock flags in
 * "3win", and the constructor reads both.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so the blocking SMS send runs off the thread that handles keys and painting.
 */
public final class SmsPayScreen implements Runnable {
	/**
	 * Values used by draw and handleInput: 0 menu, 1 and 5 price prompt, 4 send status, 6 result
	 * text. -1 matches no case, so nothing is drawn and no keys are handled.
	 */
	public static int screen = -1;// 当前界面
	public static int prevState;
	/**
	 * Default payload and target, both replaced by loadSettings when /res/w.w reads far enough.
	 */
	private static String payload = "X47";
	private static long smsNumber = 10667766;
	/**
	 * After loadConfig this is either the decimal form of the first int in w.w or "NOFILE", so
	 * sendSms can call equals on it.
	 */
	public String code = null;
	/**
	 * Appended to the payload by sendSms unless code is "0".
	 */
	private String suffix = null;
	// 统计信息
	public static int sentCount = 0;
	/**
	 * The three counters track successful sends for game.levelTimer 1, 2 and 3. saveCounts stores
	 * only the first two.
	 */
	public static int typeOneCount = 0;
	public static int typeTwoCount = 0;
	public static int typeThreeCount = 0;
	/**
	 * Number of sends required, read by loadResource and compared against the counters before
	 * another send is allowed.
	 */
	public static int quota = 1;

	/**
	 * title and tail wrap the progress sentence on the result page. helpText shows after a success
	 * and retryText after a too-fast send.
	 */
	public static String title = null;
	public static String tail = null;

	public static String helpText = null;
	public static String retryText = null;
	public static String promptLines[] = {"需支付信息费4元，", "需发送2条短信，", "2元/条（不含通信费）。"};

	public GameDataLoader messenger = new GameDataLoader();	// 播放
	public static GameCanvas game;
	public static int screenWidth = 320;
	public static int screenHeight = 240;
	/**
	 * Result of the last send, using the codes in sendSms. 3 doubles as "sending in progress" and
	 * is set before each thread starts.
	 */
	public byte status = 3;
	/**
	 * Remembers that music was playing when a send began, so the result handlers restart it.
	 */
	public boolean needsRefresh = false;
	/**
	 * Set when the type-three count reaches quota. The back key in handleMenuKeys clears it again.
	 */
	public static boolean unlocked = false;
	/**
	 * lines and lineCount are rebuilt by wrapByWidth or splitLines before each paged draw.
	 * scrollOffset is the first visible line of a 9-line page.
	 */
	private String[] lines;
	private int lineCount;
	private byte linesPerPage = 9;
	public byte scrollOffset = 0;
	/**
	 * Indexed by game.scrollMode 1 to 4. Entry 0 is an empty placeholder.
	 */
	public static String starNames[] = {"",
			"开启金星守护者",
			"开启木星守护者",
			"开启火星守护者",
			"开启土星守护者"};
	/**
	 * drawMenu reads two strings from the row selected by game.scrollMode.
	 */
	public static String rewardHints[][] = {{""},
			{"还可点亮“极光护体", "勋章”图标哟!"},
			{"还可点亮“星系之光", "勋章”图标哟!"},
			{"还可点亮“星使光环", "勋章”图标哟!"},
			{"还可点亮“动能机变", "勋章”图标哟!"}};
	public static String sendHint[] = {" 需发送1条信息,"};
	public static String priceHint[] = {" 2元每条（不含通信费）."};
	public String confirmText = "是否开启?";
	public String[] tipLines = {"(友情提示:如果长时间没",
			"有反应,可能是您的手机",
			"没钱,欠费等原因引起的!)"};

	/**
	 * game is stored before loadUnlockState runs, because that method writes game.dangerFlag
	 * through the static field.
	 */
	public SmsPayScreen(GameCanvas game) {
		new DrawUtil();
		SmsPayScreen.game = game;
		loadConfig();
		loadCounts();
		// 防止未初始化先判断一下
		if (typeOneCount < 0) {
			typeOneCount = 0;
		}
		if (typeTwoCount < 0) {
			typeTwoCount = 0;
		}
		loadUnlockState();
	}

	/**
	 * On a null result suffix and code both become "NOFILE". This also covers a w.w that set code
	 * but failed before its third value.
	 */
	private void loadConfig() {
		String text = loadSettings();
		if (text != null) {
			suffix = text;
			return;
		}
		suffix = code = "NOFILE";
	}

	/**
	 * Record 1 holds two ints, 8 bytes, in typeOneCount then typeTwoCount order. With an empty
	 * store the counters keep their current values. Every path returns -1.
	 */
	public final int loadCounts() {
		try {
			// 打开或创建记录存储，有记录时读取
			RecordStore rs = RecordStore.openRecordStore("payRecode", true);
			if (rs.getNumRecords() > 0) {
				// 读取记录内容到两个计数器
				byte[] data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				typeOneCount = dis.readInt();
				typeTwoCount = dis.readInt();
				dis.close();
				bais.close();
			}
			// Closing here happens only after a successful read. An exception skips the close.
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public final byte sendPayment() {
		return sendSms(smsNumber, payload);
	}
	/**
	 * Resets scrolling so the result page opens at its top line.
	 */
	private void sendInBackground() {
		scrollOffset = 0;
		sendPayment();
	}
	/**
	 * Each call starts a new thread that runs run and then sendSms.
	 */
	public final void startSendThread(int state) {
		Thread t = new Thread(this);
		t.start();
	}

	// 返回状态：0成功，1安全异常，2耗时过短，3IO异常，-1其他异常
	private byte sendSms(long target, String payloadSms) {
		// Starting at 3 means an IOException leaves status at 3, so drawSendStatus keeps showing
		// the "sending" page.
		int res = 3;
		MessageConnection mc = null;
		long start = 0;
		try {
			String address = "sms://" + target;
			mc = (MessageConnection) Connector.open(address);	// 打开会话
			TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);	// 创建文本消息
			tm.setAddress(address);
			if (code.equals("0")) {
				tm.setPayloadText(payloadSms);
			}else{
				tm.setPayloadText(payloadSms + suffix);
			}
			// start is taken just before send. If an exception happens earlier, start stays 0 and
			// the 200 ms check below cannot trigger.
			start = System.currentTimeMillis();
			// 发送消息，发出后再计数
			mc.send(tm);
			mc.close();
			// Nulled so the finally block does not close the connection a second time.
			mc = null;
			// The counter is chosen by game.levelTimer and saved right after the increment, so the
			// stored value already includes this send.
			if(game.levelTimer == 1){
				typeOneCount++;
				saveCounts();
			}
			if(game.levelTimer == 2){
				typeTwoCount++;
				saveCounts();
			}
			if(game.levelTimer == 3){
				typeThreeCount++;
				saveCounts();
			}
			res = 0;
		} catch (SecurityException ex1) {
			System.out.println("SecurityException ex1----------------" + ex1);
			res = 1;
		} catch (IOException ex) {
			System.out.println("IOException ex------------------------" + ex);
		} catch (Exception ex) {
			System.out.println("Exception ex-----------------------" + ex);
			res = -1;
		} finally {
			try {
				if (mc != null) {
					mc.close();
				}
			} catch (IOException ex1) {
				ex1.printStackTrace();
			}
		}
		// This check overrides any earlier result. A send that returns in 150 ms gives res 2 even
		// though the counter was already incremented and saved.
		long end = System.currentTimeMillis();
		if (end - start < 200) {
			res = 2;
		}
		// Written on the sending thread and read by the drawing and key code.
		status = (byte) res;

		return (byte) res;
	}

	/**
	 * The layout matches loadCounts: typeOneCount then typeTwoCount. Record 1 is replaced if
	 * present, otherwise added.
	 */
	public final void saveCounts() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			// 将两个计数器值写入数据
			dos.writeInt(typeOneCount);
			dos.writeInt(typeTwoCount);

			// 然后写入记录存储...
			dos.flush();

			byte[] data = baos.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("payRecode", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			}else{
				rs.addRecord(data, 0, data.length);				
			}
			baos.close();
			dos.close();
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static final void setScreen(int id) {
		screen = id;
	}

	public final void loadResource(int type) {
		// Layout: one skipped byte, then repeated blocks of a quota byte and four UTF strings. The
		// loop reads type blocks and keeps the last, so type 3 leaves the third block's values.
		InputStream is = getClass().getResourceAsStream("/res/u.u");// res文件夹
		// Built before the null check. Only the non-null branch closes it.
		DataInputStream dis = new DataInputStream(is);
		if (is != null)
			try {
				dis.skipBytes(1);
				for (int i = 0; i < type; i++) {
					quota = dis.readByte();
					title = dis.readUTF();
					tail = dis.readUTF();
					helpText = dis.readUTF();
					retryText = dis.readUTF();
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("读取u.u出问题.....................");
			} finally {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	}


	/**
	 * Text is centred at half of screenWidth (160 for 320). Soft-key labels sit 40 px above the
	 * bottom corners.
	 */
	public final void drawMenu(Graphics g) {
		int x = 0, y = 0, i = 0;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0xF5F6F1);
		g.drawString(starNames[game.scrollMode], screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xE3F013);
		for (i = 0; i < 2; i++) {
			g.drawString(rewardHints[game.scrollMode][i], screenWidth >> 1, 140 + i * 25, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0xE512CF);
		g.drawString(sendHint[0], screenWidth >> 1, 85, Graphics.TOP | Graphics.HCENTER);
		g.drawString(priceHint[0], screenWidth >> 1, 110, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xF5F6F1);
		g.drawString(confirmText, screenWidth >> 1, 185, Graphics.TOP | Graphics.HCENTER);
		g.drawString("确定", 10, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
		g.drawString("返回", screenWidth - 40, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Pages 5 and -1 have no key handling.
	 */
	public final void handleInput() {
		switch (screen) {
			case 0:
				handlePurchaseKeys();
				break;
			case 1:
				handleConfirmKeys();
				break;
			case 4:
				handleResultKeys();
				break;
			case 6:
				handleMenuKeys();
				break;
			default:
				break;
		}
	}

	/**
	 * tickKey carries key codes: 1 is up, 2 is down, 4096 is confirm, 8192 is back.
	 */
	public final void handleMenuKeys() {
		// Any exception is printed and swallowed so keyReleased still runs.
		try {
			// 向上滚动文本
			if (GameCanvas.tickKey == 1 && scrollOffset > 0) {
				scrollOffset--;
			}
			// 向下滚动文本
			if (GameCanvas.tickKey == 2 && scrollOffset + linesPerPage < lines.length) {
				// Scrolling stops once the last line is on screen. With 12 lines and 9 per page,
				// the offset tops out at 3.
				scrollOffset++;
			}
			if (game.levelTimer == 1) {
				if (GameCanvas.tickKey == 4096) {	// 发送短信
					// Sending needs the count below quota and the text scrolled to its end. For 12
					// lines that means scrollOffset 3, since 3 + 9 >= 12.
					if (typeOneCount < quota
							&& scrollOffset + linesPerPage >= lines.length) {
						needsRefresh = game.musicOn;
						if (game.musicOn) {
							messenger.stopMusic(true);
						}
						status = 3;	// 发送中
						scrollOffset = 0;
						startSendThread(1);	// 后台发送短信
						screen = 4;
					}
				}
				if (GameCanvas.tickKey == 8192) { // 返回
					// dangerFlag is true once the type-one quota has been met, and that switches
					// which state back leads to.
					if (!game.dangerFlag) {
						messenger.loadResourcesFor(3, true);
						game.setState((byte) 3, (byte) 3);
						game.setPhase((byte) 0);
					} else {
						game.endTick = 0;
						game.cameraX = 0;
						game.busy2 = false;
						game.loadGameData();
						game.resetGame();
						game.setState((byte) 18, (byte) 16);
					}
				}
			}
			if (game.levelTimer == 2) {
				if (GameCanvas.tickKey == 4096) {
					if (typeTwoCount < quota
							&& scrollOffset + linesPerPage >= lines.length) {
						needsRefresh = game.musicOn;
						if (game.musicOn) {
							messenger.stopMusic(true);
						}
						status = 3;
						scrollOffset = 0;
						startSendThread(1);
						screen = 4;
					}
				}
				if (GameCanvas.tickKey == 8192) {
					game.setState((byte) 18, (byte) 9);
					game.setPhase((byte) 0);	
				}
			}
			if (game.levelTimer == 3) {
				if (GameCanvas.tickKey == 4096) {
					if (typeThreeCount < quota
							&& scrollOffset + linesPerPage >= lines.length) {
						needsRefresh = game.musicOn;
						if (game.musicOn) {
							messenger.stopMusic(true);
						}
						status = 3;
						scrollOffset = 0;
						startSendThread(1);
						screen = 4;
					}
				}
				if (GameCanvas.tickKey == 8192) {
					if(!unlocked){
						game.activeMode = 0;
						game.setPhase((byte) 2);
					}else{
						// Once unlocked, back clears the type-three count and flag and revives the
						// player at the current position.
						game.levelTimer = 0;
						typeThreeCount = 0;
						unlocked = false;
						game.revivePlayer(game.playerX, game.playerY);
						game.activeMode = 0;
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("inputmainmenu-------------ex=====" + ex);
		}
		game.keyReleased(0);
	}
	/**
	 * Confirm sends and shows the status page. Back returns to game state 18/9.
	 */
	public final void handleConfirmKeys() {
		if (GameCanvas.tickKey == 4096) {
			startSendThread(2);	// 后台发送短信
			setScreen(4);	// 切换到发送状态界面
			game.setPhase((byte) 101);
		}
		if (GameCanvas.tickKey == 8192) {
			game.setState((byte) 18, (byte) 9);
			game.setPhase((byte) 2);
		}
		game.keyReleased(0);
	}

	/**
	 * Cuts by character count, 9 per line, not by pixel width. A 20-character string gives lines
	 * of 9, 9 and 2. An empty string gives none. lineCount is updated to match.
	 */
	private String[] splitLines(String result) {
		Vector<String> chunks = new Vector<String>();
		String line = "";
		int sum = 0;
		int length = result.length();
		int lineLength = 9;
		for (int i = 0; i < length; i += lineLength) {
			int piecePos = i + lineLength;
			if (piecePos > length) {
				piecePos = length;
			}
			line = result.substring(i, piecePos);
			chunks.addElement(line);
		}
		String[] pieces = new String[chunks.size()];
		lineCount = chunks.size();
		for (int i = 0; i < lineCount; i++) {
			line = chunks.elementAt(i);
			pieces[i] = line;
		}

		return pieces;
	}

	/**
	 * Layout of w.w: int, int, long, UTF payload, long target. The result joins the decimal forms
	 * of the first three, so 5, 12 and 7 give "5127". If a later read fails, payload or smsNumber
	 * keep their defaults.
	 */
	private String loadSettings() {
		String result = null;
		InputStream is = getClass().getResourceAsStream("/res/w.w");// res文件夹
		DataInputStream dis = new DataInputStream(is);
		if (is != null) {
			try {
				code = String.valueOf(dis.readInt());
				result = code + dis.readInt() + dis.readLong();
				payload = dis.readUTF();
				smsNumber = dis.readLong();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * The message is rewrapped on every paint. With quota 2 and sentCount 1 it reports one sent
	 * and one remaining.
	 */
	private void drawResult(Graphics g) {
		int j = 0;
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(255, 255, 255);
		lines = wrapByWidth(title + "您已发送" + sentCount + "条，还需发送" + (quota - sentCount) + "条。"+ tail);		
		for (j = 0; j < linesPerPage; j++) {
			if (j < lineCount) {
				g.drawString(lines[j + scrollOffset], 12, 20 + j * 26, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Each level type swaps "send/exit" for "continue game" once its own purchase condition
		// holds.
		switch (game.levelTimer) {
			case 1:
				if(game.dangerFlag){
					g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
					g.drawString("继续游戏", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);					
				}else{
					g.drawString("发送", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("退出", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 2:
				if(typeTwoCount >= 1){
					g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
					g.drawString("继续游戏", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);					
				}else{
					g.drawString("发送", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("退出", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 3:
				if(unlocked){
					g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
					g.drawString("继续游戏", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);					
				}else{
					g.drawString("发送", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("退出", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			default:
				g.drawString("发送", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("退出", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
				g.drawString("上/下", 160, 216, Graphics.TOP | Graphics.HCENTER);
				break;
		}
	}
	/**
	 * Greedy wrap: characters are added until the measured width reaches 300 px, so a line can
	 * pass 300 by its last character's width. Each line holds at least one character. Any
	 * exception, including a null s, returns null.
	 */
	public final String[] wrapByWidth(String s) {
		try {
			String[] strings = null;
			Vector<String> chunks = new Vector<String>();
			int i = 0, j = 0;
			int width1 = 0;
			String str = "";

			for (i = 0; i <= s.length() - 1;) {

				while (width1 < 300
						&& i <= s.length() - 1) {
					width1 += GameCanvas.font.stringWidth(s.substring(i, i + 1));
					str = str + s.substring(i, i + 1);
					i++;
				}
				chunks.addElement(str);
				width1 = 0;
				str = "";
			}
			strings = new String[chunks.size()];
			lineCount = chunks.size();
			for (j = 0; j < strings.length; j++) {
				str = chunks.elementAt(j);
				strings[j] = str;
			}

			return strings;
		} catch (Exception er) {
			System.out.println("    getDialogSubsection er = " + er);
		}

		return null;
	}

	/**
	 * The game font is set first so wrapByWidth's measurements match what is drawn.
	 */
	public final void draw(Graphics g) {
		g.setFont(GameCanvas.font);
		switch (screen) {
			case 0:
				drawMenu(g);
				break;

			case 1:
				drawPrompt(g);
				break;
			case 4:
				drawSendStatus(g);
				break;
			case 5:
				drawPrompt(g);
				break;
			case 6:
				drawResult(g);
				break;
			default:
				break;
		}
	}
	/**
	 * Only scrollMode 1 to 4 start a send. Other modes ignore confirm.
	 */
	public final void handlePurchaseKeys() {
		if (GameCanvas.tickKey == 4096) {
			try {
				if (game.scrollMode == 1 || game.scrollMode == 2 || game.scrollMode == 3 || game.scrollMode == 4) {
					startSendThread(1);
					setScreen(4);
					game.setPhase((byte) 101);
				}
			} catch (Exception ex) {
				System.out.println("inputBuy error   " + ex);
			}
		}
		if (GameCanvas.tickKey == 8192) {
			messenger.loadResourcesFor(3, true);
			game.setState((byte) 3, (byte) 3);
			game.setPhase((byte) 0);
		}
		game.keyReleased(0);
	}

	/**
	 * The clip is 240×320, unlike the 320×240 used by the other pages.
	 */
	public final void drawPrompt(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xff00ff);
		for (int i = 0; i < promptLines.length; i++) {
			g.drawString(promptLines[i],
					160, 80 + i * 25, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("确定", 10, 311, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("返回", 230, 311, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Every outcome except 0 just returns to page 6, after resuming music if it was stopped.
	 * Status 3 can be left with back while the send thread is still running.
	 */
	public final void handleResultKeys() {
		switch (status) {
			case -1:
				if (GameCanvas.tickKey == 8192) {
					if (needsRefresh) {
						messenger.playMusic();
					}
					screen = 6;
				}
				break;
			case 0:
				if (GameCanvas.tickKey == 8192) {
					if(game.levelTimer == 1){
						// Reaching quota sets dangerFlag and saves both the scene and the unlock
						// record.
						if(typeOneCount >= quota){
							game.dangerFlag = true;
							messenger.saveScene();
							saveUnlockState();
						}
						sentCount = typeOneCount;
					}
					if(game.levelTimer == 2){
						if(typeTwoCount >= quota){
							GameCanvas.isExtraMode = true;
							saveUnlockState();
							messenger.saveScene();
						}
						sentCount = typeTwoCount;
					}
					if(game.levelTimer == 3){
						if(typeThreeCount >= quota){
							unlocked = true;
						}
						// Saved whether or not quota is reached. unlocked itself is not part of
						// the saved record.
						saveUnlockState();
						sentCount = typeThreeCount;
					}
					if (needsRefresh) {
						messenger.playMusic();
					}
					screen = 6;
				}
				break;
			case 1:
				if (GameCanvas.tickKey == 8192) {
					if (needsRefresh) {
						messenger.playMusic();
					}
					screen = 6;
				}
				break;
			case 2:
				if (GameCanvas.tickKey == 4096) {
					if (needsRefresh) {
						messenger.playMusic();
					}
					screen = 6;
				}
				if (GameCanvas.tickKey == 8192) {
					if (needsRefresh) {
						messenger.playMusic();
					}
					screen = 6;
				}
				break;
			case 3:
				if (GameCanvas.tickKey == 8192) {
					if (needsRefresh) {
						messenger.playMusic();
					}
					screen = 6;
				}
				break;
			default:
				break;
		}
		game.keyReleased(0);
	}

	/**
	 * Record 1 of "3win" holds two booleans: dangerFlag then isExtraMode. The array is taken after
	 * the writes, because DataOutputStream passes bytes straight to the byte stream.
	 */
	public static final void saveUnlockState() {
		RecordStore rs = null;
        try {
        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
			outputStream.writeBoolean(SmsPayScreen.game.dangerFlag);
			outputStream.writeBoolean(GameCanvas.isExtraMode);
			byte[] bs = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			outputStream.close();
			rs = RecordStore.openRecordStore("3win", true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(bs, 0, bs.length);
			else
				rs.setRecord(1, bs, 0, bs.length);
			rs.closeRecordStore();
        } catch (Exception ex) {
			System.out.println("save err----" + ex);
        }
	}

	/**
	 * Opening with create=false throws when the store does not exist yet. That is caught and
	 * returns false, leaving both flags unchanged. true means both booleans were read.
	 */
	public static final boolean loadUnlockState() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("3win", false);
			if (rs == null) {
				return false;
			}
			byte[] bs = rs.getRecord(1);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(bs);
			DataInputStream dataInputStream = new DataInputStream(inputStream);
			SmsPayScreen.game.dangerFlag = dataInputStream.readBoolean();
			GameCanvas.isExtraMode = dataInputStream.readBoolean();
			inputStream.close();
			dataInputStream.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("buy load ============== " + e + "  "
					+ 0);
			return false;
		}
		return true;
		
	}
	public final void drawSendStatus(Graphics g) {
		// 发送短信的情况，i 记录绘制进度用于调试
		int i = 0;
		try {
			// Selects the page by the status codes from sendSms. 3 is also where an IOException
			// leaves it.
			switch (status) {
				case -1:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					g.setColor(255, 255, 255);
					g.drawString("没有记录", 160, 112, Graphics.HCENTER | Graphics.TOP);
					g.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					break;
				case 3:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					g.setColor(255, 255, 255);
					g.drawString("发送中,请稍后...", 160, 112, Graphics.HCENTER | Graphics.TOP);
					for (int j = 0; j < tipLines.length; j++) {
						g.drawString(tipLines[j], 160, 150 + j * 20, Graphics.HCENTER | Graphics.TOP);
					}
					g.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					break;
				case 1:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					g.setColor(255, 255, 255);
					g.drawString("已取消发送短信", 160, 120, Graphics.HCENTER | Graphics.TOP);
					g.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					break;
				case 2:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					g.setColor(255, 255, 255);
					// Re-split on each paint, which also resets lineCount for the page loop.
					lines = splitLines(retryText);
					for (int j = 0; j < linesPerPage; j++) {
						if (j < lineCount) {
							g.drawString(lines[j + scrollOffset], 10, j * 26, 0);
						}
					}
					g.drawString("重试", 2, 238, Graphics.LEFT | Graphics.BOTTOM);
					g.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					break;
				case 0:
					i = 1;
					g.setColor(0);
					i = 2;
					g.fillRect(0, 0, 320, 240);
					i = 3;
					g.setColor(255, 255, 255);
					i = 4;
					lines = splitLines(helpText);
					i = 5;
					for (int j = 0; j < linesPerPage; j++) {
						i = 6;
						if (j < lineCount) {
							i = 7;
							g.drawString(lines[j + scrollOffset], 160, 40 + j * 26, Graphics.TOP | Graphics.HCENTER);
							i = 8;
						}
					}
					i = 9;
					g.drawString("返回", 318, 238, Graphics.RIGHT | Graphics.BOTTOM);
					i = 10;
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			System.out.println("drawSendAction-----------------------ex==========" + ex
					+ "    " + "debug========" + i);
		}
	}

	/**
	 * Entry point of the thread started by startSendThread.
	 */
	public final void run() {
		sendInBackground();
	}
}
