/*
 * Runs a frame loop that re-posts itself with Display.callSerially. Each pass turns the key bits
 * gathered by keyPressed and keyReleased into onKeyPressed callbacks, advances any pending
 * ResourceLoader group for up to 100 ms, waits out the rest of frameDelay, calls onUpdate with the
 * clamped elapsed time, and asks for a repaint when ClipRenderer has dirty rectangles. paint hands
 * the Graphics to the shared ClipRenderer view for onRender, then draws the two status strings in
 * a bar below the game area. Sounds are cached in a Vector whose index is the id given back to
 * callers. setView must be called before the first paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* The GameCanvas class derives from Nokia's FullCanvas class and
 * drives the game loop: it collects key events, polls the resource
 * loader, plays sounds and draws the status bar at the bottom of
 * the screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    /**
     * Minimum milliseconds between frames; at 33 the loop runs at most about 30 frames per second.
     */
    public int frameDelay;
    /**
     * Upper bound on the delta passed to onUpdate, so a long stall counts as at most 200 ms.
     */
    public int maxFrameTime;
    private GameMidlet app;
    private Vector sounds;
    /**
     * Group id passed to the loader; -1 while no load is pending.
     */
    private int pendingId;
    private ResourceLoader resourceLoader;
    private ClipRenderer view;
    private TextRenderer smallFont;
    private TextRenderer defaultFont;
    private TextRenderer largeFont;
    /**
     * Height of the status bar strip at the bottom, one small-font line; getGameHeight subtracts
     * it from the screen height.
     */
    private int statusBarHeight;

    private long lastFrameTime;
    private boolean paused;
    private boolean resumeOnShow;
    /**
     * True until the first start, which creates the frame thread instead of calling onResume.
     */
    private boolean firstStart;
    /**
     * Once stop sets this, run returns before rescheduling itself, which ends the loop.
     */
    private boolean stopped;
    private boolean canVibrate;
    private boolean skipNextStep;
    /**
     * Key bitmasks use bit n for the game key index n from mapKey; keysHeld is what run treats as
     * currently down.
     */
    private int keysHeld;
    /**
     * Filled by keyPressed between frames and merged into keysHeld at the start of the next frame.
     */
    private int keysPressedThisFrame;
    /**
     * Keys released while already in keysHeld; they fire onKeyPressed and are cleared from
     * keysHeld in the same frame.
     */
    private int keysReleasedThisFrame;
    /**
     * Keys released before run had merged their press into keysHeld, such as a tap shorter than
     * one frame; the next frame still fires them and clears them after onUpdate.
     */
    private int keysUnpressed;
    private String leftStatus;
    private String rightStatus;
    /**
     * Last sound started by playSound; stopSound stops it and soundStateChanged clears it when a
     * sound reports it has stopped.
     */
    private Sound currentSound;

    public GameCanvas(GameMidlet app) {
        super();
        this.frameDelay = 33;
        this.maxFrameTime = 200;
        this.pendingId = -1;
        this.app = app;
        this.keysHeld = 0;
        this.keysPressedThisFrame = 0;
        this.keysReleasedThisFrame = 0;
        this.keysUnpressed = 0;
        this.smallFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.defaultFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        this.largeFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        this.statusBarHeight = this.smallFont.getLineHeight();
        this.sounds = new Vector();
        this.stopped = false;
        this.firstStart = true;
    }   
    
    public void setView(ClipRenderer view) {
      this.view = view;
    }
    
    /**
     * Handles one frame per call; the final callSerially queues the next call after any pending
     * paints, so frames run one after another on the display thread.
     */
    public void run() {
        try {        
          if (!this.paused) {
            // Sets light 0 to level 100 on every running frame.
            DeviceControl.setLights(0, 100);
            
            // Keys pressed since the last frame count as held from here on.
            this.keysHeld |= this.keysPressedThisFrame;
            this.keysPressedThisFrame = 0;
          
            // Bits 1 to 18 cover every index mapKey returns other than 0, so unmapped keys are
            // never reported. A key fires when it is held and has been released, so callbacks come
            // on release. Example: key 5 pressed and released within one frame sets bit 5 in
            // keysPressedThisFrame and keysUnpressed, and it fires here on the next frame.
            for (int i = 1; i < 19; i++) {
              if ((this.keysHeld & ((this.keysReleasedThisFrame | this.keysUnpressed) & (1<<i))) != 0) {
                this.app.onKeyPressed(i);
              }
            }
          
            // Clear all released keys from the currently held keys.
            this.keysHeld &= (~this.keysReleasedThisFrame);      
            this.keysReleasedThisFrame = 0;
          
            // Checked after key dispatch, so a stop from an onKeyPressed handler skips the rest of
            // this frame and the rescheduling.
            if (this.stopped) return;
            
            this.pollLoader();
            
            long currentTime = System.currentTimeMillis();
            long deltaTime = currentTime - this.lastFrameTime;
            
            // Example: 20 ms since the last frame with frameDelay 33 sleeps 13 ms, then measures
            // the delta again.
            if (deltaTime < this.frameDelay) {
                Thread.sleep(this.frameDelay - deltaTime);
                currentTime = System.currentTimeMillis();
                deltaTime = currentTime - this.lastFrameTime;
            }
            
            this.lastFrameTime = currentTime;
            // Prevent massive leaps in time which would cause erratic behavior.
            this.app.onUpdate(Math.min(Math.abs((int)deltaTime), this.maxFrameTime));
            
            // Repaint only when some area has been invalidated since the last paint.
            if (ClipRenderer.dirtyCount > 0) {
                this.repaint();
            }
          
            // Taps released before they were held are cleared only now, so they count as held for
            // one full frame.
            this.keysHeld &= (~this.keysUnpressed);  
            this.keysUnpressed = 0;
          }
          
          // Also runs while paused, so the loop keeps polling and picks up again as soon as start
          // clears paused.
          Display.getDisplay(this.app).callSerially(this);
        } catch (Exception e) {
            e.printStackTrace();
            
            try {
              app.destroyApp(true);
            } catch (Exception destroyAppExeption) {}
            
            this.app.notifyDestroyed();
            this.app = null;
        }
    }

    public int getScreenWidth() {
        return super.getWidth();
    }

    /**
     * Screen height minus the status bar, the area left to onRender.
     */
    public int getGameHeight() {
      return super.getHeight() - this.statusBarHeight;
    }

    public int getScreenHeight() {
        return super.getHeight();
    }

    /**
     * Either string may be null; paint draws the bar only when at least one of them is set.
     */
    public void setStatus(String status1, String status2) {
      this.leftStatus = status1;
      this.rightStatus = status2;
    }
    
    public boolean hasSound() {
      return true;
    }
    
    /**
     * Plays the cached sound once. An index out of range throws, and a released slot makes play
     * throw; both return 1. Returns 0 once the sound is playing.
     */
    public int playSound(int sound) {
      try {
        Sound s = (Sound)sounds.elementAt(sound);
        s.play(1);
        currentSound = s;
        return 0;
      } catch (Exception e) {}
      
      return 1;
    }
    
    public int stopSound() {
      if (currentSound != null) {
        currentSound.stop();
        currentSound = null;
      }
      return 0;
    }
    
    /**
     * Reads the resource one byte at a time into memory and returns -1 when reading fails,
     * including a missing resource, whose null stream throws on read. Only .nft files become
     * tone-format Sound objects at full gain, and their id is their index in the cache. Any other
     * extension is read, then dropped, and returns 0.
     */
    public int loadSound(String filename) {
      InputStream is = this.getClass().getResourceAsStream(filename);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int c;
      
      try {
        // Read the file into a stream.
        while ((c = is.read()) != -1) {
          baos.write(c);
        }
      } catch (Exception e) {
        return -1;
      } finally {
        try {
          is.close();
        } catch (Exception e) {}
      }
      
      if (filename.endsWith(".nft")) {
        // Create a Nokia sound instance and cache it.
        Sound s = new Sound(baos.toByteArray(), Sound.FORMAT_TONE);
        s.setGain(255);
        s.setSoundListener(this);
        sounds.addElement(s);
        return sounds.size() - 1;
      }
      
      return 0;
    }
    
    /**
     * Clears the slot instead of removing it, so the ids of later sounds stay valid; a negative id
     * such as a failed load's -1 is ignored.
     */
    public void releaseSound(int sound) {
      if (sound < 0) return;
      
      sounds.setElementAt(null, sound);
    }
    
    /**
     * The ClipRenderer draws through g only during onRender and is detached afterwards; an
     * exception here destroys the MIDlet as in run.
     */
    public void paint(Graphics g) { 
      try {
        view.setGraphics(g);
        this.app.onRender();
        
        if (this.leftStatus != null || this.rightStatus != null) {
          // Don't allow the display functions to draw over the status bar at the bottom.
          g.setClip(0, this.getGameHeight(), this.getScreenWidth(), this.statusBarHeight);
          g.setColor(0x000000);
          g.fillRect(0, this.getGameHeight(), this.getScreenWidth(), this.statusBarHeight);
          g.setColor(0xFFFFFF);
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         
          if (this.leftStatus != null) {
            // The left string sits at x 1 and the right string is right-anchored at width - 1,
            // both one pixel below the top of the bar.
            g.drawString(this.leftStatus, 1, this.getGameHeight() + 1, Graphics.TOP | Graphics.LEFT);          
          }
          
          if (this.rightStatus != null) {
            g.drawString(this.rightStatus, this.getScreenWidth() - 1, this.getGameHeight() + 1, Graphics.TOP | Graphics.RIGHT);
          }
        } 
        
        view.setGraphics(null);
      } catch (Exception e) {
        e.printStackTrace();
        
        try {
          app.destroyApp(true);
        } catch (Exception destroyAppExeption) {}
            
        this.app.notifyDestroyed();
      }
    }
    
    // Maps a device key code to the game's key index (bit position).
    private int mapKey(int keyCode) {
      // Numeric, star and pound codes are checked first, so KEY_NUM2 gives 2 even where the device
      // also maps it to an UP game action. Only other codes fall through to getGameAction, and
      // FIRE shares 13 with the left soft key.
      switch (keyCode) {
        case KEY_NUM0:  return 10;
        case KEY_NUM1:  return 1;
        case KEY_NUM2:  return 2;
        case KEY_NUM3:  return 3;
        case KEY_NUM4:  return 4;
        case KEY_NUM5:  return 5;
        case KEY_NUM6:  return 6;
        case KEY_NUM7:  return 7;
        case KEY_NUM8:  return 8;
        case KEY_NUM9:  return 9;
          
        case KEY_STAR:  return 12;
        case KEY_POUND: return 11;
          
        // Nokia soft keys.
        case -6:        return 13;
        case -7:        return 14;
      }     
      
      switch (this.getGameAction(keyCode)) {
        case UP:     return 15;
        case LEFT:   return 17;
        case RIGHT:  return 18;
        case DOWN:   return 16;
        case FIRE:   return 13;
        // Unmapped keys give 0, which is bit 0, and run never dispatches that bit.
        default:     return 0;
      }
    }    
    
    public void keyPressed(int keyCode) {
      int mapped = 1 << this.mapKey(keyCode);

      this.keysPressedThisFrame |= mapped;            
    }
    
    public void keyReleased(int keyCode) {
      int mapped = 1 << this.mapKey(keyCode);
      
      // A release of a key already merged into keysHeld fires on the next frame. Otherwise the
      // press is still pending in keysPressedThisFrame, and the key is tracked in keysUnpressed.
      if ((this.keysHeld & mapped) != 0) {
        this.keysReleasedThisFrame |= mapped;
      } else {
        this.keysUnpressed |= mapped;
      }
    }
    
    /**
     * Size 0 is small, 1 is medium and 2 is large; any other value falls back to small.
     */
    public TextRenderer getFont(int size) {
      switch (size) {
        case 0: return this.smallFont;
        case 1: return this.defaultFont;
        case 2: return this.largeFont;
      }

      return this.smallFont;
    }
    
    /**
     * Ignored while another load is pending, so only one group loads at a time; pollLoader then
     * runs it from the frame loop.
     */
    public void startLoading(ResourceLoader loader, int group) {
      
      if (this.resourceLoader == null) {
        // Skip the first poll so that a frame gets drawn before loading starts.
        this.skipNextStep = true;
        this.resourceLoader = loader;
        this.pendingId = group;
      }
    }

    private void pollLoader() {
      // Keep loading resources for up to 100 ms per frame.
      if (this.resourceLoader != null) {
        if (this.skipNextStep) {
          this.skipNextStep = false;
          return;
        }
        
        long startTime = System.currentTimeMillis();
        
        // Loads at least one resource per frame, then continues until the group completes, 100 ms
        // pass, or the canvas is paused.
        do {
          this.resourceLoader.loadNext(this.pendingId);
        } while (this.resourceLoader.getProgress(pendingId) != 100 &&
                 (System.currentTimeMillis()-startTime) < 100 && !this.paused); 
          
        // If progress is at 100% then perform the loading-complete callback.
        if (this.resourceLoader.getProgress(pendingId) == 100) {
          // The fields are cleared before the callback so onLoaded can start another load.
          ResourceLoader loader = this.resourceLoader;
          int id = this.pendingId;
          
          this.resourceLoader = null;
          this.pendingId = -1;
          this.app.onLoaded(loader, id);
        }
      }
    }  
    
    /**
     * Returns the pending group's percentage, or 100 when no load is pending.
     */
    public int getLoadProgress() {
      if (this.resourceLoader != null) {
        // Get the current progress from the resource loader
        return this.resourceLoader.getProgress(pendingId);
      }
      // No progress has to be shown
      return 100;
    }

    /**
     * Sets stopped before onStop, so the next run returns without rescheduling.
     */
    public void stop() {
        this.stopped = true;
        this.app.onStop();
    }
    
    /**
     * run skips all frame work while paused but keeps rescheduling; start clears the flag.
     */
    public void pause() {
        this.paused = true;
        this.app.onPause();
    }
    
    /**
     * The first start creates the thread that runs the first frame; later starts call onResume. Key
     * state and lastFrameTime are reset so the first frame after a pause gets no stale keys or
     * long delta.
     */
    public void start() {
        if (this.firstStart) {
            this.firstStart = false;
            // The display is made current first, so the frame thread finds it and the host
            // creates no second one.
            Display.getDisplay(this.app).setCurrent(this);
            new Thread(this).start();
            
            
            this.canVibrate = true;
            
            // startVibra(0, 0) probes for vibration support; an exception clears canVibrate.
            try {
              DeviceControl.startVibra(0, 0);
            } catch (Exception e) { 
              this.canVibrate = false;
            }
            this.app.onInit();
        } else {
            this.app.onResume();
        }
        
        this.keysHeld = 0;
        this.keysPressedThisFrame = 0;
        this.keysReleasedThisFrame = 0;
        this.keysUnpressed = 0;
        this.paused = false;
        this.lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * showNotify calls start only after a hideNotify, so showing the canvas for the first time
     * does not call onResume.
     */
    public void hideNotify() {
        this.resumeOnShow = true;
        this.pause();
    }
    
    public void showNotify() {
        if (this.resumeOnShow) {
            this.resumeOnShow = false;
            this.start();
        }
    }
    
    /**
     * All cached sounds share this listener, so a stop event from any of them clears currentSound
     * and leaves stopSound with nothing to stop.
     */
    public void soundStateChanged(Sound sound, int event) {
      if(event == Sound.SOUND_STOPPED) {
        currentSound = null;
      }
    }
}
