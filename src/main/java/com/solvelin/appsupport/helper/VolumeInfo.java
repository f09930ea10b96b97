/*
 * Plain holder for a storage volume's name, path, primary flag, state and drive flag.
 */
package com.solvelin.appsupport.helper;

public class VolumeInfo {
  public String name;
  public String path;
  public Boolean primary;
  public String state;
  public boolean isNonSystemDrive;

  public VolumeInfo(String path, boolean isNonSystemDrive) {
    this(null, path, null, null, isNonSystemDrive);
  }

  public VolumeInfo(String name, String path, Boolean primary, String state, boolean isNonSystemDrive) {
    this.name = name;
    this.path = path;
    this.primary = primary;
    this.state = state;
    this.isNonSystemDrive = isNonSystemDrive;
  }

  @Override
  public boolean equals(Object o) {
    // A String argument is compared with path, so a volume equals its own path string; other
    // objects use Object identity.
    if (o instanceof String)
      return path.equals((String) o);
    else
      return super.equals(o);
  }
}
