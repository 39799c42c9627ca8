/*
 * Application entry point: opens on the title canvas and later replaces it with a StrategyCanvas.
 * The title reference is then dropped so that a resume keeps the game shown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SanMIDlet extends MIDlet
{
	private MenuCanvas titleCanvas;
	private StrategyCanvas gameCanvas;
	public static Display display;

	public SanMIDlet()
	{
		this.display = Display.getDisplay(this);
		this.titleCanvas = new MenuCanvas(this,0);
	}

	protected void startApp() //开始
	{
		// On a resume after the game has started, the game canvas stays current.
		if (this.titleCanvas != null)
			this.display.setCurrent(this.titleCanvas);
	}

	protected void pauseApp()//暂停
	{

	}

	protected void destroyApp(boolean unconditional)//退出
	{
		this.display.setCurrent(null);
		this.notifyDestroyed();
	}

	public void startGame()
	{
		// Used after a successful load: unlike showGameCanvas, it also calls selectNation(255) and
		// switches the canvas to stateMap before showing it.
		this.gameCanvas = new StrategyCanvas(this);
		this.gameCanvas.selectNation(255);
		this.gameCanvas.state = this.gameCanvas.stateMap;
		this.gameCanvas.serviceRepaints();
		this.display.setCurrent(this.gameCanvas);
		this.titleCanvas = null;
	}

	public void showGameCanvas()
	{
		this.gameCanvas = new StrategyCanvas(this);
		this.display.setCurrent(this.gameCanvas);
		this.titleCanvas = null;
	}

	public void quit()
	{
		destroyApp(true);
		this.notifyDestroyed();
	}
}
