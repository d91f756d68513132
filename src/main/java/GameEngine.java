/*
 * Runs a board game on a full-screen canvas: a worker thread calls run, which advances the state
 * machine and repaints every 100 ms, while keyPressed moves it between WAITING, ROLLING, WALKING
 * and PAGE. A roll counts down ten ticks, picks a face and hands the steps to step, which moves
 * one square every second tick and calls arrive when steps reach zero. arrive opens the test or
 * item page, and keyPressed handles that page's keys. The item, shop and test page flags are
 * checked in that order by keyPressed and drawn by paint. Payment state lives in the record store
 * and is read through readRecord at the free-play boundary.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameEngine extends Canvas implements Runnable, CommandListener {
	static final String RECORD_STORE_NAME = "LifeOneTwoThree";
	static final int SQUARE_COUNT = 20;// 棋盘一圈的方格数
	/**
	 * With 20 squares this is 10, so squares 0 to 9 can be reached without the paid record; step
	 * blocks the forward move onto square 10.
	 */
	static final int FREE_SQUARES = SQUARE_COUNT / 2;// 免费试玩：前半个棋盘
	// 方格种类
	static final int PLAIN = 0, TEST = 1, UPUP = 2, DODO = 3;
	/**
	 * Indexed by square number, so it must keep SQUARE_COUNT entries; arrive reads it only at the
	 * end of a dice walk.
	 */
	static final int SQUARE_KINDS[] = { PLAIN, PLAIN, TEST, UPUP, PLAIN, TEST, DODO, PLAIN, TEST, PLAIN,
			UPUP, TEST, PLAIN, DODO, TEST, PLAIN, UPUP, TEST, DODO, PLAIN };
	// 游戏状态
	static final int WAITING = 0, ROLLING = 1, WALKING = 2, PAGE = 3;
	// 角色方向，即 playerGridImages 的行
	static final int DOWN = 0, LEFT = 1, RIGHT = 2, UP = 3;
	static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
	static final int CENTER = Graphics.HCENTER | Graphics.VCENTER;

	LifeOneTwoThree midlet;
	ImageLoader images;
	Command exitCommand;
	Random random = new Random();
	boolean paused = false;
	String paymentInfo = "继续游戏需发送两条短信";
	boolean itemPageVisible = false;
	boolean shopPageVisible = false;
	boolean testPageVisible = false;
	Image currentItem = null;
	int state = WAITING;
	int square = 0;// 角色所在方格
	int score = 0;
	int face = 1;// 骰子点数
	int steps = 0;// 还要走的格数，负数表示后退
	boolean itemWalk = false;// 道具引起的移动，不打开页面
	int direction = RIGHT;
	int frame = 0;
	int ticks = 0;
	int rollTicks = 0;
	int problem = 0;// 题目 wordImages[problem]，答案为 problem + 1
	int answer = 0;// 0 表示尚未回答

	public GameEngine(LifeOneTwoThree midlet) {
		this.setFullScreenMode(true);
		this.midlet = midlet;
		images = new ImageLoader();
		images.loadIndexImages();
		images.loadUpUpImage();
		images.loadDodoImage();
		images.loadTestImage();
		images.loadDiceImages();
		images.loadPlayerImages();
		images.loadPlayerGrid();
		images.loadBorderImages();
		images.loadWordImages();
		exitCommand = new Command("退出", Command.EXIT, 1);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public final void reset() {
		square = 0;
		score = 0;
		steps = 0;
		state = WAITING;
		itemPageVisible = false;
		shopPageVisible = false;
		testPageVisible = false;
		currentItem = null;
	}

	public final void run() {
		// restartGame 创建新的引擎后，旧线程结束
		while (midlet.game == this) {
			if (!paused) {
				tick();
				repaint();
			}
			try {
				// The 100 ms sleep sets the pace: a roll lasts ten ticks, about one second, and a
				// walk moves one square every 200 ms.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void showNotify() {
		paused = false;
	}

	private void tick() {
		ticks++;
		// rollTicks is decremented only while rolling; keyPressed sets it to 10, so the face is
		// picked on the tenth tick, and nextInt(6) + 1 gives 1 to 6.
		if (state == ROLLING && --rollTicks == 0) {
			face = random.nextInt(6) + 1;
			steps = face;
			state = WALKING;
		} else if (state == WALKING) {
			// frame cycles 0 to 3 for the walk animation, and a square is moved only when it
			// reaches 2 or 0, which is every second tick.
			frame = (frame + 1) % 4;
			if (frame % 2 == 0) {
				step();
			}
		}
	}

	// 方格在地图边缘的列和行
	private static int column(int i) {
		// Squares run clockwise around the edge of a 6 by 6 grid: 0 to 5 along the top, 6 to 9
		// down the right side, 10 to 15 back along the bottom and 16 to 19 up the left; for
		// example, square 12 is column 3, row 5.
		return i < 6 ? i : i < 10 ? 5 : i < 16 ? 15 - i : 0;
	}

	private static int row(int i) {
		return i < 6 ? 0 : i < 10 ? i - 5 : i < 16 ? 5 : 20 - i;
	}

	// 走一格
	private void step() {
		// Adding SQUARE_COUNT - 1 steps back one square without a negative remainder: going back
		// from square 0 gives 19.
		int next = (square + (steps > 0 ? 1 : SQUARE_COUNT - 1)) % SQUARE_COUNT;
		// 试玩结束：未付费不能走出前半个棋盘
		if (steps > 0 && next == FREE_SQUARES && !readRecord(1).equals("FPaid")) {
			shopPageVisible = true;
			state = PAGE;
			return;
		}
		int dx = column(next) - column(square);
		int dy = row(next) - row(square);
		// Direction comes from the grid delta, so wrapping from 19 to 0 gives dy = -1 and UP.
		direction = dx > 0 ? RIGHT : dx < 0 ? LEFT : dy > 0 ? DOWN : UP;
		square = next;
		// Moves steps one toward zero whether the walk goes forward or back.
		steps -= steps > 0 ? 1 : -1;
		if (steps == 0) {
			arrive();
		}
	}

	// 停在方格上
	private void arrive() {
		// An item walk always ends as a plain stop, so an UPUP or DODO move never opens another
		// page.
		int kind = itemWalk ? PLAIN : SQUARE_KINDS[square];
		itemWalk = false;
		frame = 0;
		if (kind == TEST) {
			// Picks the teacher set by board third: squares 0 to 6 give 1, 7 to 13 give 2 and 14
			// to 19 give 3; for example, square 8 gives 24 / 20 + 1 = 2.
			images.loadTeacherImages(square * 3 / SQUARE_COUNT + 1);
			// problem is 0 to 8, so the accepted answer is 1 to 9, matching the number keys.
			problem = random.nextInt(9);
			answer = 0;
			testPageVisible = true;
		} else if (kind != PLAIN) {
			currentItem = kind == UPUP ? images.upUpImage : images.dodoImage;
			itemPageVisible = true;
		}
		// Only a plain stop returns to WAITING; otherwise the game stays in PAGE until the page's
		// key handling changes state.
		state = kind == PLAIN ? WAITING : PAGE;
	}

	protected final void keyPressed(int keyCode) {
		// 全屏时宿主把左软键当作按键送来，它就是“退出”命令
		if (keyCode == -6) {
			commandAction(exitCommand, this);
			return;
		}
		boolean fire = getGameAction(keyCode) == FIRE;
		if (shopPageVisible) {
			if (fire) {
				midlet.display.setCurrent(new SmsPaymentForm(midlet));
			}
		} else if (itemPageVisible) {
			if (fire) {
				// upup 前进两格，dodo 后退两格
				steps = currentItem == images.upUpImage ? 2 : -2;
				itemWalk = true;
				itemPageVisible = false;
				currentItem = null;
				state = WALKING;
			}
		} else if (testPageVisible) {
			// Only the first digit key is taken while answer is 0, and KEY_NUM0 is excluded
			// because 0 means unanswered; FIRE closes the page only after an answer.
			if (answer == 0 && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
				answer = keyCode - KEY_NUM0;
				if (answer == problem + 1) {
					score++;
				}
			} else if (answer != 0 && fire) {
				testPageVisible = false;
				state = WAITING;
			}
		} else if (state == WAITING && fire) {
			rollTicks = 10;
			state = ROLLING;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			midlet.exitGame();
		}
	}

	// 用数字图片画两位数
	private void drawNumber(Graphics g, int n, int x, int y) {
		// Only the last two decimal digits are drawn, so 123 appears as 23.
		g.drawImage(images.indexDigitImages[n / 10 % 10], x, y, TOP_LEFT);
		g.drawImage(images.indexDigitImages[n % 10], x + 10, y, TOP_LEFT);
	}

	protected final void paint(Graphics g) {
		g.setColor(0x00);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(images.mapImage, 0, 0, TOP_LEFT);
		// Square positions are 28 pixels apart horizontally and 32 vertically, offset by 8 and 4.
		g.drawImage(images.playerGridImages[direction][frame], 8 + column(square) * 28, 4 + row(square) * 32, TOP_LEFT);
		g.drawImage(images.diceFormImage, 88, 104, CENTER);
		if (state == WAITING) {
			g.drawImage(images.lightImages[ticks % 3], 60, 88, TOP_LEFT);
		}
		// While rolling, the die shows a spinning frame taken from ticks; otherwise face - 1
		// selects the image for 1 to 6.
		g.drawImage(images.diceImages[state == ROLLING ? ticks % 8 : face - 1], 88, 104, CENTER);
		drawNumber(g, square, 50, 50);
		drawNumber(g, score, 106, 50);
		if (itemPageVisible) {
			g.drawImage(currentItem, 88, 104, CENTER);
		}
		if (testPageVisible) {
			g.drawImage(images.testImage, 88, 104, CENTER);
			g.drawImage(images.teacherImages[ticks % 3], 16, 16, TOP_LEFT);
			g.drawImage(images.playerImages[ticks % 3], 120, 106, TOP_LEFT);
			g.drawImage(images.answerProblemImages[1], 64, 24, TOP_LEFT);
			g.drawImage(images.wordImages[problem], 72, 28, TOP_LEFT);
			g.drawImage(images.answerProblemImages[0], 64, 64, TOP_LEFT);
			if (answer != 0) {
				g.drawImage(images.indexDigitImages[answer], 91, 70, TOP_LEFT);
				g.drawImage(images.rightWrongImages[answer == problem + 1 ? 0 : 1], 84, 100, TOP_LEFT);
			}
		}
		// The shop box is drawn last, so it covers any other page.
		if (shopPageVisible) {
			g.setColor(0xffffff);
			g.fillRect(4, 84, 168, 40);
			g.setColor(0x00);
			g.drawString(paymentInfo, 88, 96, Graphics.HCENTER | Graphics.TOP);
		}
	}

	// 读取记录，读不到时返回 "wrong"
	static String readRecord(int id) {
		try {
			// The store is created if absent; any failure, including a missing record id, yields
			// the sentinel, which callers compare against content such as "FPaid".
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			try {
				return new String(rs.getRecord(id));
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return "wrong";
		}
	}

	// 写入下一条记录
	static void writeRecord(String text) {
		try {
			// addRecord appends, so in an empty store the first write gets id 1 and the next gets
			// id 2, which readRecord reads back by those ids.
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			byte[] data = text.getBytes();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
