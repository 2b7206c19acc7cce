package ch.cydarel.iee.cmpg.pgdspider.config;

/**
 * The enumeration of operating systems.
 */
public enum  OsType
{
  /**
   * Same constants, in the same order, as OsTypeEnum.
   */
  WINDOWS,
  LINUX,
  UNIX,
  MAC
}
