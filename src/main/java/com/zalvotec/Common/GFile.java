/*
 * Represents one entry of a file listing: a local path, a remote smb, ftp or sftp path, or a
 * process, app or custom pseudo-entry. SetPath parses the path string into conType, host, name and
 * isDir, and for local paths it also builds a java.io.File and a FilesystemConnection. Each
 * operation branches on conType. An empty conType goes to java.io.File, while a non-empty one goes
 * through the shared BasicConnection using getRootPath, which strips the scheme and host.
 * listFiles builds children that share the parent's conn, conType and host, and checkConnection
 * asks the GConnectionListener to restore a missing or dropped connection.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvotec.debug.D;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.jftp.net.BasicConnection;
import net.sf.jftp.net.FilesystemConnection;

public class GFile {
	public static String separator = File.separator;
	public static String s = File.separator;
	// File properties
	public File file = null;
	public Holder holder = null;
	/**
	 * Empty for local paths; SetPath sets it to smb, ftp, sftp, process, app or custom. Any
	 * non-empty value routes operations through conn instead of file.
	 */
	public String conType = "";
	/**
	 * Holds the text between the scheme and the next slash for remote paths, and "/" for existing
	 * local non-root files.
	 */
	public String host = "";
	/**
	 * SetPath drops the trailing slash from remote directories, and sets this to "/" for an ftp or
	 * sftp URL that has no path.
	 */
	public String path = "";
	public String name = "";
	public long fileSize = 0;
	public boolean selected = false;
	public boolean isDir = false;
	public boolean isHidden = false;
	/**
	 * Set for the local root and for smb shares whose names end in "$"; it selects the disk icon.
	 */
	public boolean isDrive = false;
	public boolean isConnection = false;
	public boolean isMemory = false;
	public long free = 0L;
	public long total = 0L;
	public long biggest_total = 0L;
	public String iconResource = "";
	public String id = "";
	
	// Connection properties
	public BasicConnection conn = null;
	/**
	 * Every constructor requires a listener. It is asked to restore conn when a remote operation
	 * finds conn missing or disconnected.
	 */
	public GConnectionListener conLis = null;
	public int permission = 0;
	
	// View properties
	public Drawable icon = null;
	public int iconHeight = 0;
	public String info = "";
	
	/**
	 * Holds the per-row view widgets and thumbnail state for this entry. As a non-static inner
	 * class, each Holder is created from a GFile instance.
	 */
	public class Holder {
		public LinearLayout mLayout;
		public TextView mfileName;
		public TextView mfileTime;
		public TextView mfileSize;
		public ImageView mfileIcon;
		public String view;
		public ProgressBar graph;
		public String thumbPath="";
		public AsyncTask thread=null;
		public Bitmap thumbnail=null;
		public String thumbnailPath="";
	}	
	
	/**
	 * Copies the identity and connection fields and shares the same conn and listener. host,
	 * fileSize, isHidden and permission are not copied and keep their defaults, and file becomes a
	 * new File over the same absolute path.
	 */
	public GFile (GFile oldGF)	{
		conLis = oldGF.conLis;
		if (conLis==null)	throw new IllegalArgumentException("conLis is null !!");		
		this.path = oldGF.path;                      //complete path
		this.conLis = oldGF.conLis;
		this.name = oldGF.name;
		this.conType = oldGF.conType;
		this.icon = oldGF.icon;
		this.iconResource = oldGF.iconResource;
		this.isDir = oldGF.isDir;         
		this.isDrive = oldGF.isDrive;         
		this.isMemory = oldGF.isMemory;         
		this.conn = oldGF.conn;
		this.selected = oldGF.selected;
		if (oldGF.file!=null)	{
			this.file = new File(oldGF.file.getAbsolutePath());
		}
	}

	public GFile(File new_file, GConnectionListener newConLis)	{
		if (newConLis==null)	throw new IllegalArgumentException("newConLis is null !!");
		conLis = newConLis;
		SetPath(new_file.getAbsolutePath());
	}
	
	public GFile(String newPath, GConnectionListener newConLis)	{
		if (newConLis==null)	throw new IllegalArgumentException("newConLis is null !!");
		conLis = newConLis;
		SetPath(newPath);
	}
	
	public GFile(String newPath, String new_name, boolean new_isDir, GConnectionListener newConLis, boolean new_isDrive, String new_iconPath)	{
		if (newConLis==null)	throw new IllegalArgumentException("newConLis is null !!");
		conLis = newConLis;
		// Icon selection waits until name, isDir and isDrive are set below, so resetIcon sees the
		// caller's values.
		SetPath(newPath, false);
		this.path = newPath;                      //complete path
		this.name = new_name;
		this.isDir = new_isDir;         
		this.isDrive = new_isDrive;         
		if (new_iconPath.length()>0)	iconResource = new_iconPath;
		else resetIcon();
	}

	public void SetPath(String newPath)	{
		SetPath(newPath, true);
	}
	
	public void SetPath(String newPath, boolean calculateIcon)	{
		this.path = newPath;
		this.host = "";
		if (path.equals("")) {
			iconResource = "none";
		}
		else if (newPath.startsWith("smb://") || newPath.startsWith("\\\\"))	{
			conType = "smb";
			String tpath = path.substring(newPath.startsWith("smb://") ? 6 : 2);
			int p = tpath.indexOf("/");
			if (p == -1)	{
				D.e("ERROR: malformed host for newPath="+newPath);
			}
			else	{
				host = tpath.substring(0, p);
				isDir = newPath.endsWith("/");
				if (isDir)	path = newPath.substring(0, newPath.length()-1);
				name = path;
				p=path.lastIndexOf("/") ;
				if (p>-1)	name = path.substring(p+1);
			}
		}
		else if (newPath.startsWith("ftp://"))	{
			conType = "ftp";
			String tpath = path.substring(6);
			int p = tpath.indexOf("/");
			if (p == -1)	{	// no forward slash after the hostname
				D.e("just hostname");
				host = tpath;
				isDir = true;
				path = "/";
				name = tpath;
			}
			else	{
				D.e("not just hostname");
				host = tpath.substring(0, p);
				isDir = newPath.endsWith("/");
				if (isDir)	path = newPath.substring(0, newPath.length()-1);
				name = path;
				p=path.lastIndexOf("/") ;
				if (p>-1)	name = path.substring(p+1);
			}
		}
		else if (newPath.startsWith("sftp://"))	{
			conType = "sftp";
			String tpath = path.substring(7);
			int p = tpath.indexOf("/");
			if (p == -1)	{	// no forward slash after the hostname
				D.e("just hostname");
				host = tpath;
				isDir = true;
				path = "/";
				name = tpath;
			}
			else	{
				D.e("not just hostname");
				host = tpath.substring(0, p);
				isDir = newPath.endsWith("/");
				if (isDir)	path = newPath.substring(0, newPath.length()-1);
				name = path;
				p=path.lastIndexOf("/") ;
				if (p>-1)	name = path.substring(p+1);
			}
		}
		else if (newPath.startsWith("/"))	{
			// Local absolute paths get a FilesystemConnection but keep conType empty, so most
			// operations use file directly.
			conn = new FilesystemConnection(newPath, conLis);
			file = new File(newPath);
			if (file.exists()) {
				// The filesystem root is shown as a drive named System Disks.
				if (file.getAbsolutePath().equals("/"))	{
					path = file.getAbsolutePath();
					name = "System Disks";
					isDir = file.isDirectory();
					isHidden = file.isHidden();
					fileSize = file.length();
					isDrive = true;
				}
				else	{
					host = "/";
					path = file.getAbsolutePath();
					name = file.getName();
					isDir = file.isDirectory();
					isHidden = file.isHidden();
					fileSize = file.length();
				}
			}
			else		{
				// path wont exist on new copy/move/rename in same folder
				int p = path.lastIndexOf(s);
				name = path.substring(p+1);
				// With no file to inspect, a name containing a dot is treated as a file and one
				// without a dot as a directory: new.txt is a file, newdir is a directory.
				isDir = name.lastIndexOf(".")!=-1 ? false : true;
				isHidden = false;
				fileSize = 0L;
				isDrive = false;
				D.e("ERROR(not if duplicating file in same folder): filedoesnot exist!? newPath="+newPath);
			}
		}
		else if (newPath.startsWith("process://"))	{
			// Pseudo-entries record only their type; name is not set and host stays empty.
			conType = "process";
		}
		else if (newPath.startsWith("app://"))	{
			conType = "app";
		}
		else if (newPath.startsWith("custom://"))	{
			conType = "custom";
		}
		else	{
			D.e("ERROR: unknown host type for newPath="+newPath);
		}
		if (calculateIcon)	resetIcon();
	}
	
	/**
	 * Chooses the icon key in this priority order: connection, drive, memory, directory, then
	 * extension. An empty path leaves iconResource as it was.
	 */
	private void resetIcon() {
		if (path.length()>0)	{
			if (isConnection)	{
				iconResource = "computer";
			}
			else if (isDrive)	{
				iconResource = "disk";
			}
			else if (isMemory)	{
				iconResource = "memory";
			}
			else if (isDir)	{
				iconResource = "folder";
			}
			else	{
				// take the final extension
				int dotIndex = name.lastIndexOf(".");
				if (dotIndex<0)	iconResource = "file";
				// With no dot, lastIndexOf returns -1, so end is the whole name: README gives
				// readme and keeps "file" unless the table has that key. A name ending in a dot
				// gives an empty end.
				String end = name.substring( name.lastIndexOf(".") + 1, name.length()).toLowerCase(Locale.US);
				if (end.equals(""))	iconResource = "file"; 
				else if (end.equals("apk"))	iconResource = "";
				else	{
					// Matches against the lowercased extension. A later matching row overrides an
					// earlier one, and an extension with no row leaves iconResource unchanged.
					for (int i=0; i<Constant.ICON_MapTable.length; i++) {
						if (end.equals(Constant.ICON_MapTable[i][0]))	{
							iconResource = Constant.ICON_MapTable[i][1];
						}
					}
				}
			}
		}
	}



	public boolean isDirectory() {
		return isDir;
	}
	
	public boolean isFile()	{
		return !isDir;
	} 

	public String getName() {
		return name;
	}	
	
    public String getParentPath() {
    	D.i("getParentPath()");
    	D.e("path="+path);
    	String s="";
		if (conType.length()>0)	{
			String pref = conType+"://"+host;
			if (path.equals(pref))	{
				// no parent for us - its at top level of filesystem
				s="";
			}
			else if (path.startsWith(pref))	{
				String tpath = path.substring(pref.length());
				if (tpath.endsWith("/"))	tpath = tpath.substring(0,tpath.length()-1);
				D.e("#1# tpath="+tpath);
				int p = tpath.lastIndexOf("/");
				D.e("p="+p);
				if (p>-1)	{
					tpath = tpath.substring(0, p);
					if (tpath.startsWith("/"))	tpath = tpath.substring(1);
					s = conType+"://"+host+"/"+tpath;
				}
				else if (tpath.equals("") || tpath.equals("/"))	{
					s = "";
				}
				else	{			
					s = conType+"://"+host+"/";
				}
				D.e("prt="+s);
			}
		}
		else if (file!=null)	{
    		if (file.getParentFile()!=null)	s = file.getParentFile().getAbsolutePath();
		}
    	
        return s;
    }
    
    public String getParent() {
        return getParentPath();
    }
    
    /**
     * At the top level the empty parent path yields a GFile with an empty path and the none icon.
     */
    public GFile getParentFile() {
        return new GFile(getParentPath(), conLis);
    }

    public boolean mkdirs() {
    	if (file!=null)	return file.mkdirs();
    	return false;
    }
    
    public String getAbsolutePath() {
    	return path;
    }

	public long lastModified() {
    	long r=0;
		if (conType.length()>0)	{
			//TODO: Check if connection supports getting date modified
		}
		else if (file!=null)	{
			r=file.lastModified();
		}
    	return r;
    }

	public java.io.File getAbsoluteFile() {
    	java.io.File r=null;
		if (conType.length()>0)	{
			//TODO: Check if connection supports getting abs path
		}
		else if (file!=null)	{
			r=file.getAbsoluteFile();
		}
    	return r;
	}


	/**
	 * Remote deletes go through conn using the stripped path and succeed only when it returns 1; a
	 * null conn throws rather than reconnecting. Local entries use File.delete, and an entry with
	 * neither yields false.
	 */
	public boolean delete() throws IOException {
		D.i("delete()");
		D.d("path="+path);
		boolean result = true;
    	String rootPath = getRootPath(path, conType, host);

        if (conType.length()>0)	{
    		if (conn==null)	{
    			throw new IOException("Not connected. conn is null");
    		}
    		else	{
    			int success = conn.removeFileOrDir(rootPath);
    			D.e("success="+success);
    			result = success==1 ?  true : false;
    		}
        }
        else   if (file!=null)	{
        	result = file.delete();
        }
        else	{
        	result = false;
        }
        return result;
	}

	/**
	 * Returns the size captured at construction or listing time; it is not read again from disk or
	 * server.
	 */
	public long length() {
		return fileSize;
	}

	public boolean renameTo(String newPath) {
		if (conType.length()>0)	{
			String src = getRootPath(path, conType, host);
			String dest = getRootPath(newPath, conType, host);
			
			return conn.rename(src, dest);
		}
		else if (file!=null)	{
			File newFile = new File(newPath);
			if (file.renameTo(newFile))	return true;
		}
		return false;
	}

	/**
	 * Remote entries and connections report true without asking the server.
	 */
	public boolean exists() {
		if (isConnection || (conType!=null && conType.length()>0))	{
			return true;
		}
		else if (file!=null)	{
			return file.exists();
		}
    	return false;
	}

	public boolean canRead() {
		if (conType.length()>0)	{
			//TODO: Check if connection supports canRead
			return true;
		}
		else if (file!=null)	{
			return file.canRead();
		}
    	return true;
	}

	public boolean mkdir() {
		boolean result = false;
	    D.e("mkdir()");
	    D.e("path="+path);
	    D.e("file is null="+(file==null));
		if (conType.length()>0)	{
        	String dirName = getRootPath(path, conType, host);
        	
        	if (this.checkConnection()) {
        		result = conn.mkdir(dirName);
        	}
		}
		else if (file!=null)	{
			result = file.mkdir();
		}
		return result;
	}

	/**
	 * Creates a local file by writing zero bytes, which also truncates an existing file. Remote
	 * entries and any exception give false.
	 */
	public boolean mkfile() {
		boolean result = false;
		if (conType.length()>0)	{
			//TODO: Check if connection supports mkfile
		}
		else if (file!=null)	{
			try {
				OutputStream op = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(op);
				byte[] bt = new byte[0];
		        bos.write(bt, 0, 0);
		        bos.close();
		        result = file.exists();
			}catch(Throwable e) {}
		}
		return result;
	}

	/**
	 * Reads the hidden flag from disk on each call, unlike the isHidden field; remote entries
	 * report false.
	 */
	public boolean isHidden()	{
		if (conType.length()>0)	{
			//TODO: Check if connection supports isHidden
		}
		else if (file!=null)	{
			return file.isHidden();
		}
    	return false;
	}

	/**
	 * Local entries always pass. For remote entries, a missing or disconnected conn triggers
	 * conLis.connectionRequest, after which this GFile's conn is read again. A connected conn
	 * falls through to true.
	 */
	public boolean checkConnection() {
		D.i("checkConnection()");
		if (conType.length()>0)	{
    		if (conLis==null)	{
    			D.e("ERROR: conLis is null for GFile with path="+path);
    			return false;
    		}
    		else if (conn==null)	{
    			// So we will request a connection again for this conn
    			conLis.connectionRequest(conn, this);
    			if (conn==null)	{
    				D.d("returning false for checkConnection() because conn is still null");
    				return false;
    			}
    			else	{
    				D.d("returning for checkConnection(): conn.isConnected()="+conn.isConnected());
    				return conn.isConnected();
    			}
    		}
    		else if (!conn.isConnected())	{
    			// So we will request a connection again for this conn
    			conLis.connectionRequest(conn, this);
    			return conn.isConnected();
    		}
		}

		D.e("end checkConnection(): returning true as no problems found with connection");
		return true;
	}

	@Override
	public String toString() {
		return path;
	}
	
	public String getRootPath() {
    	String pth = getRootPath(
    			path, conType, host
    			);
    	return pth;
	}
	
	/*
	 * Gets the path on the filesystem for the object.
	 * For smb do nothing.
	 * For all other objects remove the protocol+domain header. eg ftp://hostname/path/into/object  --> /path/into/object
	 */
    private String getRootPath(String tPath, String tConType, String tHost) {
    	// For local entries conType is empty, so the prefix is "://" and a path such as /a passes
    	// through unchanged.
    	D.i("getRootPath()");
    	String rootPath = tPath;
		if (!tConType.equals("smb"))	{
			String domainUrl = tConType+"://"+tHost;
			if (rootPath.startsWith(domainUrl))	{
				rootPath = rootPath.substring(domainUrl.length());
			}
		}
		D.e("rootPath="+rootPath);
		return rootPath;
	}

	/**
	 * Returns null when the remote listing fails, the connection cannot be restored, or a local
	 * directory cannot be listed; otherwise it returns one child per entry.
	 */
	public GFile[] listFiles() throws IOException {
    	D.i("listFiles()");
    	D.e("path="+path);
    	D.e("name="+name);
    	GFile[] items=null;
        if (conType.length()>0)	{
        	if (checkConnection())	{	// check connection before doing anything!
            	D.e("conn.isConnected()="+conn.isConnected());

            	String rootPath = getRootPath(path, conType, host);
            	if (!rootPath.endsWith(File.separator))	rootPath+=File.separator;
    			D.d("##rootPath="+rootPath);
   				String chdirUrl = rootPath;
        		if (conn.chdir(chdirUrl))	{
        			String[] names;
        			String[] sizes;
        			int[] perms;
        		    try	{
                		// The three arrays are read in parallel, so index i must refer to the same
                		// entry in each of them.
                		names = conn.sortLs();
                		sizes = conn.sortSize();
                		perms = conn.getPermissions();
                		if (names==null)	{
                			return null;
                		}
        		    }
        		    catch(Throwable t) {
                		return null;
        		    }
            		List<String> filenames = new ArrayList<String>();
            		List<String> filesizes = new ArrayList<String>();
            		List<Integer> fileperms = new ArrayList<Integer>();

            		int i;
            		// First pass to add everything except '.', '..' and smb 'IPC$/'
            		for (i=0; i<names.length; i++)	{
            			// Skips the self and parent entries and the smb IPC$ share. Names ending
            			// in "/" are directories.
            			if (!names[i].equals("./") && 
            					!names[i].equals("../") &&
            					!(conType.equals("smb") && names[i].equals("IPC$/"))
            					)	{
    			            filenames.add(names[i]);
    			            filesizes.add(sizes[i]);
    			            fileperms.add(perms[i]);
            			}
            		}
            		items = new GFile[filenames.size()];
            		String filename;
            		for (i=0; i<filenames.size(); i++)	{
    			       filename = filenames.get(i);
    			       D.e("filename="+filename);
    			       boolean t_isDir = false;
    			       boolean t_isDrive = false;
    			       String t_name = filename;
    			       if (t_name.endsWith("/"))	{
        			       t_isDir = true;
    			    	   t_name = t_name.substring(0, t_name.length()-1);
    			       }
    	                D.d("conType="+conType);
    			       // On smb, ADMIN$ is shown as Windows, and other shares ending in "$" become
    			       // drives without the "$": C$/ gives a drive named C.
    			       if (conType.equals("smb"))	{
        			       if (t_name.equals("ADMIN$"))	{
        			    	   t_name = "Windows";
        			       }
        			       else if (t_name.endsWith("$"))	{
        			    	   t_isDrive = true;
        			    	   t_name = t_name.substring(0, t_name.length()-1);
        			       }
    			       }

    			       String t_path = path+(path.endsWith(s)?"":s)+filename;
    			       D.d("t_path="+t_path);
    			       D.d("t_name="+t_name);
    			       D.d("t_isDir="+t_isDir);
    			       D.d("t_isDrive="+t_isDrive);
    			       GFile subItem = new GFile(t_path,  t_name, t_isDir, conLis, t_isDrive, "");
    			       D.d("subItem.isDrive="+subItem.isDrive);
    			       D.d("subItem.iconResource="+subItem.iconResource);
    			       // Children reuse this connection along with its scheme and host.
    			       subItem.conn = conn;
    			       subItem.conType = conType;
    			       subItem.host = host;
    			       D.d("sizes[i]="+sizes[i]);
       			       // Long.parseLong throws NumberFormatException for a non-numeric size, and
       			       // that exception is not caught here.
       			       subItem.fileSize = Long.parseLong(filesizes.get(i));
       			       subItem.permission = fileperms.get(i);
       			       D.d("subItem.iconResource="+subItem.iconResource);
    			       items[i]=subItem;
            		}
        		}
        		else	{
        			D.e("Error accessing "+path);
        		}
            }
           	else if (conn==null)	{
           		D.e("Error connection is still down conn is null");
           	}
           	else	{
           		D.e("Error connection is still down conn.isConnected()="+conn.isConnected());
           	}
            	
        }
        else if (file!=null)	{
			// File.listFiles returns null for a non-directory or on an I/O error, which leaves
			// items null.
			File[] files = file.listFiles();
			if (files!=null)	{
				items = new GFile[files.length];
				for (int i=0; i<files.length; i++)	{
					items[i] = new GFile(files[i], conLis);
				}
			}
        }	
    	return items;
	}

	/**
	 * Directories are never copied. A local source with a remote destination uploads by name from
	 * the source's parent folder into the destination's parent folder. It returns true whatever
	 * upload reports, and false only on an exception or a failed connection check. Every other
	 * pair downloads through this entry's conn into the destination's parent folder.
	 */
	public boolean copyFile(GFile dest) {
		D.i("copyFile("+dest+")");
		D.w("#path="+path);
	    if (isDir)	return false;
	    else	{
	    	if (conType.length()==0 && dest.conType.length()>0) {
				D.e("#copy to remote#");
	    		// TODO: check that ftp:// SFTP & SMB handled right
		    	// from local to remote
				String srcDir = getParentPath()+s;
				D.e("srcDir="+srcDir);
				if (dest.checkConnection())	{
					dest.conn.setLocalPath(srcDir);
					
					String destRootPath = getRootPath(dest.getParentPath(), dest.conType, dest.host);
					D.w("destRootPath="+destRootPath);
					try {
						dest.conn.chdirNoRefresh(destRootPath);
		            	int success = dest.conn.upload(name);
		            	D.w("success="+success);
				        D.w("copyFile(): returning true");
		            	return true;
					}
					catch (Throwable t) {
						return false;
					}
				}
	    	}
	    	else	{
				D.e("#copy to local#");
	    		// TODO: check that ftp:// SFTP & SMB handled right
		    	// from remote to local
				String destDir = dest.getParentPath();
				D.w("destDir="+destDir);
				if (checkConnection())	{
					conn.setLocalPath(destDir);

					String srcRootPath = getRootPath(path, conType, host);
					String dstRootPath = getRootPath(dest.path, dest.conType, dest.host);
					D.w("srcRootPath="+srcRootPath);
					conn.download(srcRootPath, dstRootPath);
					return true;
				}
	    	}
	    	D.i("/end");
	    }
		return false;
	}
}
