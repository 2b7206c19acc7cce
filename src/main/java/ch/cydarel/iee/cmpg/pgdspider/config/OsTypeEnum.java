package ch.cydarel.iee.cmpg.pgdspider.config;

/**
 * The enumeration of operating systems.
 */
public enum  OsTypeEnum
{
  /**
   * These are the values PGDSpiderConfig.getOsType derives from the os.name system property.
   */
  WINDOWS,
  LINUX,
  UNIX,
  MAC
}
