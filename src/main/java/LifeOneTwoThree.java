/*
 * Switches the display between the splash canvas and the game engine. startApp shows the splash
 * while no game exists and otherwise returns to the existing game. The splash thread later calls
 * initGame and then startGame, and restartGame repeats that pair with a fresh GameEngine. initGame
 * must come before each startGame because a Thread object can be started only once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class LifeOneTwoThree extends MIDlet {
	Display display = null;
	GameEngine game = null;// 实现Runable
	SplashCanvas splash = null;// 实现Runable
    Thread splashThread,gameThread;	
    public LifeOneTwoThree() {
        display= Display.getDisplay(this);
    }
    protected void startApp() throws MIDletStateChangeException {
    	if(game==null){
    		showSplash();
    	}else{
    		display.setCurrent(game);
    	}
    }

    protected void pauseApp() {
    	// 启动画面期间游戏尚未创建
    	if(game!=null){
    		game.paused=true;
    	}
    }

    protected void destroyApp(boolean unconditional)
    throws MIDletStateChangeException {
    	System.out.println("quit ing");
    }
    
    public final void initGame(){
    	gameThread=null;
    	game = null;
 	    // Each call builds a new engine and a new thread for it. Any earlier engine is dropped
 	    // from these fields.
 	    game = new GameEngine(this);
 	    gameThread = new Thread(game);
    }
    public final void restartGame(){
    	initGame();
    	startGame();
    }
    public final void startGame(){
    	display.setCurrent(game);
  	    // Thread.start throws IllegalThreadStateException on a thread that was already started, so
  	    // startGame needs a fresh initGame first.
  	    gameThread.start();
  	    splashThread=null;
  	    splash = null;
  	    System.gc();
    }
    public final void showSplash() {
    	System.out.println("开始游戏");
    	gameThread=null;
    	game = null;
    	splash = new SplashCanvas(this);
    	//线程可以使整个软件可以同时进行多个任务，就叫后台操作吧
        splashThread = new Thread(splash);
        display.setCurrent(splash);
        splashThread.start();//开启线程
        System.gc();
    }
    public final void exitGame() {
      try {
          System.gc();
          destroyApp(true);
          notifyDestroyed();
      } catch (Exception ex) {
          ex.printStackTrace();
      }
    }
}
