import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {	
	  private Display display;private FightCanvas canvas = new FightCanvas(this);  
	  
	  public static final short[][] damageTable= 
		{{4,0},{6,0},{4,0},{3,0},{8,1},// 1-5
		 {3,1},{3,1},{1,1},{2,1},{6,1},// 6-10
		 {6,1},{3,0},{6,0},{6,0},{3,0},// 11-15
		 {8,0},{5,1},{2,1},{2,1},{6,1},// 16-20
		 {1,0},{13,0},{4,0},{2,0},{4,0},// 21-25
		 {3,0},{1,0},{1,0},{5,0},{3,0},// 26-30
		 {15,0},{0,0}};  
	  
	  public static final String []names=
		{"草雉 京","八神 庵","麻宫雅典娜"};
	  public static final String []modes=
		{"普通","困难"};
	  public MainMidlet() {	    
	  }	  

	  public void startApp() {
	    // startApp also runs after each resume, so the null check shows the canvas and starts the
	    // game thread only on the first start.
	    if(Display.getDisplay(this).getCurrent() == null) {
	      Display.getDisplay(this).setCurrent(canvas);
	      canvas.startThread();
	    }		
	  }
	  
	  public void pauseApp() {}
	  
	  public void destroyApp(boolean unconditional) {
		    // Runs whether or not unconditional is set.
		    canvas.stopThread();
	  }
}
