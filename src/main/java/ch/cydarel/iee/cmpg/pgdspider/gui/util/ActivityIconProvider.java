package ch.cydarel.iee.cmpg.pgdspider.gui.util;

import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import javax.swing.Icon;

/**
 * An object of this class can return an array of activity icons
 * representing the configured frames. The icons can be used
 * to symbolize the busy state of the client.
 */
public class ActivityIconProvider {
  /*
   * Constants
   */
  private static final String ACTIVITY_FRAME_PREFIX = "active_";
  private static final String ACTIVITY_FRAME_SUFFIX = ".png";
  
  /**
   * If we need more frames, we have to extend the naming conventions
   */
  private static final int ACTIVITY_FRAME_COUNT = 8;
  
  /**
   * The minimal recommended delay between two consecutive frames
   * Though it is possible to set the delay between two frames
   * to zero, a delay lower than this constant is considered as 
   * unnecessary.
   */
  public static final long MINIMAL_FRAME_DELAY = 100; 
  
  /*
   * Attributes
   */
  /**
   * The array which holds all images (any size)
   */
  private final Icon[] frameBuffer;
  
  /**
   * The frame to return next. The frames are returned
   * in a round-robin style.
   */
  private int actualFrameNumber = 0;
  
  /**
   * Constructor only creates and initializes the buffer
   */
  public ActivityIconProvider() {
    frameBuffer = new Icon[ActivityIconProvider.ACTIVITY_FRAME_COUNT];
    
    for (int i = 0; i < ActivityIconProvider.ACTIVITY_FRAME_COUNT; i++) {
      // Frame files are looked up as prefix + index + suffix, e.g. index 3 gives "active_3.png",
      // so the frames must be numbered 0 to ACTIVITY_FRAME_COUNT - 1.
      frameBuffer[i] = Resource.getIcon(ActivityIconProvider.ACTIVITY_FRAME_PREFIX + i + ActivityIconProvider.ACTIVITY_FRAME_SUFFIX);
    }
  }
  
  public Icon getNextIcon() {
    // The index wraps to 0 before it is read, so with 8 frames the calls return frames 0..7, then
    // 0 again, endlessly.
    if (actualFrameNumber >= ActivityIconProvider.ACTIVITY_FRAME_COUNT) {
      actualFrameNumber = 0;
    }
    // The post-increment leaves the index on the frame to return on the next call.
    return frameBuffer[actualFrameNumber++];
  }
}
