package ch.cydarel.iee.cmpg.pgdspider.lang;

import ch.cydarel.iee.cmpg.pgdspider.resource.Resource;

import java.util.Properties;

/**
 * Translator class translates messages
 */
public class Translator {
  private Properties translation = null;

  public Translator(String lang) {
    setLanguage(lang);
  }

  /**
   * Changing language by loading new translation file
   * 
   * @param lang language to be loaded
   */
  public void setLanguage(String lang) {
    // Any failure while loading, such as a missing or malformed file, leaves an empty table. Every
    // message is then returned untranslated instead of raising an error.
    translation = new Properties();
    try {
      translation.loadFromXML(Resource.getLanguageFile(lang));
    } catch (Exception e) {
      translation = new Properties();
    }
  }

  /**
   * Translates a message and returns the result
   * 
   * @param original the message to be translated
   * @return the translated message
   */
  public String translate(String original) {
    if (translation == null) {
      return original;
    }

    // The original message text itself is the lookup key in the translation table.
    String translated = translation.getProperty(original);

    if (translated != null) {
      return translated;
    }

    return original;
  }
}
