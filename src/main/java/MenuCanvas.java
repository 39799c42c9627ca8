/*
 * Shows a logo splash, then a title screen with a five-entry menu, plus help and about text
 * screens. screenState selects the screen (0 title, 1 help, 2 about) and menuIndex the highlighted
 * entry. keyPressed changes both and hands choices to the midlet, while paint draws whatever they
 * select. splashDone gates everything: while it is 0, only the logo is drawn and keys are ignored.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主界面系统
 */ 

public class MenuCanvas extends Canvas //主画布类
{
	private SanMIDlet midlet = null;
	Image logoImage; //制作者标记
	Image titleTextImage; //标题
	Image titleBgImage; //标题背景
	Image arrowImage; //标题箭头
	Image barImage; //标题里程序条
	Image helpImage; //帮主信息
	Image menuImage; //主菜单
	private Timer timer = null;
	int menuIndex = 0;
	int screenState = 0;
	/**
	 * 0 while the splash runs; it becomes 1 when the timer fires, or starts non-zero when the
	 * constructor's flag is non-zero.
	 */
	int splashDone = 0;
	
	public MenuCanvas(SanMIDlet midlet,int flag)//构造函数
	{ 
		this.midlet = midlet;
		splashDone = flag;
		if(splashDone ==0) 
			startSplash();
		// Image load errors are swallowed, so a missing resource leaves its field null and nothing
		// is reported.
		try 
		{
			logoImage =  Image.createImage("/logo.png");
			
			titleBgImage =  Image.createImage("/titleb.png");
			
			barImage =  Image.createImage("/bar1.png");
			
			helpImage =  Image.createImage("/howoo.png");
			
			arrowImage = Image.createImage("/turn.png");
			
			titleTextImage = Image.createImage("/title.png");
			
			menuImage = Image.createImage("/menu.png");
			
		} catch (Exception e) 
		{
			
		}
	}
	public void paint(Graphics g)//画画
	{
		g.setColor(0xffffff); //让底色为白色
		g.fillRect(0, 0, this.getWidth(), this.getHeight()); //填充底色
		if(splashDone == 0)
		{	
			// The logo is centred using the canvas size, while the title screen uses fixed 128×128
			// coordinates.
			g.drawImage(logoImage, (this.getWidth()-logoImage.getWidth())/2, (this.getHeight()-logoImage.getHeight())/2, Graphics.LEFT|Graphics.TOP);
		}
		else if(screenState == 0) //如果当前状态为0
		{
			g.setColor(0xffffff); //让底色为白色
			g.fillRect(0, 0, this.getWidth(), this.getHeight()); //填充底色
			g.setClip(0, 0, 128, 128);
			g.drawImage(titleBgImage, 0, 35, Graphics.LEFT|Graphics.TOP); //显示标题背景
			g.setClip(2, 10, 128, 40);
			g.drawImage(titleTextImage, 2, 10, Graphics.LEFT|Graphics.TOP); //显示标题文字
			g.setClip(4, 122, 120, 5);
			g.drawImage(helpImage, 4, 122, Graphics.LEFT|Graphics.TOP); //显示提示
			g.setClip(20,90,88,19);
			g.drawImage(barImage, 20, 90, Graphics.LEFT|Graphics.TOP); //显示条
			g.setClip(8,96,11,9);
			g.drawImage(arrowImage, 8, 96, Graphics.LEFT|Graphics.TOP); //显示左箭头
			// The right arrow's clip starts 10 pixels into the image drawn at x 98, so a different
			// part of the arrow image shows than on the left.
			g.setClip(108,96,11,9);
			g.drawImage(arrowImage, 98, 96, Graphics.LEFT|Graphics.TOP); //显示右箭头
			// menuImage is a column of 13-pixel labels seen through the fixed window at (40, 93).
			// Entry k is drawn at y = 93 - 13k so its label fills the window; for example, entry 2
			// is drawn at y 67 and shows image rows 26–38.
			switch (menuIndex) 	//当当前菜单序号 为0,即选在开始游戏上
			{
				case 0:
					g.setClip(40, 93, 49, 13);
					g.drawImage(menuImage, 40,93, Graphics.LEFT|Graphics.TOP); //显示菜单
					// Each branch requests another repaint, so the title screen keeps redrawing
					// while shown, which also picks up menuIndex changes made in keyPressed.
					repaint();
					break;
				case 1:
					g.setClip(40, 93, 49, 13);
					g.drawImage(menuImage, 40,80, Graphics.LEFT|Graphics.TOP); //显示菜单
					repaint();
					break;
				case 2:
					g.setClip(40, 93, 49, 13);
					g.drawImage(menuImage, 40,67, Graphics.LEFT|Graphics.TOP); //显示菜单
					repaint();
					break;
				case 3:
					g.setClip(40, 93, 49, 13);
					g.drawImage(menuImage, 40,54, Graphics.LEFT|Graphics.TOP); //显示菜单
					repaint();
					break;
				case 4:
					g.setClip(40, 93, 49, 13);
					g.drawImage(menuImage, 40,41, Graphics.LEFT|Graphics.TOP); //显示菜单
					repaint();
					break;
			}
					
		}
		else if (screenState == 1) //如果状态为1,这是显示帮助信息
		{
			drawHelpScreen(g);
		}
		else if (screenState == 2) //如果状态为2,显示关于信息以及版权信息
		{
			drawAboutScreen(g);
		}
	}
	private void startSplash() //启动闪屏计时
	{
		TimerTask timerTask = new TimerTask() 
		{
			public void run() 
			{
				// Runs once on the timer thread after 3000 ms; cancelling the timer afterwards
				// lets that thread end.
				splashDone=1;
				repaint();
				timer.cancel();
			}
		};
		timer = new Timer();
		timer.schedule(timerTask,3000); //设定3秒后开始执行
	
	}
	private void drawHelpScreen(Graphics g)//游戏帮助信息
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		g.drawString("光标置于本方城上,", 3, 0, Graphics.LEFT|Graphics.TOP);
		g.drawString("按确定键弹出菜单,", 3, 14, Graphics.LEFT|Graphics.TOP);
		g.drawString("进行内政操作．", 3, 28, Graphics.LEFT|Graphics.TOP);
		g.drawString("选择出征任务后，", 3, 42, Graphics.LEFT|Graphics.TOP);
		g.drawString("出现阴影指示方向,", 3, 56, Graphics.LEFT|Graphics.TOP);
		g.drawString("按方向键确认移动．", 3, 70, Graphics.LEFT|Graphics.TOP);
		g.drawString("玩家军队进行攻击，", 3, 84, Graphics.LEFT|Graphics.TOP);
		g.drawString("进入战场画面，", 3, 98, Graphics.LEFT|Graphics.TOP);
		g.drawString("战斗自动进行．", 3, 112, Graphics.LEFT|Graphics.TOP);


	}
	private void drawAboutScreen(Graphics g)		//游戏关于信息显示画布
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		g.drawString("三国志-胜者为王 ", 10, 0, Graphics.LEFT|Graphics.TOP);
		g.drawString("版本: ", 10, 15, Graphics.LEFT|Graphics.TOP);
		g.drawString("SONY ERICSSON", 10, 30, Graphics.LEFT|Graphics.TOP);
		g.drawString("T618 1.0", 10, 45, Graphics.LEFT|Graphics.TOP);
		g.drawString("示例软件工作室 ", 10, 60, Graphics.LEFT|Graphics.TOP);
		g.drawString("2002-2003(C)", 10, 75, Graphics.LEFT|Graphics.TOP);
		g.drawString("版权所有", 10, 90, Graphics.LEFT|Graphics.TOP);

	}
	protected void keyPressed(int keyCode)//
	{
		if (splashDone==0)
		{
			return;
		}
		
		if (screenState==0)
		{
			// -5 confirms the highlighted entry, and -3 and -4 step menuIndex back and forward
			// with wrap-around (0 → 4, 4 → 0).
			if (keyCode==-5)
			{
				switch (menuIndex) 
				{
				case 0:
					midlet.showGameCanvas();
					break;
				case 1:
					// Reads the saved record; the game starts only if load succeeds, otherwise the
					// menu stays.
					SaveManager sm = new SaveManager();
					if(sm.load())
					{
						midlet.startGame();
					}
					break;
				case 2:
					screenState = 1;
					repaint();
					break;
				case 3:
					screenState = 2;
					repaint();
					break;
				case 4:
					midlet.destroyApp(true);
					break;
			}
		} 	
			else if(keyCode==-3)
			{
				menuIndex=menuIndex==0 ? 4 : menuIndex-1;
				
			}
			else if (keyCode==-4) //向右	
			{
				menuIndex=menuIndex==4 ? 0 : menuIndex+1;
			
			}
		} 
		else
		if (screenState==1 | screenState ==2) //在关于和帮助画面按其他任意键回到第一画面
		{
			screenState = 0;
			repaint();
		}
		
		
	}

}
