/*
 * MIDlet entry point that builds a GameCanvas on this MIDlet's Display and runs it on its own
 * thread from the constructor; startApp then shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 供游戏主线程调用的主类.
 */
public class Main extends MIDlet {
	private Display display; // 屏幕

	private GameCanvas view; // 游戏对象

	private Thread worker; // 线程

	public Main() {
		display = Display.getDisplay(this);
		view = new GameCanvas(this, display);
		worker = new Thread(view);
		// The canvas's run loop starts here, before startApp makes the canvas current.
		worker.start();
	}// Main函数

	/**
	 * 开始游戏
	 */
	public final void startApp() {
		getAppProperty("Cnumber");
		getAppProperty("Snumber");
		getAppProperty("QQGameUrl");
		getAppProperty("Tj1Url");
		getAppProperty("Tj2Url");
		getAppProperty("Tj3Url");
		getAppProperty("Tj4Url");
		getAppProperty("Tj5Url");
		display.setCurrent(view);
	}

	/**
	 * 摧毁游戏对象
	 */
	public final void destroyApp(boolean unconditional) {
		// Tells the platform the MIDlet has entered the destroyed state.
		notifyDestroyed();
	}

	/**
	 * 暂停游戏
	 */
	public final void pauseApp() {
	}
}
