/*
 * Draws a three-stage intro on a 360 by 360 area, one step per drawFrame call, and keeps all
 * progress in static fields. A logo stage shows the game logo for 21 calls. A sound question
 * screen then repeats until other code clears the public askPhase flag. A table-driven animation
 * then runs over the logo pieces, and after it the images are dropped. loadImages must run before
 * the first drawFrame call, since every stage draws from the images it loads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen
{
  private static int counter = 0;
  /**
   * True while the table animation still has to run; drawFrame clears it once timer reaches 50,
   * and after that every call releases the images and returns true.
   */
  private static boolean animationPhase = true;
  /**
   * Starts true so the first calls show the logo stage; nothing in this class sets it back to
   * true.
   */
  private static boolean logoPhase = true;
  /**
   * Public so outside code can end the sound question; drawFrame only ever sets it to true, so the
   * animation stage is reached only after another class clears it.
   */
  public static boolean askPhase = true;
  private static Image titleImageA = null;
  private static Image titleImageB = null;
  private static Image gameLogoImage = null;
  private static Image soundImage = null;
  private static Image backgroundImage = null;

  /**
   * Six pieces, indexed by the first value of each column in frames; index 5 is drawn from this
   * array only when its marker is 15.
   */
  private static Image[] logoImages = null;
  private static int frameDelay = 40;
  /**
   * Column x positions, added to 92 at draw time; image 3 always uses the left value and image 4
   * the right one, whatever column they sit in.
   */
  private static int[] xOffsets = {35, 88, 140};
  /**
   * Offsets added to 176 to give a piece's centre y, so yOffsets[0] puts a piece at y 192 and
   * yOffsets[6] at y 178.
   */
  private static int[] yOffsets = {16, 14, 5, 1, -3, -2, 2};
  /**
   * Second values read for image 5: 18 draws titleImageA, 15 draws logoImages[5], -2 draws
   * titleImageB and 0 draws nothing in that column.
   */
  private static int[] markerCodes = {18, 15, -2, 0};
  /**
   * One row per animation step; drawFrame reads only indices 0 to 5 of a row, as image and y pairs
   * for the three columns, and an image of -1 leaves that column empty.
   */
  private static int[][] frames = {
          // image index and y value for each of the three columns, followed by a delay
          {2, yOffsets[6], 0, yOffsets[6], 1, yOffsets[6], 500}, // frame 0
          {2, yOffsets[2], 0, yOffsets[2], 1, yOffsets[2], frameDelay}, // frame 1
          {2, yOffsets[1], 0, yOffsets[1], 1, yOffsets[1], frameDelay}, // frame 2
          {2, yOffsets[0], 0, yOffsets[0], 1, yOffsets[0], frameDelay, 2}, // frame 3
          {-1, markerCodes[0], -1, markerCodes[0], -1, markerCodes[0], frameDelay}, // frame 4
          {-1, markerCodes[0], 5, markerCodes[0], -1, markerCodes[0], frameDelay}, // frame 5
          {-1, markerCodes[0], 5, markerCodes[1], -1, markerCodes[0], frameDelay}, // frame 6
          {-1, markerCodes[0], 5, markerCodes[2], -1, markerCodes[0], frameDelay}, // frame 7
          {-1, markerCodes[0], 5, markerCodes[3], -1, markerCodes[0], frameDelay}, // frame 8
          {-1, markerCodes[0], 5, markerCodes[0], -1, markerCodes[0], frameDelay}, // frame 9
          {-1, markerCodes[0], 5, markerCodes[1], 5, markerCodes[0], frameDelay, 1}, // frame 10
          {-1, markerCodes[0], 5, markerCodes[2], 5, markerCodes[1], frameDelay}, // frame 11
          {5, markerCodes[0], 5, markerCodes[3], 5, markerCodes[2], frameDelay}, // frame 12
          {5, markerCodes[1], 5, markerCodes[0], 5, markerCodes[3], frameDelay}, // frame 13
          {5, markerCodes[2], 5, markerCodes[1], 5, markerCodes[0], frameDelay}, // frame 14
          {5, markerCodes[3], 5, markerCodes[2], 5, markerCodes[1], frameDelay}, // frame 15
          {5, markerCodes[0], 5, markerCodes[3], 5, markerCodes[2], frameDelay}, // frame 16
          {5, markerCodes[1], 5, markerCodes[0], 5, markerCodes[3], frameDelay}, // frame 17
          {5, markerCodes[2], 2, yOffsets[0], 5, markerCodes[0], frameDelay}, // frame 18
          {5, markerCodes[3], 2, yOffsets[1], 5, markerCodes[1], frameDelay}, // frame 19
          {5, markerCodes[0], 2, yOffsets[2], 5, markerCodes[2], frameDelay}, // frame 20
          {5, markerCodes[1], 2, yOffsets[3], 5, markerCodes[3], frameDelay}, // frame 21
          {5, markerCodes[2], 2, yOffsets[4], 5, markerCodes[0], frameDelay}, // frame 22
          {5, markerCodes[3], 2, yOffsets[5], 5, markerCodes[1], frameDelay}, // frame 23
          {3, yOffsets[0], 2, yOffsets[6], 5, markerCodes[2], frameDelay}, // frame 24
          {3, yOffsets[1], 2, yOffsets[6], 5, markerCodes[3], frameDelay}, // frame 25
          {3, yOffsets[2], 2, yOffsets[6], 5, markerCodes[0], frameDelay}, // frame 26
          {3, yOffsets[3], 2, yOffsets[6], 5, markerCodes[1], frameDelay}, // frame 27
          {3, yOffsets[4], 2, yOffsets[6], 5, markerCodes[2], frameDelay}, // frame 28
          {3, yOffsets[5], 2, yOffsets[6], 5, markerCodes[3], frameDelay}, // frame 29
          {4, yOffsets[0], 2, yOffsets[6], 3, yOffsets[6], frameDelay}, // frame 30
          {4, yOffsets[1], 2, yOffsets[6], 3, yOffsets[6], frameDelay}, // frame 31
          {4, yOffsets[2], 2, yOffsets[6], 3, yOffsets[6], frameDelay}, // frame 32
          {4, yOffsets[6], 2, yOffsets[6], 3, yOffsets[6], 1000}}; // frame 33

  /**
   * Counts drawFrame calls within a stage and, during the animation, doubles as the row index into
   * frames.
   */
  static int timer = 0;
  /**
   * Counts animation-stage calls so the first nine can pin timer to 0; this class never resets it.
   */
  private static int introFrames = 0;

  /**
   * Loads the images used by the intro screens.
   */
  public static void loadImages()
  {
    // Any exception ends loading at the failing image; images loaded before it keep their new
    // values.
    try
    {
      gameLogoImage = Image.createImage("/logo/gameLogo.png");
      soundImage = Image.createImage("/logo/soundAsk.png");
      backgroundImage = Image.createImage("/logo/bg.png");
      logoImages = new Image[6];
      for (int i = 0; i < 6; i++)
        logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
      
      titleImageA = Image.createImage("/logo/logo51.png");
      titleImageB = Image.createImage("/logo/logo52.png");
    }
    catch (Exception e)
    {
      System.out.println("there is a error when init");
    }
  }

  /**
   * Draws the current step of the intro.
   * @param g Graphics which is used for drawing images.
   * @return true once the intro has finished and its images are released
   */
  public static boolean drawFrame(Graphics g)
  {
    timer++;
    // The clip is set on every call so each stage draws over the full 360 by 360 area.
    g.setClip(0, 0, 360, 360);
    if (logoPhase)
    {
      g.setColor(0);
      g.fillRect(0, 0, 360, 360);
      // Anchor 3 centres the image horizontally and vertically on 180,180.
      g.drawImage(gameLogoImage, 180, 180, 3);
      // timer starts at 0 and is bumped before this check, so the logo stays for 21 calls.
      if (timer > 20)
      {
        timer = 0;
        logoPhase = false;
        askPhase = true;
        animationPhase = true;
      }
      return false;
    }

    if (askPhase)
    {
      g.setColor(0);
      g.fillRect(0, 0, 360, 360);
      g.drawImage(gameLogoImage, 180, 180, 3);
      // Anchor 36 pins the image's bottom-left corner to the bottom-left corner of the area.
      g.drawImage(soundImage, 0, 360, 36);
      // A second increment, so timer grows by two per call while the question shows; the animation
      // resets it before using it.
      timer++;
      return false;
    }

    if (animationPhase)
    {
      // The first nine calls of the animation keep timer, the frame index, at 0.
      if (++introFrames < 10) timer = 0;

      // Example: after the nine pinned calls, call k of the stage gives timer k - 9, so the tenth
      // call shows frame 1, and from call 42 on the last row, 33, is held.
      int currentFrame = timer;
      if (currentFrame >= frames.length - 1) currentFrame = frames.length - 1;
      g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
      g.setColor(0);
      g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      // Anchor 0 places the background's top-left corner at 92,76, the origin the column x values
      // are added to.
      g.drawImage(backgroundImage, 92, 76, 0);
      for (int i = 0; i < 3; i++)
      {
        if (frames[currentFrame][i * 2] == -1) continue;
        int xOffset = xOffsets[i];
        if (frames[currentFrame][i * 2] == 3) xOffset = xOffsets[0];
        else if (frames[currentFrame][i * 2] == 4) xOffset = xOffsets[2];

        if (frames[currentFrame][i * 2] == 5)
        {
          // Title images are drawn one pixel further left in the second and third columns.
          int skew[] = {0, -1, -1};
          // Example: frame 12, column 0 holds image 5 with marker 18, so titleImageA is drawn
          // top-centred at x 127, y 149.
          if (frames[currentFrame][i * 2 + 1] == markerCodes[0])
        	  g.drawImage(titleImageA, xOffset + skew[i] + 92, 149, 17);
          else if (frames[currentFrame][i * 2 + 1] == markerCodes[1])
    	  	g.drawImage(logoImages[frames[currentFrame][i * 2]], xOffset + 92, 176, 3);
          else if (frames[currentFrame][i * 2 + 1] == markerCodes[2])
        	  g.drawImage(titleImageB, xOffset + skew[i] + 92, 148, 17);
        }
        else
          g.drawImage(logoImages[frames[currentFrame][i * 2]], xOffset + 92, frames[currentFrame][i * 2 + 1] + 100 + 76, 3);
      }
      // The stage ends when timer reaches 50, on the 59th animation call.
      if (timer >= 50)
      {
        timer = 0;
        animationPhase = false;
      }
      return false;
    }
    else
    {
      // Reached on every call once the animation has ended; the images are released and true is
      // returned, so loadImages must run again before the intro can be drawn anew.
      gameLogoImage = null;
      soundImage = null;
      backgroundImage = null;
      logoImages = null;
      titleImageA=null;
      titleImageB=null;
    }
    return true;
  }
}
