/*
 * Full-screen splash. run() paints a white area with a centred logo into an off-screen 176 by 223
 * buffer, repaints, and waits at least 500 ms. It then has the MIDlet create and start the game.
 * paint copies the buffer to the screen and blacks out a 12-pixel strip starting at y=208.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas implements Runnable {
	LifeOneTwoThree midlet;
	Image buffer = Image.createImage(176, 223);
	Graphics bufferGraphics = buffer.getGraphics();

	public SplashCanvas(LifeOneTwoThree midlet) {
		this.setFullScreenMode(true);
		
		this.midlet = midlet;
	}
	protected final void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x00);
		g.fillRect(0, 208, 176, 12);
	}

	public final void run()  {
		bufferGraphics.setColor(0x00ffffff);
		bufferGraphics.fillRect(0, 0, 176, 208);
		bufferGraphics.setColor(0x00000000);
		Image logo = null;
		try {
			
			bufferGraphics.setColor(0x00ffffff);
			bufferGraphics.fillRect(0, 0, 176, 208);
			// 启动画面至少显示500毫秒
			long end = System.currentTimeMillis() + 500;
			logo = Image.createImage("/splash.png");
			// 88 and 104 are the centre of the 176 by 208 area filled white above.
			bufferGraphics.drawImage(logo, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
			repaint();
			// Sleeps in 100 ms steps until the deadline, which was set before the logo loaded. If
			// loading took 120 ms, about four sleeps follow.
			while(end > System.currentTimeMillis()){
				Thread.sleep(100);
			}

			buffer = null;
			System.gc();
			
			// Runs on the splash thread. startGame also clears the MIDlet's references to this
			// splash.
			midlet.initGame();
			midlet.startGame();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
