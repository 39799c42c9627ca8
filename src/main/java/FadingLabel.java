/*
 * Draws text that fades from black up to white, holds for ten frames, then fades back to black,
 * and each draw call advances one step. Once faded out, every further draw calls the listener's
 * onTurnEnd instead of drawing, so setListener must be called first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FadingLabel {

	String text;
	int color = 0;
	int state = 0; // 0:渐亮 1:渐暗 2:等待 3:显示完成
	int delay = 0;
	BattleListener listener = null;
	public FadingLabel(String text){
		this.text = text;
	}
	public void setListener(BattleListener listener){
		this.listener = listener;
	}
	public void draw(Graphics g,int x,int y){
		if(this.state == 3){
			this.listener.onTurnEnd();
		}else{
			int oldColor = g.getColor();
			g.setColor(advance());
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString(text,x,y, Graphics.TOP|Graphics.LEFT);
			g.setColor(oldColor);
		}
	}
	private int advance(){
		if(state == 0){
			this.color+=1447446;
			if(this.color>=0xffffff){
				this.color = 0xffffff;
				state = 2;
			}
		}else if(state == 1){
			this.color-=1447446;
			if(this.color<=0){
				this.color = 0x000000;
				state = 3;
			}
		}else if(state == 2){
			this.delay++;
			// delay is never reset, so the hold happens once per label.
			if(this.delay == 10){
				state = 1;
			}
		}
		return color;
	}
}
