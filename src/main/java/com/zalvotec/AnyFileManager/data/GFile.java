/*
 * Models one browsable entry (a local file or folder, a drive, a network connection, or a path on
 * an smb, ftp or sftp server) and derives its display and navigation fields from a single path
 * string. setPath parses the path into protocol, host, name and directory flags, then the reset
 * helpers derive rootPath, parent paths, extension, type and icon in that order, and validatePaths
 * enforces trailing slashes. Remote operations (listing, delete, rename, mkdir, streams, copy) go
 * through the BasicConnection held by the shared ConnectionHolder. Each of them first calls
 * isConnected, which reconnects when the held connection is missing or points to another protocol
 * or host.
 */
package com.zalvotec.AnyFileManager.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.solvelin.appsupport.adapter.item.ThumbItem;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.AnyFileManager.R;
import com.zalvotec.AnyFileManager.connection.ConnectionHolder;
import com.zalvotec.AnyFileManager.helper.Constant;
import com.zalvotec.AnyFileManager.helper.F;
import com.zalvotec.debug.D;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.FtpConnection;
import net.sf.jftp.net.wrappers.Sftp2Connection;
import net.sf.jftp.net.wrappers.SmbConnection;

/**
 * Instances are list items that carry their own thumbnail or icon, and they are serializable; the
 * ConnectionHolder is transient, so a deserialized instance has no connection holder.
 */
public class GFile extends ThumbItem implements Comparable {
  private static final long serialVersionUID = -7619517683250759175L;
  /**
   * validatePaths appends this separator and then requires paths to end with "/", so it must be
   * "/" for directory paths to pass.
   */
  public static final String s = File.separator;
  public static final String protocolSep = "://";

  public File file = null;
  public String conType = "";
  public String host = "";
  public String rootPath = "";  /* path without the protocol and host part */
  public String path = "";
  public String parentName = "";
  public String parentNameCustom = null;
  public String parentPath = "";
  /**
   * When set, getParentFile returns this object instead of building a parent from parentPath.
   */
  public GFile parentCustom = null;

  public int groupIndex = 0;
  public int sortIndex = 0;
  /**
   * Unlike parentPath, this value never gets a trailing slash from validatePaths, so
   * getInputStream and getOutputStream append one before changing directory.
   */
  public String parentRootPath = "";  /* parent path without the protocol and host part */
  public String type = "";
  public String extention = "";
  public long fileSize = 0;

  public boolean isDir = false;

  public boolean isHidden = false;
  public boolean isPrimaryVolume;

  /**
   * used if a disk is passed to this object
   */
  public boolean isDrive = false;

  /** Item is a network connection */
  public boolean isConnection = false;

  public long progress = 0;
  public long total = 0;
  /**
   * progress, total and biggest_total are only carried over by copyFrom; nothing in this class
   * changes them.
   */
  public long biggest_total = 0;
  public String info;

  /**
   * internal id of the file
   */
  public String id = "";
  /**
   * used in isConnected() and the connection based operations
   */
  public transient ConnectionHolder connHolder = null;

  public Integer permission = 0; // 777 etc
  public GFile disk;
  public int level = 0;
  
  /**
   * Is this file on a filesystem that requires DocumentFile handling ?
   */
  public boolean needsDocumentFilePermissions = false;

  /** boolean variable used internally to signify the removable storage item is NOT a system drive.
   */
  public boolean isNonSystemDrive = true;

  /**
   * Bare instance for createNewInstance; callers must set connHolder and a path before it is used,
   * because copyFrom and isConnected reject a null holder.
   */
  protected GFile() {
  }

  /**
   * The File is reduced to its absolute path string and parsed by setPath, which also picks the
   * icon; a null holder is rejected before any parsing.
   */
  public GFile(File newPath, boolean needsDocumentFilePermissions, ConnectionHolder newConLis) {
    if (newPath.getAbsolutePath().startsWith("process://")) {
      D.w("newPath.getAbsolutePath()=" + newPath.getAbsolutePath());
      D.w("getClass()=" + getClass());
      D.printCallers();
    }
    if (newConLis == null)
      throw new IllegalArgumentException("newConLis is null !!");
    this.connHolder = newConLis;

    this.needsDocumentFilePermissions = needsDocumentFilePermissions;

    setPath(newPath.getAbsolutePath());
  }

  /**
   * The path string is parsed as given, so a leading double backslash becomes an smb URL and a
   * missing trailing slash on a directory is added by validatePaths.
   */
  public GFile(String newPath, boolean needsDocumentFilePermissions, ConnectionHolder newConLis) {
    if (newConLis == null)
      throw new IllegalArgumentException("Invalid connHolder=null");
    this.connHolder = newConLis;

    this.needsDocumentFilePermissions = needsDocumentFilePermissions;
    setPath(newPath);
  }

  /**
   * Creates a file with the given name, folder/drive flags and icon.
   */
  public GFile(String newPath, boolean needsDocumentFilePermissions, String _name, Boolean _isDir, ConnectionHolder newConLis,
               Boolean _isDrive, int _iconResId) {
    if (newPath.startsWith("process://")) {
      D.w("newPath=" + newPath);
      D.w("getClass()=" + getClass());
      D.printCallers();
    }
    if (newConLis == null)
      throw new IllegalArgumentException("newConLis is null !!");
    this.connHolder = newConLis;

    // setPath derives conType, host and file from the string, but it also guesses name and the
    // flags, so the caller's values are written over them afterwards. Every derived field is then
    // recomputed from the final flags, because parent path, extension, type and icon all depend on
    // isDir and isDrive.
    setPath(newPath, false);
    this.path = newPath;
    this.name = _name;
    if (_isDir != null)
      this.isDir = _isDir;
    if (_isDrive != null)
      this.isDrive = _isDrive;

    this.needsDocumentFilePermissions = needsDocumentFilePermissions;

    resetRootPath();
    resetParentPathAndParentRootPath();
    resetExtention();
    resetType();

    // A positive resource id from the caller wins; 0, as listFiles passes, falls back to the icon
    // chosen from extension and flags.
    if (_iconResId > 0)
      iconResId = _iconResId;
    else
      resetIcon();

    // Runs last, so a directory path built without a slash, as listFiles does, gets one here.
    validatePaths();
  }

  /**
   * The parent path and parent name derived by setPath are replaced by the given bcPath, and the
   * display name by bcName.
   */
  public GFile(String path, boolean needsDocumentFilePermissions, String bcName, String bcPath, ConnectionHolder connHolder) {
    this(path, needsDocumentFilePermissions, connHolder);
    this.name = bcName;
    this.parentPath = bcPath;
    this.parentName = bcPath;
    this.parentNameCustom = null;
  }

  @Override
  public boolean equals(Object obj) {
    // A plain String equals this item when it matches path exactly, including any trailing slash.
    if (obj instanceof String)
      return ((String) obj).equals(path);

    // Two items are equal when their path strings match, whatever their names, flags or
    // connection.
    if ( !(obj instanceof GFile))
      return super.equals(obj);

    GFile lhs = (GFile) obj;
    return lhs.path.equals(path);
  }

  ///////////////////// overriding for easier cloning

  GFile createNewInstance() {
    // Subclasses override this so that clone and getParentFile return their own type while sharing
    // the copy logic.
    return new GFile();
  }

  public GFile clone() {
    GFile clone = createNewInstance();
    clone.copyFrom(this);
    return clone;
  }

  /**
   * Copies the connection holder first and throws if it is null. Fields not assigned here, such as
   * parentRootPath, parentCustom, groupIndex, sortIndex and disk, keep the defaults of the new
   * instance.
   */
  protected void copyFrom(GFile src) {
    this.connHolder = src.connHolder;
    if (this.connHolder == null)
      throw new IllegalArgumentException("conLis is null !!");

    this.biggest_total = src.biggest_total;
    this.connHolder = src.connHolder;
    this.conType = src.conType;
    this.extention = src.extention;
    // A new File with the same absolute path is built, so the clone does not share the File
    // object.
    this.file = (src.file != null) ? new File(src.file.getAbsolutePath()) : null;
    this.fileSize = src.fileSize;
    this.progress = src.progress;

    this.icon = src.icon;
    this.iconResId = src.iconResId;
    this.id = src.id;
    this.info = src.info;
    this.isConnection = src.isConnection;
    this.isDir = src.isDir;
    this.isDrive = src.isDrive;
    this.isHidden = src.isHidden;
    this.host = src.host;
    this.level = src.level;
    this.name = src.name;
    this.parentPath = src.parentPath;
    this.parentName = src.parentName;
    this.parentNameCustom = src.parentNameCustom;
    this.path = src.path;
    this.permission = src.permission;
    this.rootPath = src.rootPath;
    this.selected = src.selected;
    this.total = src.total;
    this.type = src.type;

    this.needsDocumentFilePermissions = src.needsDocumentFilePermissions;

    // The copied directory path and parentPath are re-checked so that a copy ends with "/" just
    // like the source.
    validatePaths();
  }

  /////////////////////////////////

  public void setIsDrive(boolean isDrive) {
    // Only parent paths and type are recomputed; extension and icon keep their earlier values
    // until a reset or a new setPath.
    this.isDrive = isDrive;

    resetParentPathAndParentRootPath();
    resetType();
  }

  public void setIsConnection(boolean isConnection) {
    this.isConnection = isConnection;

    resetParentPathAndParentRootPath();
    resetType();
  }

  /**
   * Parses the path and also resets the icon; use the two-argument form to keep an icon already
   * set.
   */
  public void setPath(String newPath) {
    setPath(newPath, true);
  }

  /**
   * A null path raises an Error, while "" gives an item with icon 0 and no derived protocol or
   * name.
   */
  public void setPath(String newPath, boolean resetIcon) {
    if (newPath == null) {
      throw new Error("invalid newPath=" + newPath);
    }

    /* Convert \\ to smb:// */
    if (newPath.startsWith("\\\\")) {
      newPath = "smb://" + newPath.substring(2);
    }

    this.path = newPath;

    this.host = "";

    if (newPath.equals("")) {
      this.iconResId = 0;
    } else {
      int pt = newPath.indexOf(protocolSep);  // check if it's SMB/FTP and set the rootpath accordingly

      if (pt > -1) {
        conType = newPath.substring(0, newPath.indexOf(protocolSep));

        String sub = path.substring(conType.length() + protocolSep.length());

        if (sub.indexOf("/") == -1) {
          host = sub;
          isDir = true;
          isDrive = true;
          isConnection = true;
          rootPath = "/";
          name = sub;
        } else {
          // For remote paths a trailing slash alone decides isDir, since the server is not asked.
          host = sub.substring(0, sub.indexOf("/"));

          isDir = newPath.endsWith("/");
          name = path;

          int lastSlashPos = path.lastIndexOf("/", path.length() - 2);
          if (lastSlashPos > -1)
            name = path.substring(lastSlashPos + 1, path.length() - (isDir ? 1 : 0));
        }
      } else if (newPath.startsWith("/")) { // local path
        // Local paths are checked on disk; an existing root "/" becomes the "System" drive, and
        // any other existing entry takes its name, directory flag, hidden flag and size from the
        // File.
        file = new File(newPath);

        if (file.exists()) {
          if (file.getAbsolutePath().equals("/")) {
            /* is System disk */
            name = "System";
            isDrive = true;
          } else {
            /* is a dir or file */
            host = "/";
            name = file.getName();
          }

          path = file.getAbsolutePath();
          isDir = file.isDirectory();
          isHidden = file.isHidden();
          fileSize = isDir ? 0 : file.length();
        } else {
          // For a path that does not exist yet, the flags are guessed from the name: "/sdcard/new"
          // is treated as a folder, and "/sdcard/a.txt" as a file because its name has a dot.
          int pos = path.lastIndexOf(GFile.s);
          name = path.substring(pos + 1);
          isDir = name.lastIndexOf(".") != -1 ? false : true;
          isHidden = false;
          fileSize = 0;
          isDrive = false;
        }
      } else if (!newPath.equals("empty")) {
        // "empty" is accepted silently as a placeholder path; any other path without a protocol or
        // a leading slash is only logged and keeps the previous conType and host.
        D.c(99, "ERROR: unknown host type for newPath=" + newPath);
      }
    }  // if path length is 0 or not

    // The order matters: rootPath and parent paths need conType and host, the extension needs name
    // and flags, and type and icon need the extension.
    resetRootPath();
    resetParentPathAndParentRootPath();
    resetExtention();
    resetType();

    if (resetIcon)
      resetIcon();

    validatePaths();
  }

  /**
   * Directory paths and non-empty parent paths get a trailing separator, and an Error is thrown if
   * they still do not end with "/", so later code can append a child name directly.
   */
  protected void validatePaths() {
    if (isDir && !path.endsWith(GFile.s)) {
      path += GFile.s;
    }
    if (parentPath.length() > 0 && !parentPath.endsWith(GFile.s)) {
      parentPath += GFile.s;
    }

    if (isDir && !path.endsWith("/")) {
      throw new Error("path must end with / :" + path);
    }
    if (parentPath.length() > 0 && !parentPath.endsWith("/")) {
      throw new Error("parentPath must end with / :" + parentPath);
    }
  }

  /**
   * Connections get "Network" and local drives "Drives" as parents. parentName starts as the
   * parent path, and any custom name is cleared because it may belong to the old path.
   */
  protected void resetParentPathAndParentRootPath() {
    /** include conType://host/ for parentPath */
    parentPath = calculateParentPath(path, true);
    /** exclude conType://host for parentRootPath */
    parentRootPath = calculateParentPath(path, false);
    parentName = parentPath;
    parentNameCustom = null;
  }

  /**
   * Resolution order is connection, drive, folder, file without extension, then apk and the
   * extension table. apk gets 0 so getIcon loads the real icon from the archive later; unknown
   * extensions fall back to the generic file icon.
   */
  protected void resetIcon() {
    if (path.length() > 0) {
      if (isConnection)
        iconResId = R.attr.computerIcon;
      else if (isDrive)
        iconResId = R.attr.diskIcon;
      else if (isDir)
        iconResId = R.attr.folderIcon;
      else if (extention.equals(""))
        iconResId = R.attr.fileIcon;
      else if (extention.equals("apk"))
        iconResId = 0;
      else {
        Integer ico = Constant.fileIcons.get(extention);
        iconResId = (ico != null) ? ico : R.attr.fileIcon;
      }
    }
  }

  /**
   * The extension is the lower-cased text after the last dot of name, so "Photo.JPG" gives "jpg"
   * and "archive.tar.gz" gives "gz"; folders, drives and connections get "".
   */
  protected void resetExtention() {
    // get extention if there is any
    if (path.length() > 0) {
      if (isConnection)
        extention = "";
      else if (isDrive)
        extention = "";
      else if (isDir)
        extention = "";
      else if (name == null)
        extention = "";
      else if (name.lastIndexOf(".") < 0)
        extention = "";
      else
        extention = name.substring(name.lastIndexOf(".") + 1,
            name.length()).toLowerCase(Locale.US);
    }
  }

  /**
   * The displayed type is the extension with its first letter upper-cased, so "pdf" becomes "Pdf";
   * an empty path stays "Unknown".
   */
  protected void resetType() {
    type = "Unknown";
    if (path.length() > 0) {
      if (isConnection)
        type = "Connection";
      else if (isDrive)
        type = "Drive";
      else if (isDir)
        type = "Folder";
      else if (extention.length() == 0)
        type = "File";
      else {
        type = extention.substring(0, 1).toUpperCase(Locale.US);
        type += extention.substring(1).toLowerCase(Locale.US);
      }
    }
  }

  public boolean isDirectory() {
    return isDir;
  }

  public boolean isFile() {
    // Anything flagged as folder, drive or connection, or with conType "dir", is not a file, so
    // isFile and isDirectory can both be false.
    return !isDir && !isDrive && !isConnection && !conType.equals("dir");
  }

  public String getName() {
    return name;
  }

  protected String calculateParentPath(String fullpath, boolean includeHost) {
    if (isConnection) {
      return "Network";
    } else if (isDrive) {
      if (conType.length() > 0) {
        return conType + protocolSep + host + "/";
      } else {
        return "Drives";
      }
    } else if (conType.length() > 0) {
      String tempPath = fullpath;

      //remove slashes at the end
      if (tempPath.endsWith("/"))
        tempPath = tempPath.substring(0, tempPath.length() - 1);

      String res;
      if (includeHost)
        res = conType + protocolSep + host + "/";
      else
        res = "/";

      String fullHostPath = conType + protocolSep + host;
      if (!tempPath.equals(fullHostPath) && tempPath.startsWith(fullHostPath)) {
        //cut the host part
        tempPath = tempPath.substring(fullHostPath.length());
        if (tempPath.endsWith("/"))
          tempPath = tempPath.substring(0, tempPath.length() - 1);

        //if there are more slashes, the path is not the root
        int pos = tempPath.lastIndexOf("/");

        if (pos > -1) {
          String path = tempPath.substring(0, pos);
          if (path.startsWith("/"))
            path = path.substring(1);
          res += path;
        } else {
          if (tempPath.equals("") || tempPath.equals("/")) {
            // string length is 0 so we will return the empty string
            res = "";
          }
        }
      }

      return res;
    }else if (file != null && file.getParentFile() != null) {
      return file.getParentFile().getAbsolutePath();
    } else {
      return "";
    }
  }

  public String getParent() {
    return parentPath;
  }

  /**
   * Each call without parentCustom builds a new parent object that shares this item's connection
   * holder and DocumentFile flag.
   */
  public GFile getParentFile() {
    if (parentCustom != null) {
      return parentCustom;
    } else {
      GFile cfi = createNewInstance();
      cfi.connHolder = connHolder;
      cfi.needsDocumentFilePermissions = this.needsDocumentFilePermissions;

      // parentPath ends with "/", so a remote parent is parsed as a directory by setPath.
      cfi.setPath(parentPath);
      return cfi;
    }
  }

  public boolean mkdirs() {
    if (file != null) {
      return file.mkdirs();
    } else {
      return false;
    }
  }

  public String getAbsolutePath() {
    return path;
  }

  public long lastModified() {
    if (conType.length() > 0) {
      return 0;
    } else if (file != null) {
      return file.lastModified();
    } else {
      return 0;
    }
  }

  public File getAbsoluteFile() {
    if (conType.length() > 0) {
      return null;
    } else if (file != null) {
      return file.getAbsoluteFile();
    } else {
      return null;
    }
  }

  /**
   * The connection works on the protocol-specific path (full URL for smb, host-relative
   * otherwise); being disconnected after a retry raises IOException rather than returning false.
   */
  public boolean delete() throws IOException {
    D.w("path=" + path + "");
    String rootPathSpecific = getRootPathSpecific(path, conType, host);

    int resultCode;
    if (isConnected(true)) {
      BasicConnection bc = connHolder.getBasicCon();
      resultCode = bc.removeFileOrDir(rootPathSpecific);
      D.w("resultCode=" + resultCode + " [bc.isSuccess(resultCode)=" + bc.isSuccess(resultCode) + "]");
      return bc.isSuccess(resultCode);
    } else {
      throw new IOException("Not connected. conn=" + connHolder.getBasicCon());
    }
  }

  public long length() {
    return fileSize;
  }

  public boolean renameTo(String newPath) {
    D.w("path=" + path + ", newPath=" + newPath + "");

    if (isConnected(true)) {
      String rootPathSpecific = getRootPathSpecific(path, conType, host);
      // The target is made relative using this item's protocol and host, so newPath must be on the
      // same server; a path with any other prefix is passed to the connection unchanged.
      String targetRootPathSpecific = getRootPathSpecific(newPath, conType, host);
      return connHolder.getBasicCon().rename(rootPathSpecific, targetRootPathSpecific);
    } else {
      return false;
    }
  }

  /**
   * Connections always count as existing. A remote folder is assumed to exist without asking the
   * server; a local folder and any file are checked through the connection with rootPath, and no
   * connection gives false.
   */
  public boolean exists() {
    if (isConnection) {
      return true;
    } else if (isDir) {
      if (conType.length() == 0) {
        if (isConnected() == false) {
          return false;
        }
        return connHolder.getBasicCon().fileExists(rootPath);
      } else {
        return true;
      }
    } else {
      if (isConnected() == false) {
        return false;
      }
      return connHolder.getBasicCon().fileExists(this.rootPath);
    }
  }

  public boolean canRead() {
    if (conType.length() > 0) {
      return true;
    } else if (file != null) {
      return file.canRead();
    } else {
      return true;
    }
  }

  public boolean canWrite() {
    if (conType.length() > 0) {
      return true;
    } else if (file != null) {
      return file.canWrite();
    } else {
      return true;
    }
  }

  /**
   * The folder is created by asking the parent, through a fresh getParentFile instance, to make a
   * subfolder with this item's name.
   */
  public boolean mkdir() throws Throwable {
    return getParentFile().mkSubdir(name);
  }

  public boolean mkSubdir(String folderName) throws Throwable {
    D.w("path=" + path + ", subfolderName=" + folderName + "");

    boolean isConn = isConnected(true);
    D.w("isConnected()=" + isConn);
    if (!isConn) {
      return false;
    } else {
      D.w("connHolder.getBasicCon()=" + connHolder.getBasicCon());
      // The connection is moved into this folder first because its mkdir takes a bare folder name
      // relative to the current directory.
      connHolder.getBasicCon().chdir(getConnectionPath());
      return connHolder.getBasicCon().mkdir(folderName);
    }
  }

  /**
   * Delegates to the parent, like mkdir, so the parent's connection check and path are used.
   */
  public boolean mkfile() {
    return getParentFile().mkSubfile(name);
  }

  /**
   * Not being connected raises an Error, while any failure during the upload is printed and gives
   * false.
   */
  public boolean mkSubfile(String name) {
    if (isConnected(true) == false) {
      throw new Error("Not connected when creating path=" + path);
    }

    try {
      OutputStream os = connHolder.getBasicCon().getUploadOutputStream(path + name, 0);
      if (os != null) {
        BufferedOutputStream bos = new BufferedOutputStream(os);
        bos.write(new byte[0], 0, 0);
        bos.close();
        // The result is exists() on this parent object, checked after the stream is closed.
        return exists();
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }

    return false;
  }

  public boolean isHidden() {
    if (conType.length() > 0) {
      return false;
    } else if (file != null) {
      return file.isHidden();
    } else {
      return false;
    }
  }

  /**
   * Lets the holder open or replace the connection for this item, optionally prompting the user
   * when it fails.
   */
  public void initConnection(boolean prompt_user_on_failure) {
    connHolder.connectionRequest(connHolder.getBasicCon(), this, prompt_user_on_failure);
  }

  /**
   * Checks path. Does not consider conType or host!
   */
  public boolean isConnectionConnected() {
    return isConnectionConnected(connHolder.getBasicCon(), false);
  }
  /**
   * Checks path. Does not consider conType or host!
   */
  public boolean isConnectionConnected(boolean retry) {
    return isConnectionConnected(connHolder.getBasicCon(), retry);
  }

  /**
   * Checks path. Does not consider conType or host!
   */
  public boolean isConnectionConnected(BasicConnection bCon, boolean retry) {
    // The connection is asked about the full path string, including protocol and host for remote
    // items.
    return bCon.isConnected(path, retry);
  }

  public boolean isConnected() {
    return isConnected(false);
  }

  /**
   * Checks if connected AND autologin (if necessary)
   */
  public boolean isConnected(boolean retry) {
    // A missing holder is a programming error and raises an Error, not a false result.
    if (connHolder == null)
      throw new Error("INVALID STATE: connHolder is null for GFile with path=" + path);

    // With no connection yet, one is requested for this item and checked once; if none was created
    // the result is false.
    if (connHolder.getBasicCon() == null) {
      initConnection(retry);
      if (connHolder.getBasicCon() == null) {
        D.d("returning false because getBasicCon() is still null");
        return false; /* getBasicCon() is still null */
      } else {
        return isConnectionConnected(retry);
      }
    } else if (getConnectionType(connHolder.getBasicCon()).equals(conType) &&
        host.equals(connHolder.getBasicCon().getHost()) && isConnectionConnected(retry)) { /* current connection matches the protocol and host of this file */
      return isConnectionConnected(retry);
    } else {
      // Reached when the held connection is of another protocol, another host, or reports
      // disconnected, so the connection is requested again for this item before the final check.
      initConnection(retry);
      return isConnectionConnected(retry);
    }
  }

  /**
   * Maps the connection class to the same protocol prefix that setPath stores in conType, so the
   * two can be compared.
   */
  private String getConnectionType(BasicConnection con) {
    if (con instanceof SmbConnection)
      return "smb";
    else if (con instanceof FtpConnection)
      return "ftp";
    else if (con instanceof Sftp2Connection)
      return "sftp";
    else
      return "";
  }

  public String toString() {
    return name;
  }

  public String getRootPathSpecific() {
    return getRootPathSpecific(path, conType, host);
  }

  private String getRootPathSpecific(String path, String conType, String host) {
    if (conType.equals("smb")) {
      return path;
    } else {
      return getRootPath(path, conType, host);
    }
  }

  protected void resetRootPath() {
    rootPath = getRootPath(path, conType, host);
  }

  /**
   * Returns path without the protocol specific part
   */
  private String getRootPath(String path, String conType, String host) {
    String fullConnectionPath = conType + protocolSep + host;
    if (path.startsWith(fullConnectionPath)) {
      return path.substring(fullConnectionPath.length());
    } else {
      return path;
    }
  }

  /**
   * A trailing separator is ensured because chdir and mkdir in this class expect a folder path.
   */
  public String getConnectionPath() {
    String chPath = getRootPathSpecific(path, conType, host);
    if (!chPath.endsWith(File.separator))
      chPath += File.separator;

    return chPath;
  }

  /**
   * @return null if the folder could not be accessed
   * @throws Exception
   */
  public GFile[] listFiles() throws Exception {
    String entry;

    // Unlike most methods here, a failed connection raises an Error with a user-facing message
    // instead of returning null or false.
    if (this.isConnected() == false) {
      if (connHolder.getBasicCon() == null)
        D.e("Error connection is still down: conn is null");
      else {
        D.e("connHolder.getBasicConnection()=" + connHolder.getBasicCon());
        D.e("Error connection is still down");
      }

      throw new Error("Connection error. Please check your network.");
    }

    String chPath = getConnectionPath();

    // A failed chdir is retried once after a full disconnect and reconnect.
    boolean success = connHolder.getBasicCon().chdir(chPath);


    if (!success) {
      D.w("reconnect");
      connHolder.disconnect();
      if (isConnected()) {
        success = connHolder.getBasicCon().chdir(chPath);
        D.w("success#2=" + success);
      }
    }

    if (success) {
      String[] names = connHolder.getBasicCon().sortLs();
      if (names == null) {
        return null;
      }
      // The name, size and permission arrays are cloned so that later connection activity cannot
      // change them while they are read; they are read index by index as parallel arrays.
      names = names.clone();
      String[] lens = connHolder.getBasicCon().sortSize().clone();
      int[] perms = connHolder.getBasicCon().getPermissions().clone();

      ArrayList<String> nms = new ArrayList<String>();
      ArrayList<String> sizes = new ArrayList<String>();
      ArrayList<Integer> pers = new ArrayList<Integer>();

      GFile[] files;

      /* fill in arraylist items */
      for (int i = 0; i < names.length; ++i) {
        String nam = names[i];

        // Folders are listed with a trailing slash, so "./" and "../" are the self and parent
        // entries. On smb, "IPC$/" and three-character names such as "C$/" are also dropped.
        if (nam.equals("./") || nam.equals("../")) {
          // nothing to do here
        } else if (conType.equals("smb") && (nam.equals("IPC$/") || (nam.length() == 3 && nam.endsWith("$/")))) {
          // skip IPC$ and single-letter administrative shares
        } else {
          // The three lists are filled together so that index i in the second loop still refers to
          // the same entry's size and permission.
          nms.add(nam);
          sizes.add(lens[i]);
          pers.add(perms[i]);
        }
      }

      files = new GFile[nms.size()];

      /* create GFiles */
      for (int i = 0; i < nms.size(); ++i) {
        entry = nms.get(i);

        String name = entry;

        boolean isDir = false;
        if (entry.endsWith("/")) {
          name = entry.substring(0, entry.length() - 1);
          isDir = true;
        }

        // fullPath is built from the bare name before the smb renaming below, so "ADMIN$" keeps
        // its real path while only its display name becomes "Windows".
        String fullPath = path + (path.endsWith(s) ? "" : s) + name;

        // smb shares ending with $ are shown as drives, ADMIN$ as the "Windows" folder
        boolean isDrive = false;
        // An smb share such as "D$" is shown as a drive named "D"; its path still ends in "D$".
        if (conType.equals("smb")) {
          if (name.equals("ADMIN$")) {
            name = "Windows";
          } else if (name.endsWith("$")) {
            name = name.substring(0, name.length() - 1);
            isDrive = true;
          }
        }

        // Folder paths are passed without a slash; the constructor's validatePaths adds it.
        // conType and host are copied explicitly after the constructor.
        GFile cfi = new GFile(fullPath, needsDocumentFilePermissions, name, isDir, connHolder,
            isDrive, 0);
        cfi.conType = conType;
        cfi.host = host;
        cfi.needsDocumentFilePermissions = this.needsDocumentFilePermissions;

        // Sizes come as strings from the server; folders get 0 without parsing, and a non-numeric
        // size for a file makes parseLong throw.
        cfi.fileSize = isDir ? 0 : Long.parseLong(sizes.get(i));
        cfi.permission = pers.get(i);

        files[i] = cfi;
      }

      return files;
    } else {
      D.e("Error accessing " + path);
    }

    return null;
  }

  /**
   * Picks the transfer by where source and destination are: upload for local to remote, download
   * for remote to local, and a stream copy reported through the listener for every other pair.
   */
  public boolean copyFile(GFile dest, IS.CopyStreamListener csl) {
    boolean result;

    String srcDir;

    D.w("dest=" + dest);
    D.printCallers();

    // Folders give false at once; only single files are transferred.
    if (isDir) {    // folders are not copied here
      return false;
    } else if (this.conType.length() == 0 && dest.conType.length() > 0) {
      D.e("#from local to remote");

      // The connection uploads from a local directory, so it is pointed at the source's parent
      // folder first.
      srcDir = parentPath + GFile.s;
      D.e("srcDir=" + srcDir);

      if (dest.isConnected()) {
        dest.connHolder.getBasicCon().setLocalPath(srcDir); /* upload always needs to be from srcDir */

        String destRootPath;
        destRootPath = getRootPathSpecific(dest.parentPath, dest.conType, dest.host);
        D.w("destRootPath=" + destRootPath);

        try {
          // The current directory is set to the destination's parent without refreshing the
          // listing; an exception here or in upload gives false.
          dest.connHolder.getBasicCon().chdirNoRefresh(destRootPath);
          // we need dest.path to be able to specialize naming
          D.w("success=" + dest.connHolder.getBasicCon().upload(dest.path));
          D.w("copyFile(): returning true");
          return true;
        } catch (Throwable e1) {
          return false;
        }
      }

      // Reached only when the destination could not connect.
      result = false;
    } else if (this.conType.length() > 0 && dest.conType.length() == 0) {  // if local/fs/native
      D.w("#from remote to local");
      if (this.isConnected()) {
        // The connection is placed in the source's remote parent folder before downloading the
        // full source path into dest.path.
        String destRootPath = getRootPathSpecific(parentPath, conType, host);
        try {
          this.connHolder.getBasicCon().chdirNoRefresh(destRootPath);
        } catch (IOException e) {
          e.printStackTrace();
          throw new Error("could not set dir");
        }
        // true is returned once the download call returns, without checking its outcome.
        this.connHolder.getBasicCon().download(this.path, dest.path);  // we need this.path to be able to specialize naming
        return true;
      }

      result = false;
    } else {
      D.w("#from remote to remote");
      // The destination file is created empty first, then its output stream is opened and filled
      // from this item's input stream.
      InputStream is = this.getInputStream();
      dest.mkfile();
      OutputStream os = dest.getOutputStream();
      try {
        IS.copyStream(is, os, csl);
        result = true;
      } catch (IOException e) {
        result = false;
        e.printStackTrace();
      }
    }

    D.i("end");
    return result;
  }

  public InputStream getInputStream() {
    return getInputStream(fileSize, 0);
  }

  /**
   * Not being connected raises an Error; a failed chdir is only printed, and the stream is still
   * requested for the full path starting at startPos.
   */
  public InputStream getInputStream(long dataLen, long startPos) {
    D.w("dataLen=" + dataLen + ", path=" + path + "");

    if (!isConnected())
      throw new Error("Could not connect to server!");
    else {
      BasicConnection bc = connHolder.getBasicCon();
      try {
        // parentRootPath has no trailing slash, so one is added to form the folder path the
        // connection expects.
        bc.chdirNoRefresh(parentRootPath + "/");
      } catch (IOException e) {
        e.printStackTrace();
      }
      return bc.getDownloadInputStream(this.path, startPos, dataLen);
    }
  }

  public OutputStream getOutputStream() {
    return getOutputStream(0);
  }

  /**
   * The connection check goes through the parent, with retry, and then the upload stream for this
   * path is opened on the shared connection.
   */
  public OutputStream getOutputStream(long dataLen) {
    D.w("path=" + path + "");

    if (!getParentFile().isConnected(true))
      throw new Error("Could not connect to server!");
    else {
      BasicConnection bc = connHolder.getBasicCon();
      try {
        bc.chdirNoRefresh(parentRootPath + "/");
      } catch (IOException e) {
        e.printStackTrace();
      }
      return bc.getUploadOutputStream(this.path, dataLen);
    }
  }

  /**
   * Returns an icon object already set, else the resource attribute, else the icon read from an
   * apk, else the generic file icon. Integer attributes are resolved against the current theme
   * before returning.
   */
  @Override
  public Object getIcon(Context context) {
    Object o = null;
    if (icon != null)
      o = icon;
    else if (iconResId != 0)
      o = iconResId;
    else if (extention.equals("apk")) {
      o = getApkIcon(context, path);
      if (o == null)
        o = R.attr.fileIcon;
    }
    if (o instanceof Integer)
      o = resR(context, (Integer) o, this);
    return o;
  }

  /**
   * Reads package info from the archive without installing it; null is returned if the archive
   * cannot be parsed or its icon fails to load.
   */
  public Drawable getApkIcon(Context context, String apkFile) {
    final PackageManager pm = context.getPackageManager();
    PackageInfo info = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
    if (info != null) {
      ApplicationInfo appInfo = info.applicationInfo;
      // Both source paths point at the archive so that loadIcon can read the icon from the
      // uninstalled package.
      appInfo.sourceDir = apkFile;
      appInfo.publicSourceDir = apkFile;
      try {
        return appInfo.loadIcon(pm);
      } catch (Throwable e) {
        return null;
      }
    }
    return null;
  }

  /**
   * The attribute is resolved to the resource id of the current theme; the item parameter is not
   * used.
   */
  public int resR(Context context, int i, GFile cfi) {
    return AH.getCurrentThemeAttrRid(context, i);
  }

  public Uri getUri(Context ctx) {
    if (this.file != null) {
      return AH.getIntentFileUri(ctx, this.file);
    } else if (this.conType.length() > 0) {
      return F.getUriFromPath(this.path);
    } else {
      String url = "file://" + this.path;
      return F.getUriFromPath(url);
    }
  }

  /**
   * path ends with "/" for a folder, so the child's path is a direct concatenation, such as
   * "/sdcard/" plus "a.txt".
   */
  public GFile getSubfile(String name) {
    GFile c = new GFile(this.path + name, needsDocumentFilePermissions, connHolder);
    return c;
  }

  /**
   * True only for local paths that need no DocumentFile permission handling.
   */
  public boolean isOnPrimaryDevice() {
    return (this.conType.length() == 0) && !needsDocumentFilePermissions;
  }

  /**
   * "/sdcard" becomes "/sdcard/", and a path already ending in the separator is returned as is.
   */
  public static String getFolderValidPath(String path) {
    return path.endsWith(s) ? path : path + s;
  }



  /**
   * null means not computed yet; the result is cached after the first check of a local file.
   */
  private Boolean isFolderLink = null;

  public String canonicalPath;

  public boolean isFolderLink() {
    // Items without a local File are never checked and report false.
    if (isFolderLink == null && file != null) {
      isFolderLink = isFolderLink(file);
    }
    return isFolderLink != null ? isFolderLink : false;
  }

  public boolean isFolderLink(File file) {
    try {
      // The assignment records canonicalPath as a side effect; any difference from the absolute
      // path, such as a symbolic link in the path, counts as a link.
      if (!file.getAbsolutePath().equals(canonicalPath = file.getCanonicalPath())) {
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * canonicalPath is null until isFolderLink(File) has run, and setPath throws an Error for a null
   * path, so call that first.
   */
  public GFile getCanonicalFile() {  // canonicalPath is set by isFolderLink(File)
    return new GFile(canonicalPath, needsDocumentFilePermissions, connHolder);
  }

  /**
   * Every pair compares as equal, so a stable sort keeps these items in their input order.
   */
  public int compareTo(Object another) {
    return 0;
  }
}
