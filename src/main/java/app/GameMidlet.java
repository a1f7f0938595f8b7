/*
 * Hosts the game as a MIDlet around one static GameView. The first start creates and shows it, and
 * later starts and pauses call its showNotify and hideNotify. Both exit paths stop all audio, drop
 * the loop thread and the view, and then notify the platform.
 */
package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance = null;
   	private static GameView gameView = null;
    
    public GameMidlet(){
        instance = this;
        
    }

    protected void startApp() {  
        if(gameView == null){
            gameView = new GameView();
        }
        else {
            gameView.showNotify();
        }
        
        if (Display.getDisplay(this).getCurrent() != gameView) {
            Display.getDisplay(this).setCurrent(gameView);
        }
    }

    protected void pauseApp() {
        if(gameView != null){
            gameView.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        // the game loop ends with the MIDlet; a new start makes a new view
        GameView.loopThread = null;
        gameView = null;
    }
    
    public final void launchUrl(String url){
        GameView.audioManager.stopAll();
        // Teardown comes before platformRequest. If the request throws, the error is swallowed and
        // the MIDlet still exits.
        GameMidlet.instance.destroyApp(true);
        try {
            platformRequest(url);
        }
        catch (Exception e) { 
        } 
        GameMidlet.instance.notifyDestroyed(); 
    }

    public static void quit() {
        GameView.audioManager.stopAll();
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance.notifyDestroyed(); 
    }
    
}
