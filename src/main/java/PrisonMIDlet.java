import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PrisonMIDlet
   extends MIDlet {

   // MIDlet singleton instance.
   private static PrisonMIDlet instance;

   // the MIDlet's default canvas
   public static PrisonGameCanvas canvas;

   // CTOR
   public PrisonMIDlet() {
      // Until the constructor runs, getInstance returns null.
      instance = this;
   }

   // GET LAUNCHER INSTANCE
   public static final PrisonMIDlet getInstance () {
      return instance;
   }

   // EXIT ON TERMINATION REQUEST
   public final void exit() {

      // stop the canvas and drop the reference to it
      PrisonGameCanvas.stopThreadRun();
      // Clearing this lets the garbage collection requested below reclaim the canvas.
      canvas = null;

      // request a garbage collection
      System.gc();

      // exit the application.
      notifyDestroyed();
   }

   // METHOD INVOKED ON MIDLET LAUNCH OR RESUME.
   public final void startApp() {
      // startApp also runs on each resume, so the canvas is created, shown and started only while
      // none exists.
      if (canvas == null) {

         // allocate our canvas
         canvas = new PrisonGameCanvas();

         // obtain the instance of the Display object
         // associated with this particular MIDlet.
         Display.getDisplay(this).setCurrent( canvas );

         // start the canvas
         PrisonGameCanvas.startThread();
      }
   }

   // METHOD INVOKED ON MIDLET PAUSE.
   public final void pauseApp()   {
   }

   // INVOKED BEFORE THE MIDLET DESTRUCTION (I.E. ON EXIT REQUEST)
   public final void destroyApp(boolean unconditional) {

      // release the canvas, then exit
      PrisonGameCanvas.saveGame();
      exit();
   }
}
