package ch.cydarel.iee.cmpg.pgdspider.config;

import ch.cydarel.iee.cmpg.pgdspider.resource.ConfigResource;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main configuration manager of PGDSpider.
 * <br></br>
 * The version, copy right and other contents are saved here.<br>
 * It contains also the properties for the graphical user interface.
 * The properties are read from the file if possible otherwise default settings are used.
 */
public class PGDSpiderConfig
{
  /**
   * The current version of PGDSpider.
   *
   */
  public static final String SPIDER_VERSION = "3.0.0.0";


  /**
   * A string with the copyright.
   */
  public static final String SPIDER_COPYRIGHT = "Copyright (c) 2007 - 2021 by Jane Example, Example University";

  // The logger for logging debug messages, warnings and errors
  private final Logger log = LogManager.getLogger(getClass().getName());

  // The used singleton.
  private static PGDSpiderConfig singleton;

  // The constants implying default config parameters.
  private static final int DEFAULT_WINDOW_WIDTH = 850;
  /**
   * Used by getWindowSize when a stored size is missing or cannot be parsed, and by
   * getDefaultWindowSize.
   */
  private static final int DEFAULT_WINDOW_HEIGHT = 600;

  /**
   * Fallbacks used when the key is absent from the loaded properties; they are not written into
   * the properties.
   */
  private static final String DEFAULT_LANGUAGE = "english";
  private static final String DEFAULT_UI_STYLE = "os";

  // The constants defining the keys of the properties for the config file.
  private static final String KEY_WINDOW_WIDTH = "WindowWidth";
  /**
   * These are the keys as stored in the XML config file; renaming one leaves values saved under
   * the old key unread.
   */
  private static final String KEY_WINDOW_HEIGHT = "WindowHeight";
  private static final String KEY_LANGUAGE = "Language";
  private static final String KEY_RESIZABLE = "Resizable";
  private static final String KEY_UI_STYLE = "UIStyle";
  private static final String KEY_PATH_SAM_TOOLS = "PathSamtools";
  private static final String KEY_PATH_BCF_TOOLS = "PathBcftools";

  // The properties read from the config file.
  private Properties properties = null;
  // The config file. It is updated by configuration settings from the Gui.
  private File configFile = null;

  // The current folder for saving files in the windows
  private File lastSavePath;
  // The current folder for opening files in the windows
  private File lastOpenPath;


  /**
   * Creates the default PGD Spider properties. <br></br>
   * It reads the properties from the config file or the jar data if possible.
   */
  private PGDSpiderConfig()
  {
    // The properties object must exist before loadConfig fills it.
    properties = new Properties();
    this.loadConfig();
  }

  /**
   * Loads the properties from file.
   * If the config cannot be read then the default configuration will be used.
   */
  private void loadConfig()
  {
    // Look for the config file in the working directory first ...
    configFile = new File("spider.conf.xml");
    // A file in the working directory takes precedence; the file next to the jar is only looked up
    // when none exists there. The chosen path stays in configFile even if that file does not
    // exist, so saveConfig writes to it.
    if(!configFile.exists())
    {
      // ... otherwise next to the jar file
      File jarFile = Paths.get(URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString())).toFile();
      configFile = new File(jarFile.getParentFile(), "spider.conf.xml");
    }
    try
    {
      if(configFile.exists())
      {
        this.log.info("load PGDSpider configuration from: " + this.configFile.getAbsolutePath());
        try
        {
          // A malformed or unreadable file falls back to the bundled default configuration.
          this.properties.loadFromXML(new FileInputStream(this.configFile));
        }
        catch(IOException ioe)
        {
          // Fall back to the bundled default configuration
          this.log.info("Failed to load PGDSpider configuration from " + this.configFile.getAbsolutePath() + "! Loading default configuration.");
          this.properties.loadFromXML(ConfigResource.getDefaultConfig());
        }
      }
      else
      {
        this.log.warn("PGDSpider configuration file not found! Loading default configuration.");
        this.properties.loadFromXML(ConfigResource.getDefaultConfig());
      }
    }
    catch(Throwable e)
    {
      // If even the bundled defaults cannot be read, construction fails; getInstance then throws
      // and singleton stays null.
      log.error(e, e);
      throw new RuntimeException(e);
    }
  }


  /**
   * Returns the singleton of this class creating it if necessary.
   *
   * @return The instance of PGDSpiderConfig.
   */
  public static PGDSpiderConfig getInstance()
  {
    // Created on first call without locking; that first call reads the config file.
    if(singleton == null)
    {
      singleton = new PGDSpiderConfig();
    }

    return singleton;
  }


  /**
   * Save the properties to the config file.
   */
  public void saveConfig()
  {
    try (FileOutputStream out = new FileOutputStream(configFile))
    {
      // Writes every property, including defaults taken from the bundled config, to configFile.
      // Any failure is ignored, so callers cannot tell whether the file was written.
      this.properties.storeToXML(out, null);
    }
    catch(Exception e) { /*failed to save configuration*/ }
  }


  /**
   * Returns the String based config property for the given key.
   *
   * @param key The key of the requested property.
   */
  public String getProperty(String key)
  {
    return this.properties.getProperty(key);
  }


  /**
   * Returns a Integer based config property for the given key.
   *
   * @param key The key of the requested property.
   */
  public Integer getIntegerProperty(String key)
  {
    try
    {
      // A missing key or a non-numeric value returns null instead of throwing, e.g. "850" gives
      // 850 but "850px" gives null.
      return Integer.parseInt(this.properties.getProperty(key));
    }
    catch(Exception e) { /*missing or invalid value*/ }
    return null;
  }


  /**
   * Returns a Long based config property for the given key.
   *
   * @param key The key of the requested property.
   */
  public Long getLongProperty(String key)
  {
    try
    {
      // Returns null for a missing key or a value that is not a whole number.
      return Long.parseLong(this.properties.getProperty(key));
    }
    catch(Exception e) { /*missing or invalid value*/ }
    return null;
  }


  /**
   * Returns a Double based config property for the given key.
   *
   * @param key The key of the requested property.
   */
  public Double getDoubleProperty(String key)
  {
    try
    {
      // Returns null for a missing key or a value that is not a number.
      return Double.parseDouble(this.properties.getProperty(key));
    }
    catch(Exception e) { /*missing or invalid value*/ }
    return null;
  }


  /**
   * Returns a Boolean based config property for the given key.
   *
   * @param key The key of the requested property.
   */
  public Boolean getBooleanProperty(String key)
  {
    try
    {
      // parseBoolean never throws; a missing key or any text other than "true", in any case, gives
      // false, so this never returns null.
      return Boolean.parseBoolean(this.properties.getProperty(key));
    }
    catch(Exception e) { /*do nothing*/ }
    return null;
  }


  /**
   * Sets a new value to the String based property for the given key.
   *
   * @param key The key of the property.
   * @param value The value of the property.
   */
  public void setProperty(String key, String value)
  {
    this.properties.setProperty(key, value);
  }


  /**
   * Sets a new value to the Integer based property for the given key.
   *
   * @param key The key of the property.
   * @param value The value of the property.
   */
  public void setProperty(String key, int value)
  {
    this.properties.setProperty(key, String.valueOf(value));
  }


  /**
   * Sets a new value to the Long based property for the given key.
   *
   * @param key The key of the property.
   * @param value The value of the property.
   */
  public void setProperty(String key, long value)
  {
    this.properties.setProperty(key, String.valueOf(value));
  }


  /**
   * Sets a new value to the Boolean based property for the given key.
   *
   * @param key The key of the property.
   * @param value The value of the property.
   */
  public void setProperty(String key, boolean value)
  {
    this.properties.setProperty(key, String.valueOf(value));
  }


  /**
   * Returns the current window size of the gui..
   *
   * @return The window size of the gui.
   */
  public Dimension getWindowSize()
  {
    try
    {
      // A missing or invalid width or height yields null, and unboxing it throws; the catch then
      // stores and returns the default of 850 x 600.
      return new Dimension(getIntegerProperty(KEY_WINDOW_WIDTH), getIntegerProperty(KEY_WINDOW_HEIGHT));
    }
    catch(Exception e)
    {
      this.setProperty(KEY_WINDOW_WIDTH, DEFAULT_WINDOW_WIDTH);
      this.setProperty(KEY_WINDOW_HEIGHT, DEFAULT_WINDOW_HEIGHT);
    }
    return new Dimension(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
  }


  /**
   * Returns the default window size of the gui.
   *
   * @return The default window size of the gui.
   */
  public Dimension getDefaultWindowSize()
  {
    return new Dimension(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
  }


  /**
   * Sets a new window size.
   *
   * @param dimension The window size of the gui.
   */
  public void setWindowSize(Dimension dimension)
  {
    // Stored as decimal strings, the same text the int overload would produce.
    this.setProperty(KEY_WINDOW_WIDTH, String.valueOf(dimension.width));
    this.setProperty(KEY_WINDOW_HEIGHT, String.valueOf(dimension.height));
  }


  /**
   * Returns the current language.
   *
   * @return The current language.
   */
  public String getLanguage()
  {
    // Trimmed, so " english " in the file matches "english" in the language list.
    return this.properties.getProperty(KEY_LANGUAGE, DEFAULT_LANGUAGE).trim();
  }


  /**
   * Sets the language.
   *
   * @param lang The language that should be set
   */
  public void setLanguage(String lang)
  {
    this.properties.setProperty(KEY_LANGUAGE, lang);
  }


  /**
   * Returns the configured Samtools path.
   *
   * @return The configured Samtools path.
   */
  public String getPathSamtools()
  {
    // Trimmed on read; setPathSamtools stores the value as given.
    return this.properties.getProperty(KEY_PATH_SAM_TOOLS).trim();
  }

  /**
   * Returns the configured Bcftools path.
   *
   * @return The configured Bcftools path.
   */
  public String getPathBcftools()
  {
    return this.properties.getProperty(KEY_PATH_BCF_TOOLS).trim();
  }

  /**
   * Sets the new Samtools path found.
   *
   * @param newValue The new Samtools path
   */
  public void setPathSamtools(String newValue)
  {
    this.properties.setProperty(KEY_PATH_SAM_TOOLS, newValue);
  }


  /**
   * Sets the new Bcftools path found.
   *
   * @param newValue The new Bcftools path
   */
  public void setPathBcftools(String newValue)
  {
    this.properties.setProperty(KEY_PATH_BCF_TOOLS, newValue);
  }


  /**
   * Returns the user interface style.
   *
   * @return The user interface style.
   */
  public String getUIStyle()
  {
    return this.properties.getProperty(KEY_UI_STYLE, DEFAULT_UI_STYLE).trim();
  }


  /**
   * Sets the user interface style.
   *
   *  @param style The new user interface style.
   */
  public void setUIStyle(String style)
  {
    this.properties.setProperty(KEY_UI_STYLE, style);
  }


  /**
   * This method returns true if the window size of PGDSpider can be changed. Otherwise false is returned.
   *
   * @return True if the window size can be changed, false otherwise.
   */
  public boolean isWindowResizable()
  {
    // getBooleanProperty never returns null here, so a missing key reads as false.
    return this.getBooleanProperty(KEY_RESIZABLE);
  }


  /**
   * Set the possibility of window size resizing
   *
   * @param resizable True if window should be resizable, false otherwise.
   */
  public void setWindowResizable(boolean resizable)
  {
    this.properties.setProperty(KEY_RESIZABLE, String.valueOf(resizable));
  }


  /**
   * Returns the os type of the system.
   *
   * @return The os type of the system.
   */
  public OsTypeEnum getOsType()
  {
    // Checks run in order and the first match wins: "Windows 10" gives WINDOWS, "Mac OS X" gives
    // MAC, "Linux" gives LINUX. A name matching none, such as "SunOS", throws.
    String os = System.getProperty("os.name").toLowerCase();
    if(os.contains("win")) return OsTypeEnum.WINDOWS;
    else if(os.contains("mac")) return OsTypeEnum.MAC;
    else if(os.contains("nux")) return OsTypeEnum.LINUX;
    else if(os.contains("nix")) return OsTypeEnum.UNIX;
    throw new RuntimeException("Operatingsystem is not supported!");
  }


  /**
   * Returns true if the current operating system is windows.
   *
   * @return True if the current operating system is windows.
   */
  public boolean isOsWindows()
  {
    return OsTypeEnum.WINDOWS.equals(this.getOsType());
  }


  /**
   * Gets the last save path of the GUI
   *
   * @return The last path
   */
  public File getLastSavePath()
  {
    // The last open and save folders are held in memory only and are never written to the config
    // file.
    return this.lastSavePath;
  }


  /**
   * Sets the last save path of the GUI
   *
   * @param lastSavePath The last path
   */
  public void setLastSavePath(File lastSavePath)
  {
    this.lastSavePath = lastSavePath;
  }


  /**
   * Gets the last open path of the GUI
   *
   * @return The last path
   */
  public File getLastOpenPath()
  {
    return this.lastOpenPath;
  }


  /**
   * Sets the last open path of the GUI
   *
   * @param lastOpenPath The last path
   */
  public void setLastOpenPath(File lastOpenPath)
  {
    this.lastOpenPath = lastOpenPath;
  }

}
