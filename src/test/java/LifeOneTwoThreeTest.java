/*
 * Drives the game inside a headless MicroEmulator, started once per class, by calling keys,
 * commands and lifecycle methods as the host would and polling shared state with waitUntil. Each
 * test builds its board through newGame, which empties the record store, restarts the game and
 * fixes the random values so dice faces and test problems are known. Rolls are made with fire and
 * roll, and payment tests reach the SMS form through paymentForm by way of the unpaid gate at
 * square 10. The sms adapter stands in for sending; it is registered only in tests that expect
 * sending to succeed and is removed after each test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

// 在无界面的 MicroEmulator 中运行游戏，像宿主一样调用按键、命令和生命周期方法
public class LifeOneTwoThreeTest {
	static LifeOneTwoThree midlet;
	/**
	 * Counts send calls on every connection the adapter opens; payment tests expect exactly 2.
	 */
	int sent = 0;// 测试短信连接发出的短信数
	ConnectorAdapter sms = new ConnectorAdapter() {
		public Connection open(String name, int mode, boolean timeouts) {
			// Every MessageConnection call returns null except newMessage, which returns a
			// TextMessage proxy that also answers null; only send increments sent.
			return (Connection) proxy(MessageConnection.class, (p, m, a) -> {
				if (m.getName().equals("send")) {
					sent++;
				}
				return m.getName().equals("newMessage") ? proxy(TextMessage.class, (p2, m2, a2) -> null) : null;
			});
		}
	};

	static Object proxy(Class<?> type, java.lang.reflect.InvocationHandler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@BeforeClass
	public static void startHost() {
		System.setProperty("java.awt.headless", "true");
		// The host runs on a daemon thread, so it does not keep the JVM alive, and is asked for
		// the memory record store.
		Thread host = new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "LifeOneTwoThree" }));
		host.setDaemon(true);
		host.start();
		waitForMidlet();
	}

	static void waitForMidlet() {
		// The game field is set after startup, so both the midlet and its game must exist before
		// any test runs.
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof LifeOneTwoThree && ((LifeOneTwoThree) MIDletBridge.getCurrentMIDlet()).game != null);
		midlet = (LifeOneTwoThree) MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void unregisterSms() {
		ImplFactory.unregistedGCF("sms", sms);
	}

	static void waitUntil(BooleanSupplier condition) {
		// Polls every 20 ms and fails with "timed out" after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	// 新游戏，记录清空；骰子点数为 value + 1，题目为 wordImages[value]
	static GameEngine newGame(int square, int value) throws Exception {
		try {
			// Deleting the store resets payment state; when no store exists the delete throws, and
			// that is ignored.
			RecordStore.deleteRecordStore(GameEngine.RECORD_STORE_NAME);
		} catch (Exception e) {
		}
		midlet.restartGame();
		GameEngine game = midlet.game;
		// The stub returns value for every bound, so the die gives value + 1 and the problem is
		// value; it is installed before any roll, and only rolls and arrivals draw numbers.
		game.random = new Random() {
			public int nextInt(int n) {
				return value;
			}
		};
		game.square = square;
		waitUntil(game::isShown);
		return game;
	}

	static void fire(GameEngine game) {
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
	}

	static void roll(GameEngine game) {
		fire(game);
		assertEquals(GameEngine.ROLLING, game.state);
		// Returns once the walk ends in WAITING or a page has opened.
		waitUntil(() -> game.state != GameEngine.ROLLING && game.state != GameEngine.WALKING);
	}

	static Displayable current() {
		return midlet.display.getCurrent();
	}

	// 等待重新开始的游戏显示出来
	static void waitForRestart(GameEngine old) {
		waitUntil(() -> midlet.game != old && midlet.game != null && midlet.game.isShown());
	}

	static void command(Displayable form, String name) throws Exception {
		// Reads the form's private Command field by name and passes it to the form's own listener,
		// as a soft-key press would.
		Field field = form.getClass().getDeclaredField(name);
		field.setAccessible(true);
		((CommandListener) form).commandAction((Command) field.get(form), form);
	}

	// 走到商店页并按 FIRE 打开付费表单
	static SmsPaymentForm paymentForm() throws Exception {
		// From square 8 with face 4 the walk reaches 9, then the gate stops the move onto 10 and
		// opens the shop.
		GameEngine game = newGame(8, 3);
		roll(game);
		assertTrue(game.shopPageVisible);
		fire(game);
		waitUntil(() -> current() instanceof SmsPaymentForm);
		return (SmsPaymentForm) current();
	}

	@Test
	public void startShowsSplashThenGameWithThreadRunning() throws Exception {
		midlet.game = null;// 宿主启动时还没有游戏
		midlet.startApp();
		// The splash screen must appear before the game becomes current with its thread ticking.
		waitUntil(() -> current() instanceof SplashCanvas);
		waitUntil(() -> midlet.game != null && current() == midlet.game);
		assertTrue(midlet.gameThread.isAlive());
		int ticks = midlet.game.ticks;
		waitUntil(() -> midlet.game.ticks > ticks);
	}

	@Test
	public void pauseStopsBoardAndStartAppResumes() throws Exception {
		GameEngine game = newGame(0, 0);
		midlet.pauseApp();
		int ticks = game.ticks;
		// keyPressed still runs while paused, so state becomes ROLLING, but ticks must not advance
		// for 300 ms.
		fire(game);
		Thread.sleep(300);
		assertEquals(ticks, game.ticks);
		assertEquals(GameEngine.ROLLING, game.state);
		midlet.startApp();
		// After resuming, the ten-tick roll gives face 1 and the walk reaches square 1.
		waitUntil(() -> game.square == 1);
	}

	@Test
	public void rollWalksFaceSquaresAndDrawsEveryPage() throws Exception {
		// Value 0 rolls face 1, which lands on plain square 1.
		GameEngine game = newGame(0, 0);
		roll(game);
		assertEquals(1, game.face);
		assertEquals(1, game.square);
		Image screen = Image.createImage(176, 208);
		int[] pixel = new int[1];
		game.paint(screen.getGraphics());
		screen.getRGB(pixel, 0, 1, 100, 180, 1, 1);
		assertEquals(0x78be78, pixel[0] & 0xffffff);// 地图
		// Turning every page on at once sends one paint pass through all overlay branches,
		// including the answer marks for answer 1.
		game.testPageVisible = game.itemPageVisible = game.shopPageVisible = true;
		game.currentItem = game.images.dodoImage;
		game.images.loadTeacherImages(3);
		game.answer = 1;
		game.paint(screen.getGraphics());
	}

	@Test
	public void walkGoesRoundTheLoopFacingItsWay() throws Exception {
		// From 17 a face of 3 passes 18 and 19 and wraps to 0, a plain square; the move from row 1
		// to row 0 faces UP.
		GameEngine game = newGame(17, 2);
		GameEngine.writeRecord("FPaid");
		roll(game);
		assertEquals(0, game.square);
		assertEquals(GameEngine.UP, game.direction);
		assertEquals(GameEngine.WAITING, game.state);
	}

	@Test
	public void upupMovesTwoOnOpeningNoPage() throws Exception {
		// Face 2 from square 1 lands on UPUP at 3, and the item walk ends on TEST square 5 without
		// opening the test page.
		GameEngine game = newGame(1, 1);
		roll(game);
		assertTrue(game.itemPageVisible);
		assertSame(game.images.upUpImage, game.currentItem);
		fire(game);
		assertNull(game.currentItem);
		waitUntil(() -> game.state == GameEngine.WAITING);
		assertEquals(5, game.square);
		assertFalse(game.testPageVisible);
	}

	@Test
	public void dodoMovesTwoBack() throws Exception {
		// Face 2 from 4 lands on DODO at 6, and the walk back ends on 4 facing LEFT after the move
		// from column 5 to column 4.
		GameEngine game = newGame(4, 1);
		roll(game);
		assertSame(game.images.dodoImage, game.currentItem);
		fire(game);
		waitUntil(() -> game.state == GameEngine.WAITING);
		assertEquals(4, game.square);
		assertEquals(GameEngine.LEFT, game.direction);
	}

	@Test
	public void rightAnswerScores() throws Exception {
		// Face 2 from 0 lands on TEST square 2 with problem 1, so the right key is 2.
		GameEngine game = newGame(0, 1);
		roll(game);
		assertTrue(game.testPageVisible);
		assertNotNull(game.images.teacherImages);
		fire(game);// 未回答时 FIRE 不关闭
		assertTrue(game.testPageVisible);
		game.keyPressed(Canvas.KEY_NUM2);
		assertEquals(1, game.score);
		fire(game);
		assertFalse(game.testPageVisible);
		assertEquals(GameEngine.WAITING, game.state);
	}

	@Test
	public void wrongAnswerScoresNothingAndKeepsFirstKey() throws Exception {
		// Face 1 reaches TEST square 5 with problem 0; the right answer 1 comes after 7 and is
		// ignored.
		GameEngine game = newGame(4, 0);
		roll(game);
		game.keyPressed(Canvas.KEY_NUM7);
		game.keyPressed(Canvas.KEY_NUM1);
		assertEquals(7, game.answer);
		assertEquals(0, game.score);
	}

	@Test
	public void unpaidStopsOnLastFreeSquareAndOpensShop() throws Exception {
		SmsPaymentForm form = paymentForm();
		assertEquals(GameEngine.FREE_SQUARES - 1, midlet.game.square);
		assertEquals(midlet.game.paymentInfo, ((StringItem) form.get(0)).getText());
	}

	@Test
	public void paidPassesTheGate() throws Exception {
		// With the paid record, face 4 from 8 passes square 10 and stops on plain square 12.
		GameEngine game = newGame(8, 3);
		GameEngine.writeRecord("FPaid");
		roll(game);
		assertFalse(game.shopPageVisible);
		assertEquals(12, game.square);
	}

	@Test
	public void paySendsTwoMessagesAndRestarts() throws Exception {
		SmsPaymentForm form = paymentForm();
		GameEngine old = midlet.game;
		// Registering the stub lets both messages go out.
		ImplFactory.registerGCF("sms", sms);
		command(form, "okCommand");
		waitForRestart(old);
		assertEquals(2, sent);
		assertEquals("FPaid", GameEngine.readRecord(1));
		assertFalse(midlet.game.shopPageVisible);
	}

	@Test
	public void declineRestartsTheGameUnpaid() throws Exception {
		SmsPaymentForm form = paymentForm();
		GameEngine old = midlet.game;
		Thread oldThread = midlet.gameThread;
		// Cancel must replace the game at once; the old thread then leaves its loop because
		// midlet.game no longer refers to it.
		command(form, "cancelCommand");
		assertNotSame(old, midlet.game);
		oldThread.join(1000);
		assertFalse(oldThread.isAlive());
		// Nothing was written after newGame emptied the store, so record 1 is missing.
		assertEquals("wrong", GameEngine.readRecord(1));
	}

	@Test
	public void retryBackFailAgainThenSendRecordsBothPaid() throws Exception {
		SmsPaymentForm form = paymentForm();
		// With no sms adapter registered, the send is expected to fail and a RetryForm to appear.
		command(form, "okCommand");
		waitUntil(() -> current() instanceof RetryForm);
		RetryForm retry = (RetryForm) current();
		command(retry, "backCommand");
		waitUntil(() -> current() == form);
		command(retry, "retryCommand");
		waitUntil(() -> current() instanceof RetryForm && current() != retry);
		// The pause checks that the second failure stays on a retry form instead of restarting.
		Thread.sleep(300);
		assertTrue(current() instanceof RetryForm);
		GameEngine old = midlet.game;
		// Only this last retry can send; it must send both messages and leave both paid records.
		ImplFactory.registerGCF("sms", sms);
		command(current(), "retryCommand");
		waitForRestart(old);
		assertEquals(2, sent);
		assertEquals("FPaid", GameEngine.readRecord(1));
		assertEquals("SPaid", GameEngine.readRecord(2));
	}

	@Test
	public void recordsReadBackByIdAndMissingReadsWrong() throws Exception {
		newGame(0, 0);
		// Record 1 is absent in the fresh store; after two writes, ids 1 and 2 hold them and id 3
		// is absent again.
		assertEquals("wrong", GameEngine.readRecord(1));
		GameEngine.writeRecord("FPaid");
		GameEngine.writeRecord("SPaid");
		assertEquals("FPaid", GameEngine.readRecord(1));
		assertEquals("SPaid", GameEngine.readRecord(2));
		assertEquals("wrong", GameEngine.readRecord(3));
	}

	@Test
	public void exitEndsTheMidlet() {
		midlet.game.keyPressed(-6);// 左软键即“退出”命令
		// Waits until the host has unloaded this midlet before starting it again.
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);// 宿主再启动游戏，供其他测试使用
		waitForMidlet();
	}
}
